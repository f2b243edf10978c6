package org.springframework.samples.petclinic;

import java.io.Serializable;

import javax.persistence.Entity;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * A specialty that a <code>Vet</code> holds. Adds no managed field to <code>NamedEntity</code>.
 */
@Entity
public class Specialty extends NamedEntity implements Serializable, PersistenceCapable {

	static Class namedEntityClass;
	static Class specialtyClass;

	// Registers the class with OpenJPA, with no managed field of its own.
	static {
		// The three arrays are empty because this class has no fields of its own. They must still
		// be equal in length.
		PCRegistry.register((specialtyClass != null) ? specialtyClass
				: (specialtyClass = classForName("org.springframework.samples.petclinic.Specialty")),
				new String[0], new Class[0], new byte[0],
				(namedEntityClass != null) ? namedEntityClass
						: (namedEntityClass = classForName("org.springframework.samples.petclinic.NamedEntity")),
				"Specialty", new Specialty());
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clearFields) {
		// The order is to clear fields, attach the manager, and then copy key fields from oid.
		Specialty result = new Specialty();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields) {
		// With no oid, the key fields keep their cleared or default values.
		Specialty result = new Specialty();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	@Override
	public Class pcGetIDOwningClass() {
		// The id belongs to this class, so ids of different entity types do not collide.
		return (specialtyClass != null) ? specialtyClass : (specialtyClass = classForName("org.springframework.samples.petclinic.Specialty"));
	}

}
