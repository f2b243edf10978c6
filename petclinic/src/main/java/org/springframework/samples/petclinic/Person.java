/*
 * Holds first and last names on top of BaseEntity's fields and implements OpenJPA's
 * PersistenceCapable contract the same way as its subclass Owner. Public getters and setters read
 * and write directly when pcStateManager is null; otherwise they report the access or pass the old
 * and new values to the state manager. Field numbers start at pcInheritedFieldCount, taken from
 * BaseEntity, with firstName at offset 0 and lastName at 1. pcGetManagedFieldCount adds these two,
 * so Owner's numbering starts right after them. The static initializer registers this class with
 * PCRegistry.
 */
package org.springframework.samples.petclinic;

import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.metadata.index.SpaceIndexType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.persistence.MappedSuperclass;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * As a mapped superclass, its fields are mapped into each entity subclass, such as Owner, rather
 * than into a table of its own.
 */
@MappedSuperclass
public class Person extends BaseEntity implements Serializable, PersistenceCapable {

	private String firstName;

	private String lastName;
	
	/* Lazily loaded class references */
	static Class baseEntityClass;
	/**
	 * Separate from Owner's field of the same name; each class caches its own reference.
	 */
	static Class personClass;
	static Class stringClass;
		
	/**
	 * First field number of this class, equal to the count that BaseEntity and its superclasses
	 * manage.
	 */
	private static int pcInheritedFieldCount = BaseEntity.pcGetManagedFieldCount();
	
	private static String[] pcFieldNames = { "firstName",
											 "lastName" };
	
	private static Class[] pcFieldTypes = { stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
									   		stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")) };
	
	private static byte[] pcFieldFlags = { 26, 26 };
	
	private static Class pcPCSuperclass = baseEntityClass != null ? baseEntityClass : (baseEntityClass = loadClass("org.springframework.samples.petclinic.BaseEntity"));
	
	private static final long serialVersionUID = -1654492995261689677L;

	static {
		// Statics above are set in text order before this block runs, so the name, type and flag
		// arrays are filled when registered.
		PCRegistry.register(personClass != null ? personClass : (personClass = loadClass("org.springframework.samples.petclinic.Person")),
		        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Person", new Person());
	}
	
	/**
	 * @return Returns the firstName.
	 */
	public String getFirstName() {
		if (pcStateManager == null) {
			return this.pcgetFirstName();
		}

		// firstName is field number pcInheritedFieldCount + 0; lastName below uses + 1.
		this.pcStateManager.accessingField(pcInheritedFieldCount + 0);

		return this.pcgetFirstName();
	}

	/**
	 * @param firstName
	 *            The firstName to set.
	 */
	public void setFirstName(String firstName) {
		if (pcStateManager == null) {
			this.pcsetFirstName(firstName);
		} else {
			// The state manager gets the current and new value; the field is not written here.
			this.pcStateManager.settingStringField(this, this.pcInheritedFieldCount + 0, pcgetFirstName(), firstName, 0);
		}
	}

	/**
	 * @return Returns the lastName.
	 */
	@SpaceIndex(type = SpaceIndexType.BASIC)
	public String getLastName() {
		if (pcStateManager == null) {
			return this.pcgetLastName();
		}

		this.pcStateManager.accessingField(pcInheritedFieldCount + 1);

		return this.pcgetLastName();
	}

	/**
	 * @param lastName
	 *            The lastName to set.
	 */
	public void setLastName(String lastName) {
		if (pcStateManager == null) {
			this.pcsetLastName(lastName);
		} else {
			this.pcStateManager.settingStringField(this, this.pcInheritedFieldCount + 1, pcgetLastName(), lastName, 0);
		}
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError, so a missing class fails static
	 * initialization.
	 */
	static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
	
	/**
	 * Owner.pcClearFields calls this through super, so clearing an Owner also nulls both names
	 * after BaseEntity's fields are cleared.
	 */
	protected void pcClearFields() {
        super.pcClearFields();
        this.pcsetFirstName(null);
        this.pcsetLastName(null);
    }

    /**
     * The oid overload also copies key fields from the object id once sm is attached.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clears) {
        Person result = new Person();
        if (clears)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clears) {
        Person result = new Person();
        if (clears)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }
    
    /**
     * For example, if BaseEntity reported 1, this would return 3, and Owner's address would become
     * field 3.
     */
    protected static int pcGetManagedFieldCount() {
        return 2 + BaseEntity.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Indices below pcInheritedFieldCount belong to BaseEntity; Owner passes its own low
        // indices here, so an absolute number is resolved by walking up the class chain.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
            case 0:
                this.pcsetFirstName(this.pcStateManager.replaceStringField(this, pcInheritedFieldCount + 0));
                return;

            case 1:
                this.pcsetLastName(this.pcStateManager.replaceStringField(this, pcInheritedFieldCount + 1));
                return;

        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int fieldNumbers[]) {
        for (int i = 0; i < fieldNumbers.length; i++)
            this.pcReplaceField(fieldNumbers[i]);

    }
	

    /**
     * Uses the same mapping as pcReplaceField, but sends the current raw value to the state
     * manager.
     */
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            case 0:
                this.pcStateManager.providedStringField(this, pcInheritedFieldCount + 0, this.pcgetFirstName());
                return;

            case 1:
                this.pcStateManager.providedStringField(this, pcInheritedFieldCount + 1, this.pcgetLastName());
                return;

        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fieldNumbers[]) {
        for (int i = 0; i < fieldNumbers.length; i++)
            this.pcProvideField(fieldNumbers[i]);

    }

    /**
     * Owner's pcCopyField reaches this through super for indices below its own range, passing the
     * Owner as a Person.
     */
    protected void pcCopyField(Person fromObject, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(fromObject, index);
            return;
        }
        switch (i) {
            case 0:
                this.pcsetFirstName(fromObject.pcgetFirstName());
                return;

            case 1:
                this.pcsetLastName(fromObject.pcgetLastName());
                return;

        }
        throw new IllegalArgumentException();
    }

    /**
     * Owner overrides this with its own version, so the cast and checks here apply to plain Person
     * instances; the shared state manager must be non-null.
     */
    public void pcCopyFields(Object fromObject, int fieldNumbers[]) {
        Person person = (Person) fromObject;
        if (person.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldNumbers.length; i++)
            pcCopyField(person, fieldNumbers[i]);

    }

    public Class pcGetIDOwningClass() {
        return personClass != null ? personClass : (
            personClass = loadClass("org.springframework.samples.petclinic.Person"));
    }
	
	protected String pcgetFirstName() {
		return firstName;
	}

	protected void pcsetFirstName(String s) {
		firstName = s;
	}

	protected String pcgetLastName() {
		return lastName;
	}

	protected void pcsetLastName(String s) {
		lastName = s;
	}

	private void writeObject(ObjectOutputStream oos)
        throws IOException
    {
        // pcSerializing runs before the default write; its result decides whether the detached
        // state is reset afterwards.
        boolean detaching = pcSerializing();
        oos.defaultWriteObject();
        if (detaching)
            pcSetDetachedState(null);
    }

    private void readObject(ObjectInputStream ois)
        throws IOException, ClassNotFoundException
    {
        // Marks the object DESERIALIZED before its fields are read back.
        pcSetDetachedState(PersistenceCapable.DESERIALIZED);
        ois.defaultReadObject();
    }
}
