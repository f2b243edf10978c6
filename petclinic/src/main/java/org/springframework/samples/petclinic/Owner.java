/*
 * Holds an owner's address, city, telephone and set of pets on top of the inherited name fields,
 * and implements OpenJPA's PersistenceCapable contract in plain code. Each public accessor checks
 * pcStateManager: with none, it reads or writes the field through the protected pcget/pcset pair;
 * with one, it reports the read or routes the write through the state manager. The state manager
 * addresses fields by absolute number, which is pcInheritedFieldCount plus a local index in
 * pcFieldNames order. pcReplaceField, pcProvideField and pcCopyField turn that number back into a
 * local case, or hand lower numbers to Person. The static initializer registers the class metadata
 * with PCRegistry once the static arrays declared above it exist.
 */
package org.springframework.samples.petclinic;

import com.gigaspaces.annotation.pojo.SpaceExclude;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.metadata.index.SpaceIndexType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.springframework.beans.support.MutableSortDefinition;
import org.springframework.beans.support.PropertyComparator;
import org.springframework.core.style.ToStringCreator;

/**
 * Simple JavaBean domain object representing an owner.
 */
@Entity
public class Owner extends Person implements Serializable, PersistenceCapable {

	private String address;

	private String city;

	private String telephone;

	/**
	 * Backing set for the pets relation; it can be null until pcgetPetsInternal first creates an
	 * empty HashSet.
	 */
	private Set<Pet> pets;

	/* Lazily loaded class references */
	static Class personClass;

	static Class stringClass;

	static Class setClass;

	static Class ownerClass;

	/**
	 * First field number of this class, equal to the count managed by Person and its superclasses;
	 * computing it calls Person's static method, so Person is initialized first.
	 */
	private static int pcInheritedFieldCount = Person.pcGetManagedFieldCount();

	/**
	 * Local field order used by every switch below: address 0, city 1, petsInternal 2, telephone
	 * 3; pcFieldTypes and pcFieldFlags follow the same positions.
	 */
	private static String[] pcFieldNames = { "address",
											 "city",
											 "petsInternal",
											 "telephone" };

	/**
	 * Each entry reuses stringClass once the first entry has loaded it, so String is looked up
	 * only once.
	 */
	private static Class[] pcFieldTypes = { stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
									   		stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
									   		setClass != null ? setClass : (setClass = loadClass("java.util.Set")),
									   		stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")) };

	private static byte[] pcFieldFlags = { 26, 26, 5, 26 };

	private static Class pcPCSuperclass = personClass != null ? personClass : (personClass = loadClass("org.springframework.samples.petclinic.Person"));

	private static final long serialVersionUID = -8311527929779012707L;

	static {
		// Java initializes statics in text order, so the arrays passed here are already filled
		// when this block runs; the fresh Owner passed along is the instance registered for the
		// class.
		PCRegistry.register(
			ownerClass != null ? ownerClass : (ownerClass = loadClass("org.springframework.samples.petclinic.Owner")),
			pcFieldNames, pcFieldTypes, pcFieldFlags,
			pcPCSuperclass, "Owner", new Owner());
	}

	/**
	 * @return Returns the address.
	 */
	public String getAddress() {
		if (pcStateManager == null) {
			return this.pcgetAddress();
		}

		// Field number pcInheritedFieldCount + 0 is address; the access is reported to the state
		// manager before the raw value is read.
		this.pcStateManager.accessingField(pcInheritedFieldCount + 0);

		return this.pcgetAddress();
	}

	/**
	 * @param address
	 *            The address to set.
	 */
	public void setAddress(String address) {
		if (pcStateManager == null) {
			this.pcsetAddress(address);
		} else {
			// The state manager receives both the current value from pcgetAddress and the new one;
			// the field is not assigned here.
			this.pcStateManager.settingStringField(this, this.pcInheritedFieldCount + 0, pcgetAddress(), address, 0);
		}
	}

	/**
	 * @return Returns the city.
	 */
	public String getCity() {
		if (pcStateManager == null) {
			return this.pcgetCity();
		}

		this.pcStateManager.accessingField(pcInheritedFieldCount + 1);

		return this.pcgetCity();
	}

	/**
	 * @param city
	 *            The city to set.
	 */
	public void setCity(String city) {
		if (pcStateManager == null) {
			this.pcsetCity(city);
		} else {
			this.pcStateManager.settingStringField(this, this.pcInheritedFieldCount + 1, pcgetCity(), city, 0);
		}
	}

	/**
	 * @return Returns the telephone.
	 */
	public String getTelephone() {
		if (pcStateManager == null) {
			return this.pcgetTelephone();
		}

		// Telephone is local index 3, not 2, because local indices follow pcFieldNames, where
		// petsInternal sits at 2.
		this.pcStateManager.accessingField(pcInheritedFieldCount + 3);

		return this.pcgetTelephone();
	}

	/**
	 * @param telephone
	 *            The telephone to set.
	 */
	public void setTelephone(String telephone) {
		if (pcStateManager == null) {
			this.pcsetTelephone(telephone);
		} else {
			this.pcStateManager.settingStringField(this, this.pcInheritedFieldCount + 3, pcgetTelephone(), telephone, 0);
		}
	}

	protected void setPetsInternal(Set<Pet> pets) {
		if (pcStateManager == null) {
			this.pcsetPetsInternal(pets);
		} else {
			// The set goes through settingObjectField, unlike the string fields, which use
			// settingStringField.
			this.pcStateManager.settingObjectField(this, this.pcInheritedFieldCount + 2, pcgetPetsInternal(), pets, 0);
		}
	}

	/**
	 * The space index covers the id of each element of the set ([*].id), and the relation cascades
	 * all operations to the pets.
	 */
	@SpaceIndex(path = "[*].id", type = SpaceIndexType.BASIC)
	@OneToMany(cascade = CascadeType.ALL)
	protected Set<Pet> getPetsInternal() {
		if (pcStateManager == null) {
			return this.pcgetPetsInternal();
		}

		this.pcStateManager.accessingField(pcInheritedFieldCount + 2);

		return this.pcgetPetsInternal();
	}

	/**
	 * Return the Pets of this Owner, sorted by name in a new Collection. This
	 * Collection will include all Pets that have been newly added through
	 * <code>addPet</code>, not just the Pets that have been loaded from the
	 * database.
	 * @see #addPet
	 * @see org.springframework.beans.support.PropertyComparator#sort(java.util.List, org.springframework.beans.support.MutableSortDefinition)
	 */
	@Transient
	@SpaceExclude
	public List<Pet> getPets() {
		// Copies into a new list so that sorting by name (case-insensitive, ascending) leaves the
		// backing set untouched; changes to the returned list do not reach the owner.
		List<Pet> sortedPets = new ArrayList<Pet>(getPetsInternal());
		PropertyComparator.sort(sortedPets, new MutableSortDefinition("name", true, true));
		return sortedPets;
	}

	/**
	 * Adds the given {@link Pet} to the list of owned pets.
	 * @param pet
	 */
	public void addPet(Pet pet) {
		// Adds to the live set, then sets the back-reference so both sides of the relation agree.
		getPetsInternal().add(pet);
		pet.setOwner(this);
	}

	public void removePet(Integer petId) {

		// Removing through the iterator lets the set change while it is walked; every pet whose id
		// equals petId is removed, and the removed pet's owner reference is left as it is.
		Iterator<Pet> iter = getPetsInternal().iterator();
		while (iter.hasNext()) {
			Pet pet = iter.next();
			if (pet.getId().equals(petId)) {
				iter.remove();
			}
		}

	}

	/**
	 * Return the Pet with the given name, or null if none found for this Owner.
	 * @param name to test
	 * @return the Pet with the given name, or null if no such Pet exists
	 */
	public Pet getPet(String name) {
		return getPet(name, false);
	}

	/**
	 * Return the Pet with the given name, or null if none found for this Owner.
	 * @param name to test
	 * @param ignoreNew whether to skip Pets that are still new
	 * @return the Pet with the given name, or null if no such Pet exists
	 */
	public Pet getPet(String name, boolean ignoreNew) {
		// Both the given name and each pet's name are lower-cased, so the match ignores case, and
		// neither may be null. With ignoreNew true, a pet named "leo" matches getPet("Leo", true)
		// only if its isNewEntity() is false. The first match in set iteration order is returned.
		name = name.toLowerCase();
		for (Pet pet : getPetsInternal()) {
			if (!ignoreNew || !pet.isNewEntity()) {
				String compName = pet.getName();
				compName = compName.toLowerCase();
				if (compName.equals(name)) {
					return pet;
				}
			}
		}
		return null;
	}

	/**
	 * Built through the public getters, so each value goes through the state manager when one is
	 * attached.
	 */
	public String toString() {
		return new ToStringCreator(this)
	        .append("id", this.getId())
			.append("new", this.isNewEntity())
			.append("lastName", this.getLastName())
			.append("firstName", this.getFirstName())
			.append("address", this.getAddress())
			.append("city", this.getCity())
			.append("telephone", this.getTelephone()).toString();
	}

	/**
	 * Reports version 2 of the PersistenceCapable contract that these methods follow.
	 */
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	
	/**
	 * A missing class becomes NoClassDefFoundError, an Error rather than a checked exception, so a
	 * failure during static initialization stops the class from loading.
	 */
	static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
	
	/**
	 * Clears Person's fields first, then nulls all four local fields; the next pcgetPetsInternal
	 * call recreates an empty pets set.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		this.pcsetAddress(null);
		this.pcsetCity(null);
		this.pcsetPetsInternal(null);
		this.pcsetTelephone(null);
	}
	
	/**
	 * Builds an instance for the state manager to manage; unlike the overload below, this one also
	 * fills the key fields from oid after attaching sm.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clears) {
		Owner result = new Owner();
		if (clears) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clears) {
		Owner result = new Owner();
		if (clears) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}
	
	/**
	 * The 4 matches the length of pcFieldNames; the total is the number after which any subclass
	 * would start its own fields.
	 */
	protected static int pcGetManagedFieldCount() {
		return 4 + Person.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index) {
		// Worked example: with pcInheritedFieldCount 3, index 5 gives i = 2, so the pets set is
		// replaced from the state manager, while index 1 gives i = -2 and is passed to Person. Any
		// i above 3 ends in IllegalArgumentException.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}

		switch (i) {
		case 0:
			this.pcsetAddress(this.pcStateManager.replaceStringField(this, pcInheritedFieldCount + 0));
			return;
		case 1:
			this.pcsetCity(this.pcStateManager.replaceStringField(this, pcInheritedFieldCount + 1));
			return;
		case 2:
			this.pcsetPetsInternal((Set) this.pcStateManager.replaceObjectField(this, pcInheritedFieldCount + 2));
			return;
		case 3:
			this.pcsetTelephone(this.pcStateManager.replaceStringField(this, pcInheritedFieldCount + 3));
			return;

		}

		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int fieldNumbers[]) {
		for (int i = 0; i < fieldNumbers.length; ++i) {
			this.pcReplaceField(fieldNumbers[i]);
		}
	}

	/**
	 * Mirror of pcReplaceField: uses the same index mapping to push the current raw value of the
	 * numbered field to the state manager.
	 */
	public void pcProvideField(int index) {
		int i = index - this.pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}

		switch (i) {
		case 0:
			this.pcStateManager.providedStringField(this, pcInheritedFieldCount + 0, this.pcgetAddress());
			return;
		case 1:
			this.pcStateManager.providedStringField(this, pcInheritedFieldCount + 1, this.pcgetCity());
			return;
		case 2:
			// pcgetPetsInternal creates an empty set when none exists, so the provided value is
			// never null.
			this.pcStateManager.providedObjectField(this, pcInheritedFieldCount + 2, this.pcgetPetsInternal());
			return;
		case 3:
			this.pcStateManager.providedStringField(this, pcInheritedFieldCount + 3, this.pcgetTelephone());
			return;

		}

		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fieldNumbers[]) {
		for (int i = 0; i < fieldNumbers.length; ++i) {
			this.pcProvideField(fieldNumbers[i]);
		}

	}
	
	/**
	 * Copies raw values between two Owners without calling the state manager; the pets set is
	 * shared by reference.
	 */
	protected void pcCopyField(Owner fromObject, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(fromObject, index);
            return;
        }
        switch (i) {
            case 0:
                this.pcsetAddress(fromObject.pcgetAddress());
                return;

            case 1:
                this.pcsetCity(fromObject.pcgetCity());
                return;

            case 2:
                this.pcsetPetsInternal(fromObject.pcgetPetsInternal());
                return;

            case 3:
                this.pcsetTelephone(fromObject.pcgetTelephone());
                return;

        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object fromObject, int fieldNumbers[]) {
        // The cast throws ClassCastException for a non-Owner; both objects must then share one
        // state manager, and that manager must not be null, checked in that order.
        Owner owner = (Owner) fromObject;
        if (owner.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldNumbers.length; i++)
            pcCopyField(owner, fieldNumbers[i]);

    }
    
    /**
     * Returns Owner as the class that owns identity, loaded lazily into ownerClass.
     */
    public Class pcGetIDOwningClass() {
        return ownerClass != null ? ownerClass : (
            ownerClass = loadClass("org.springframework.samples.petclinic.Owner"));
    }
	
	protected String pcgetAddress() {
		return address;
	}

	protected void pcsetAddress(String s) {
		address = s;
	}

	protected String pcgetCity() {
		return city;
	}

	protected void pcsetCity(String s) {
		city = s;
	}

	/**
	 * Creating the set on demand means getPetsInternal, and through it addPet and getPets, never
	 * see null, even on a new or cleared owner.
	 */
	protected Set pcgetPetsInternal() {
		if (pets == null)
			pets = new HashSet();
		return pets;
	}

	protected void pcsetPetsInternal(Set s) {
		pets = s;
	}

	protected String pcgetTelephone() {
		return telephone;
	}

	protected void pcsetTelephone(String s) {
		telephone = s;
	}
	
	private void writeObject(ObjectOutputStream oos)
		throws IOException
	{
		// pcSerializing is called before the fields are written, and its result decides whether
		// the detached state is reset to null afterwards.
		boolean detaching = pcSerializing();
		oos.defaultWriteObject();
		if (detaching)
			pcSetDetachedState(null);
	}

	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		// The object is marked DESERIALIZED before the default field read.
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		ois.defaultReadObject();
	}
}
