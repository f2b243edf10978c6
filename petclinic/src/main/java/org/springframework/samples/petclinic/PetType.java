package org.springframework.samples.petclinic;

import java.io.Serializable;

import javax.persistence.Entity;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * The type of a <code>Pet</code>, such as cat or dog. Adds no managed field to <code>NamedEntity</code>.
 */
@Entity
public class PetType extends NamedEntity implements Serializable, PersistenceCapable {

	static Class namedEntityClass;
	static Class petTypeClass;

	// Registers the class with OpenJPA, with no managed field of its own.
	static {
		// The three arrays are empty because this class has no fields of its own. They must still
		// be equal in length.
		PCRegistry.register((petTypeClass != null) ? petTypeClass
				: (petTypeClass = classForName("org.springframework.samples.petclinic.PetType")),
				new String[0], new Class[0], new byte[0],
				(namedEntityClass != null) ? namedEntityClass
						: (namedEntityClass = classForName("org.springframework.samples.petclinic.NamedEntity")),
				"PetType", new PetType());
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clearFields) {
		// The order is to clear fields, attach the manager, and then copy key fields from oid.
		PetType result = new PetType();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields) {
		// With no oid, the key fields keep their cleared or default values.
		PetType result = new PetType();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	@Override
	public Class pcGetIDOwningClass() {
		// The id belongs to this class, so ids of different entity types do not collide.
		return (petTypeClass != null) ? petTypeClass : (petTypeClass = classForName("org.springframework.samples.petclinic.PetType"));
	}

}
