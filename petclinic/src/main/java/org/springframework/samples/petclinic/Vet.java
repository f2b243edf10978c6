/*
 * Models a vet and its set of specialties as a JPA entity built on Person, with its one persistent
 * field mediated by an OpenJPA StateManager under the PersistenceCapable contract. The accessors
 * for the set report reads and writes to the state manager when one is attached and use the raw
 * pc-prefixed methods otherwise. The state manager reads and writes the field through
 * pcProvideField and pcReplaceField, where local index 0 comes after all fields Person manages and
 * lower indices go to Person. Static initializers describe the field and register the class with
 * PCRegistry on load, while the public views sort and count the specialties.
 */
package org.springframework.samples.petclinic;

import com.gigaspaces.annotation.pojo.SpaceExclude;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.springframework.beans.support.MutableSortDefinition;
import org.springframework.beans.support.PropertyComparator;

@Entity
public class Vet extends Person implements Serializable, PersistenceCapable {
	
	/**
	 * Null until pcgetSpecialtiesInternal creates an empty set; pcClearFields sets it back to
	 * null.
	 */
	private Set<Specialty> specialties;
	
	/**
	 * Metadata arrays indexed by local field number; specialtiesInternal is the only entry, at 0.
	 */
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	
	@ElementCollection
	protected Set<Specialty> getSpecialtiesInternal() {
		if (pcStateManager == null) {
			return pcgetSpecialtiesInternal();
		}
		// Reports a read at Person's field count plus 0, so the state manager can load the set
		// before it is returned.
		pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return pcgetSpecialtiesInternal();
	}

	protected void setSpecialtiesInternal(Set<Specialty> specialties) {
		if (pcStateManager == null) {
			pcsetSpecialtiesInternal(specialties);
			return;
		}
		// With a state manager attached, the field is not written here; the change reaches it only
		// through the manager's callback into pcReplaceField.
		pcStateManager.settingObjectField(this, pcInheritedFieldCount + 0, pcgetSpecialtiesInternal(), specialties, 0);
	}

	@SpaceExclude
	@Transient
	public List<Specialty> getSpecialties() {
		// Copies the set so sorting does not reorder the stored collection.
		List<Specialty> sortedSpecs = new ArrayList<Specialty>(getSpecialtiesInternal());
		// Sorts by name, ignoring case, in ascending order; the list returned is read-only.
		PropertyComparator.sort(sortedSpecs, new MutableSortDefinition("name", true, true));
		return Collections.unmodifiableList(sortedSpecs);
	}

	@SpaceExclude
	@Transient
	public int getNrOfSpecialties() {
		// Counts through the managed getter, so a collection never set counts as 0.
		return getSpecialtiesInternal().size();
	}

	public void addSpecialty(Specialty specialty) {
		// Adds to the live set; no reference back to the vet is set on the specialty.
		getSpecialtiesInternal().add(specialty);
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Vet");
		// Reads the field directly, so it shows null if the set has not been created yet, and the
		// state manager is not notified.
		sb.append("{specialties=").append(specialties);
		sb.append('}');
		return sb.toString();
	}
	private static final long serialVersionUID = -272140277228454943L;
	
	@Override
    protected void pcClearFields() {
        super.pcClearFields();
        // Person's fields are cleared first; the set is then reset without notifying the state
        // manager.
        pcsetSpecialtiesInternal(null);
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
        boolean clear) {
        Vet result = new Vet();
        if (clear) {
            result.pcClearFields();
        }

        // Attaches the manager and fills key fields from the given object id.
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);

        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        Vet result = new Vet();
        if (clear) {
            result.pcClearFields();
        }

        result.pcStateManager = sm;

        return result;
    }

    /**
     * Fields of Person and its ancestors. For example, if Person reports 3, specialtiesInternal is
     * absolute index 3.
     */
    private static int pcInheritedFieldCount = Person.pcGetManagedFieldCount();

    protected static int pcGetManagedFieldCount() {
        // One local field on top of Person's; this must match the length of pcFieldNames.
        return 1 + Person.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index) {
        // Example with 3 inherited fields: index 3 gives 0 and stores the set the state manager
        // returns, index 2 is handed to Person, and index 4 throws.
        int field = index - pcInheritedFieldCount;
        if (field < 0) {
            super.pcReplaceField(index);

            return;
        }

        switch (field) {
            case 0:
                pcsetSpecialtiesInternal((Set) pcStateManager.replaceObjectField(
                        this, index));

                return;
        }

        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        int field = index - pcInheritedFieldCount;
        if (field < 0) {
            super.pcProvideField(index);

            return;
        }

        switch (field) {
            case 0:
                // Provides an empty set rather than null, since the raw getter creates one when
                // missing.
                pcStateManager.providedObjectField(this, index,
                    pcgetSpecialtiesInternal());

                return;
        }

        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    /**
     * Copies the raw set reference from another Vet, so both then share one set object.
     */
    protected void pcCopyField(Vet obj, int index) {
        int field = index - pcInheritedFieldCount;
        if (field < 0) {
            super.pcCopyField(obj, index);

            return;
        }

        switch (field) {
            case 0:
                pcsetSpecialtiesInternal(obj.pcgetSpecialtiesInternal());

                return;
        }

        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object fromObj, int[] indices) {
        Vet obj = (Vet) fromObj;
        // Both instances must share one non-null state manager before any field is copied.
        if (obj.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < indices.length; i++) {
            pcCopyField(obj, indices[i]);
        }
    }

    @Override
    public Class pcGetIDOwningClass() {
        // Resolves the Vet class on first call and caches it in vetClass.
        return vetClass != null ? vetClass
                                : (vetClass = classForName(
                "org.springframework.samples.petclinic.Vet"));
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError for use in static initializers.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class personClass;
    static Class setClass;
    static Class vetClass;

    static {
        // This block runs before the registration block, which needs pcFieldNames and pcFieldTypes
        // set.
        pcPCSuperclass = ((personClass != null) ? personClass : (personClass = classForName(
                "org.springframework.samples.petclinic.Person")));
        pcFieldNames = new String[] { "specialtiesInternal" };
        pcFieldTypes = new Class[pcFieldNames.length];
        pcFieldTypes[0] = (((setClass != null) ? setClass : (setClass = classForName(
                "java.util.Set"))));
    }

    // Registers the persistent field metadata with OpenJPA.
    static {
        pcFieldFlags = new byte[pcFieldNames.length];
        pcFieldFlags[0] = 5;
        // Registration also constructs a Vet while the class initializes.
        PCRegistry.register(vetClass != null ? vetClass
                                         : (vetClass = classForName(
                "org.springframework.samples.petclinic.Vet")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Vet",
            new Vet());
    }

    protected Set pcgetSpecialtiesInternal() {
        // Creating the set lazily means callers of the raw getter never get null.
        if (specialties == null) {
            specialties = new HashSet();
        }

        return specialties;
    }

    protected void pcsetSpecialtiesInternal(Set val) {
        specialties = val;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // pcSerializing is checked before the default write; the detached state is cleared
        // afterward only if it returned true.
        boolean serializing = pcSerializing();
        out.defaultWriteObject();
        if (serializing) {
            pcSetDetachedState(null);
        }
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        // Marks the instance as deserialized before its fields are read back.
        pcSetDetachedState(PersistenceCapable.DESERIALIZED);
        in.defaultReadObject();
    }
}
