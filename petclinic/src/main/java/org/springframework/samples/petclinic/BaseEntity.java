/*
 * Holds an Integer id for entities and implements OpenJPA's PersistenceCapable contract so a
 * StateManager can track and load that id. While no StateManager is attached, getId and setId read
 * and write the field directly. Once one is attached, each read or change is reported to it, and
 * it writes values in through pcReplaceField and reads them out through pcProvideField by absolute
 * field index. The static initializer registers the field metadata and a prototype instance with
 * PCRegistry. The serialization hooks set a detached-state marker that pcIsDetached consults when
 * no StateManager is present.
 */
package org.springframework.samples.petclinic;

import com.gigaspaces.annotation.pojo.SpaceExclude;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.IntId;
import org.apache.openjpa.util.InternalException;

/**
 * Simple JavaBean domain object with an id property.  
 * Used as a base class for objects needing this property.
 */
@MappedSuperclass
public class BaseEntity implements Serializable, PersistenceCapable {

	/**
	 * The only managed field. Its absolute index is pcInheritedFieldCount + 0, which is 0 here
	 * because pcInheritedFieldCount is never assigned in this class.
	 */
	private Integer id;
	private static int pcInheritedFieldCount;
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	/**
	 * Null until pcNewInstance or pcReplaceStateManager sets it, and nearly every pc method
	 * branches on it. It is transient, so it is never serialized.
	 */
	protected transient StateManager pcStateManager;
	/**
	 * Class caches that are filled lazily through classForName and then reused by the static
	 * initializer and pcGetIDOwningClass.
	 */
	static Class integerClass;
	static Class baseEntityClass;

	// Registers the managed field metadata of this class with OpenJPA.
	static {
		pcFieldNames = new String[] { "id" };
		pcFieldTypes = new Class[] { (integerClass != null) ? integerClass : (integerClass = BaseEntity.classForName("java.lang.Integer")) };
		pcFieldFlags = new byte[] { (byte) 26 };
		// pcPCSuperclass is still null at this point, so no persistent superclass is registered
		// for BaseEntity.
		PCRegistry.register((baseEntityClass != null) ? baseEntityClass
				: (baseEntityClass = BaseEntity.classForName("org.springframework.samples.petclinic.BaseEntity")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "BaseEntity", new BaseEntity());
	}

	public void setId(Integer id) {
		// Without a StateManager the field is assigned directly; with one, the old and new values
		// are handed to it and nothing is assigned here.
		if (pcStateManager == null)
			pcsetId(id);
		else
			pcStateManager.settingObjectField(this, (pcInheritedFieldCount + 0), pcgetId(), id, 0);
	}

	/**
	 * Returns the id of this entity.
	 */
	@Id
	@SpaceId(autoGenerate = false)
	@SpaceRouting
	public Integer getId() {
		if (pcStateManager == null)
			return pcgetId();
		// Reports the read of field index 0 to the StateManager before returning the raw value.
		pcStateManager.accessingField((pcInheritedFieldCount + 0));
		return pcgetId();
	}

	@SpaceExclude
	@Transient
	public boolean isNewEntity() {
		// Goes through getId, so a managed instance reports the access.
		return (getId() == null);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Requires the exact same class, so a NamedEntity never equals a plain BaseEntity with the
		// same id.
		if (other == null || !other.getClass().equals(getClass())) {
			return false;
		}
		BaseEntity that = (BaseEntity) other;

		// Compares the raw fields without notifying the StateManager, and two entities whose ids
		// are both null count as equal.
		if (id != null ? !id.equals(that.id) : that.id != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which matches equals treating two null ids as equal.
		return (id != null) ? id.hashCode() : 0;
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
			// Turns the checked lookup failure into an Error, which the static initializers can
			// propagate.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields() {
		pcsetId(null);
	}

	/**
	 * Binds the fresh instance to sm and fills its id from oid. oid must be an IntId, or the cast
	 * in pcCopyKeyFieldsFromObjectId throws ClassCastException.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clearFields) {
		BaseEntity result = new BaseEntity();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields) {
		BaseEntity result = new BaseEntity();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		return 1;
	}

	public void pcReplaceField(int index) {
		// Converts the absolute index to a local one. Only local 0 (id) exists, so any other
		// index, for example 1, throws IllegalArgumentException.
		switch (index -= pcInheritedFieldCount) {
			case 0:
				pcsetId((Integer) pcStateManager.replaceObjectField(this, (pcInheritedFieldCount + 0)));
				return;

		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] indices) {
		for (int pcI = 0; pcI < indices.length; pcI++) {
			this.pcReplaceField(indices[pcI]);
		}
	}

	public void pcProvideField(int index) {
		switch (index -= pcInheritedFieldCount) {
			case 0:
				pcStateManager.providedObjectField(this, (pcInheritedFieldCount + 0), pcgetId());
				return;

		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] indices) {
		for (int pcI = 0; pcI < indices.length; pcI++) {
			this.pcProvideField(indices[pcI]);
		}
	}

	protected void pcCopyField(BaseEntity fromObject, int index) {
		switch (index -= pcInheritedFieldCount) {
			case 0:
				pcsetId(fromObject.pcgetId());
				return;

		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object other, int[] indices) {
		BaseEntity source = (BaseEntity) other;
		// Both objects must share the same StateManager, and it must be non-null, before any field
		// is copied.
		if (source.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int pcI = 0; pcI < indices.length; pcI++) {
			pcCopyField(source, indices[pcI]);
		}
	}

	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		StateManager sm = pcStateManager;
		// Runs RedefinitionHelper's dirty check before asking the StateManager whether the
		// instance is dirty.
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return;
		pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	public Object pcGetVersion() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.getVersion();
	}

	/**
	 * Synchronized so that replacements do not interleave. An existing StateManager supplies its
	 * own successor, and only a null one is overwritten directly.
	 */
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
		if (pcStateManager != null) {
			pcStateManager = pcStateManager.replaceStateManager(sm);
			return;
		}
		pcStateManager = sm;
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
		IntId id = (IntId) oid;
		// Stores the IntId's value as field 0 through the consumer instead of on this object.
		consumer.storeObjectField((pcInheritedFieldCount + 0), new Integer(id.getId()));
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		IntId id = (IntId) oid;
		pcsetId(new Integer(id.getId()));
	}

	public Class pcGetIDOwningClass() {
		return (baseEntityClass != null) ? baseEntityClass : (baseEntityClass = BaseEntity.classForName("org.springframework.samples.petclinic.BaseEntity"));
	}

	public Object pcNewObjectIdInstance(Object key) {
		// key must be a String; any other type throws ClassCastException.
		return new IntId(pcGetIDOwningClass(), (String) key);
	}

	public Object pcNewObjectIdInstance() {
		return new IntId(pcGetIDOwningClass(), pcgetId());
	}

	protected Integer pcgetId() {
		return this.id;
	}

	protected void pcsetId(Integer id) {
		this.id = id;
	}

	public Boolean pcIsDetached() {
		// When a StateManager is attached, its answer is final; otherwise the detached-state
		// marker decides.
		if (pcStateManager != null) {
			return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
		}
		// Any marker other than null or DESERIALIZED means detached. After readObject the marker
		// is DESERIALIZED, so this test fails and control moves on.
		if (pcGetDetachedState() != null &&
				pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		// pcisDetachedStateDefinitive returns false, so whenever the test above fails, the result
		// is null, meaning unknown.
		if (!pcisDetachedStateDefinitive()) {
			return null;
		} else {
			if (pcGetDetachedState() == null)
				return Boolean.FALSE;
			return null;
		}
	}

	private boolean pcisDetachedStateDefinitive() {
		return false;
	}

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object detachedState) {
		this.pcDetachedState = detachedState;
	}

	/**
	 * Transient, so it never travels in the serialized form; readObject and writeObject set it.
	 */
	private transient Object pcDetachedState;

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The StateManager is asked before writing, and its answer decides whether the marker is
		// cleared after the write.
		boolean pcSer = pcSerializing();
		out.defaultWriteObject();
		if (pcSer) {
			pcSetDetachedState(null);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Set before the fields are read, so pcIsDetached can recognize a deserialized copy.
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		in.defaultReadObject();
	}

	private static final long serialVersionUID = -7243134753495409563L;

}
