/*
 * A Visit entity holding a date and a pet, with its OpenJPA enhancement callbacks written out in
 * full. The public getters and setters go straight to the fields when no state manager is
 * attached; otherwise they route through the state manager so it can load and track each field.
 * Each managed field has an absolute index: the count that BaseEntity manages plus the field's
 * local index. Each pc* callback subtracts that count to pick a field, or passes the index up to
 * BaseEntity. The static block registers field names, types and flags, which must stay in the same
 * order as those local indexes.
 */
package org.springframework.samples.petclinic;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * A visit of a <code>Pet</code> on a date. Local field indexes follow the order of pcFieldNames:
 * date 0, pet 1.
 */
@Entity
public class Visit extends BaseEntity implements Serializable, PersistenceCapable {

	private Date date;

	private Pet pet;

	/**
	 * This is the offset of this class's fields in the absolute numbering: if BaseEntity manages n
	 * fields, date is n and pet is n + 1.
	 */
	private static int pcInheritedFieldCount = BaseEntity.pcGetManagedFieldCount();
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	static Class baseEntityClass;
	static Class dateClass;
	static Class petClass;
	static Class visitClass;

	// Registers the managed field metadata of this class with OpenJPA.
	static {
		pcPCSuperclass = (baseEntityClass != null) ? baseEntityClass
				: (baseEntityClass = classForName("org.springframework.samples.petclinic.BaseEntity"));
		// The order here defines the local indexes used by every switch below; reordering one
		// without the other mixes up date and pet.
		pcFieldNames = new String[] { "date", "pet" };
		pcFieldTypes = new Class[] { (dateClass != null) ? dateClass : (dateClass = classForName("java.util.Date")),
				(petClass != null) ? petClass : (petClass = classForName("org.springframework.samples.petclinic.Pet")) };
		// There is one flag per field, in the same order as pcFieldNames.
		pcFieldFlags = new byte[] { (byte) 26, (byte) 26 };
		PCRegistry.register((visitClass != null) ? visitClass
				: (visitClass = classForName("org.springframework.samples.petclinic.Visit")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Visit", new Visit());
	}

	public void setDate(Date date) {
		// With no state manager the value is written directly; otherwise the state manager
		// receives the old and new values and the field is not set here.
		if (pcStateManager == null)
			pcsetDate(date);
		else
			pcStateManager.settingObjectField(this, (pcInheritedFieldCount + 0), pcgetDate(), date, 0);
	}

	public Date getDate() {
		if (pcStateManager == null)
			return pcgetDate();
		// Tells the state manager the field is about to be read, so it can load the field first.
		pcStateManager.accessingField((pcInheritedFieldCount + 0));
		return pcgetDate();
	}

	public void setPet(Pet pet) {
		if (pcStateManager == null)
			pcsetPet(pet);
		else
			pcStateManager.settingObjectField(this, (pcInheritedFieldCount + 1), pcgetPet(), pet, 0);
	}

	/**
	 * The mapping sits on the getter, which is where JPA reads mappings when it uses property
	 * access.
	 */
	@ManyToOne
	public Pet getPet() {
		if (pcStateManager == null)
			return pcgetPet();
		pcStateManager.accessingField((pcInheritedFieldCount + 1));
		return pcgetPet();
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clearFields) {
		Visit result = new Visit();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = sm;
		// Copies the id from the object id into the new instance's key fields.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields) {
		Visit result = new Visit();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * Example with n = 1: index 2 gives 2 - 1 = 1, so pet is replaced; index 0 gives -1, no case
	 * matches, and the call goes to BaseEntity.
	 */
	@Override
	public void pcReplaceField(int index) {
		// Indexes below this class's range belong to BaseEntity, which rejects unknown ones.
		switch (index - pcInheritedFieldCount) {
			case 0:
				// The state manager supplies the value and the raw setter stores it, bypassing the
				// public setter's tracking.
				pcsetDate((Date) pcStateManager.replaceObjectField(this, index));
				return;
			case 1:
				pcsetPet((Pet) pcStateManager.replaceObjectField(this, index));
				return;
		}
		super.pcReplaceField(index);
	}

	@Override
	public void pcProvideField(int index) {
		// Hands the current raw value of the chosen field to the state manager.
		switch (index - pcInheritedFieldCount) {
			case 0:
				pcStateManager.providedObjectField(this, index, pcgetDate());
				return;
			case 1:
				pcStateManager.providedObjectField(this, index, pcgetPet());
				return;
		}
		super.pcProvideField(index);
	}

	protected void pcCopyField(Visit fromObject, int index) {
		switch (index - pcInheritedFieldCount) {
			case 0:
				pcsetDate(fromObject.pcgetDate());
				return;
			case 1:
				pcsetPet(fromObject.pcgetPet());
				return;
		}
		super.pcCopyField(fromObject, index);
	}

	@Override
	public void pcCopyFields(Object other, int[] indices) {
		Visit source = (Visit) other;
		if (source.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int pcI = 0; pcI < indices.length; pcI++) {
			pcCopyField(source, indices[pcI]);
		}
	}

	@Override
	public Class pcGetIDOwningClass() {
		return (visitClass != null) ? visitClass : (visitClass = classForName("org.springframework.samples.petclinic.Visit"));
	}

	/**
	 * The raw accessors read and write the fields without the state manager; they are used by the
	 * enhancement callbacks and by the no-state-manager branch of the public accessors.
	 */
	protected Date pcgetDate() {
		return this.date;
	}

	protected void pcsetDate(Date date) {
		this.date = date;
	}

	protected Pet pcgetPet() {
		return this.pet;
	}

	protected void pcsetPet(Pet pet) {
		this.pet = pet;
	}

}
