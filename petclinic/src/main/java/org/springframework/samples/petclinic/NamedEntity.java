/*
 * Adds a String name as a second managed field on top of BaseEntity's id, using the same OpenJPA
 * PersistenceCapable contract. Field indices are absolute across the hierarchy: id is 0 and name
 * is 1, because pcInheritedFieldCount comes from BaseEntity's managed field count. Each per-index
 * method handles local index 0 itself and passes every other index up to BaseEntity, which throws
 * for indices it does not know. The static initializer registers the name metadata with BaseEntity
 * as the persistent superclass.
 */
package org.springframework.samples.petclinic;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.persistence.MappedSuperclass;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Simple JavaBean domain object adds a name property to <code>BaseEntity</code>. Used as a base class for objects needing these properties.
 */
@MappedSuperclass
public class NamedEntity extends BaseEntity implements Serializable, PersistenceCapable {

	/**
	 * Shadows BaseEntity's counter with the value 1, which puts name at absolute index 1. It must
	 * equal the number of fields BaseEntity manages.
	 */
	private static int pcInheritedFieldCount = BaseEntity.pcGetManagedFieldCount();
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	static Class baseEntityClass;
	private String name;
	static Class stringClass;
	static Class namedEntityClass;

	// Registers the managed field metadata of this class with OpenJPA.
	static {
		// Names BaseEntity as the persistent superclass in the registration below.
		pcPCSuperclass = (baseEntityClass != null) ? baseEntityClass
				: (baseEntityClass = NamedEntity.classForName("org.springframework.samples.petclinic.BaseEntity"));
		pcFieldNames = new String[] { "name" };
		pcFieldTypes = new Class[] { (stringClass != null) ? stringClass : (stringClass = NamedEntity.classForName("java.lang.String")) };
		pcFieldFlags = new byte[] { (byte) 26 };
		PCRegistry.register((namedEntityClass != null) ? namedEntityClass
				: (namedEntityClass = NamedEntity.classForName("org.springframework.samples.petclinic.NamedEntity")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "NamedEntity", new NamedEntity());
	}

	public void setName(String name) {
		// Follows the same pattern as setId: a direct write without a StateManager, otherwise the
		// change goes to the StateManager as field 1.
		if (pcStateManager == null)
			pcsetName(name);
		else
			pcStateManager.settingStringField(this, (pcInheritedFieldCount + 0), pcgetName(), name, 0);
	}

	/**
	 * Return the name.
	 */
	public String getName() {
		if (pcStateManager == null)
			return pcgetName();
		pcStateManager.accessingField((pcInheritedFieldCount + 0));
		return pcgetName();
	}

	/**
	 * Return the name.
	 */
	@Override
	public String toString() {
		// Goes through getName, so it reports the access to a StateManager and returns null when
		// no name is set.
		return getName();
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Resolves a class reference by name.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	@Override
	protected void pcClearFields() {
		// Clears the id in the superclass before clearing the name.
		super.pcClearFields();
		pcsetName(null);
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clearFields) {
		NamedEntity result = new NamedEntity();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = sm;
		// Only the id is a key field, and BaseEntity fills it; oid must be an IntId.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields) {
		NamedEntity result = new NamedEntity();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		// 1 + 1 gives 2 managed fields in total.
		return 1 + BaseEntity.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index) {
		// Example: index 1 becomes 0 and sets name. Index 0 becomes -1 and is restored to 0 for
		// BaseEntity, which sets id. Index 2 reaches BaseEntity as 2 and throws.
		switch (index -= pcInheritedFieldCount) {
			case 0:
				pcsetName(pcStateManager.replaceStringField(this, (pcInheritedFieldCount + 0)));
				return;

		}
		// Adds the offset back so the superclass receives the absolute index.
		super.pcReplaceField(index + pcInheritedFieldCount);
	}

	@Override
	public void pcReplaceFields(int[] indices) {
		for (int pcI = 0; pcI < indices.length; pcI++) {
			this.pcReplaceField(indices[pcI]);
		}
	}

	@Override
	public void pcProvideField(int index) {
		switch (index -= pcInheritedFieldCount) {
			case 0:
				pcStateManager.providedStringField(this, (pcInheritedFieldCount + 0), pcgetName());
				return;

		}
		super.pcProvideField(index + pcInheritedFieldCount);
	}

	@Override
	public void pcProvideFields(int[] indices) {
		for (int pcI = 0; pcI < indices.length; pcI++) {
			this.pcProvideField(indices[pcI]);
		}
	}

	/**
	 * Overloads BaseEntity's pcCopyField with a NamedEntity source, and passes fromObject on as a
	 * BaseEntity so the id can be copied.
	 */
	protected void pcCopyField(NamedEntity fromObject, int index) {
		switch (index -= pcInheritedFieldCount) {
			case 0:
				pcsetName(fromObject.pcgetName());
				return;

		}
		super.pcCopyField(fromObject, index + pcInheritedFieldCount);
	}

	@Override
	public void pcCopyFields(Object other, int[] indices) {
		NamedEntity source = (NamedEntity) other;
		// Applies the same rule as BaseEntity: both objects must share the same StateManager, and
		// it must be non-null.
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
		// Returns NamedEntity's class, so object ids built by the inherited pcNewObjectIdInstance
		// name this class.
		return (namedEntityClass != null) ? namedEntityClass : (namedEntityClass = NamedEntity.classForName("org.springframework.samples.petclinic.NamedEntity"));
	}

	protected String pcgetName() {
		return this.name;
	}

	protected void pcsetName(String name) {
		this.name = name;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Java serialization runs BaseEntity's hooks first and then these for name, so the
		// detached marker is handled at both levels.
		boolean pcSer = pcSerializing();
		out.defaultWriteObject();
		if (pcSer) {
			pcSetDetachedState(null);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Marks the object as deserialized before name is read.
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		in.defaultReadObject();
	}

	private static final long serialVersionUID = -8400364343572317576L;

}
