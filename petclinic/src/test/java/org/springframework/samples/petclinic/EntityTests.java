/*
 * Exercises the entity rules with no state manager attached, so every accessor works on plain
 * fields. The tests cover an owner's pets, a pet's visits, a vet's specialties, and equality by
 * exact class and id. The static helpers named and visit are also used by PersistenceTests.
 */
package org.springframework.samples.petclinic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1 to 4: the domain rules of the entities, without a state manager.
 */
class EntityTests {

	/**
	 * Sets the id and name and returns the same entity, so it can be built inline.
	 */
	static <T extends NamedEntity> T named(T entity, Integer id, String name) {
		entity.setId(id);
		entity.setName(name);
		return entity;
	}

	/**
	 * time is in milliseconds since the epoch, so visit(30, 1000) dates the visit one second in.
	 */
	static Visit visit(int id, long time) {
		Visit visit = new Visit();
		visit.setId(id);
		visit.setDate(new Date(time));
		return visit;
	}

	@Test
	void ownerKeepsItsPets() {
		Owner owner = new Owner();
		owner.setId(1);
		owner.setFirstName("George");
		owner.setLastName("Franklin");
		owner.setAddress("110 W. Liberty St.");
		owner.setCity("Madison");
		owner.setTelephone("6085551023");
		Pet leo = named(new Pet(), 10, "Leo");
		Pet basil = named(new Pet(), 11, "basil");
		owner.addPet(leo);
		owner.addPet(basil);

		assertSame(owner, leo.getOwner());
		List<Pet> pets = owner.getPets();
		// Pets are sorted by name ignoring case: by raw character codes "Leo" would come before
		// "basil", but the expected order is basil, Leo.
		assertEquals(List.of(basil, leo), pets);
		pets.clear();
		// Clearing the returned list leaves the owner with two pets, so getPets hands out a
		// separate list.
		assertEquals(2, owner.getPets().size());
		// Lookup by name ignores case: "LEO" finds Leo.
		assertSame(leo, owner.getPet("LEO"));
		// new = false because the owner has an id.
		assertTrue(owner.toString().endsWith("id = 1, new = false, lastName = 'Franklin', firstName = 'George', "
				+ "address = '110 W. Liberty St.', city = 'Madison', telephone = '6085551023']"), owner.toString());
	}

	@Test
	void getPetFindsNoneOrSkipsNewPets() {
		Owner owner = new Owner();
		Pet stored = named(new Pet(), 10, "Leo");
		Pet unsaved = named(new Pet(), null, "Max");
		owner.addPet(stored);
		owner.addPet(unsaved);

		assertNull(owner.getPet("Rosy"));
		assertSame(unsaved, owner.getPet("max"));
		// With the second argument true, a pet without an id is skipped, so "max" gives null while
		// "leo" still finds the stored pet.
		assertNull(owner.getPet("max", true));
		assertSame(stored, owner.getPet("leo", true));
	}

	@Test
	void removePetRemovesByIdOnly() {
		Owner owner = new Owner();
		Pet leo = named(new Pet(), 10, "Leo");
		owner.addPet(leo);
		owner.addPet(named(new Pet(), 11, "Basil"));

		// Pets are removed by id: 11 removes Basil and leaves Leo.
		owner.removePet(11);
		assertEquals(List.of(leo), owner.getPets());
	}

	@Test
	void petKeepsItsVisitsNewestFirst() {
		Pet pet = named(new Pet(), 10, "Leo");
		PetType cat = named(new PetType(), 20, "cat");
		pet.setType(cat);
		pet.setBirthDate(new Date(0));
		Visit older = visit(30, 1000);
		Visit newer = visit(31, 2000);
		pet.addVisit(older);
		pet.addVisit(newer);

		assertSame(cat, pet.getType());
		assertEquals(new Date(0), pet.getBirthDate());
		assertSame(pet, older.getPet());
		// Newest first: the visit at 2000 ms comes before the one at 1000 ms.
		assertEquals(List.of(newer, older), pet.getVisits());
		assertThrows(UnsupportedOperationException.class, () -> pet.getVisits().add(older));
	}

	@Test
	void vetKeepsItsSpecialtiesSortedWithoutDuplicates() {
		Vet vet = new Vet();
		Specialty surgery = named(new Specialty(), 40, "surgery");
		Specialty dentistry = named(new Specialty(), 41, "Dentistry");
		vet.addSpecialty(surgery);
		vet.addSpecialty(dentistry);
		// A second Specialty with id 40 equals surgery, so it is not added and the count stays at
		// 2.
		vet.addSpecialty(named(new Specialty(), 40, "surgery"));

		assertEquals(2, vet.getNrOfSpecialties());
		assertEquals(List.of(dentistry, surgery), vet.getSpecialties());
		assertThrows(UnsupportedOperationException.class, () -> vet.getSpecialties().clear());
		// toString shows the specialties in the order they were added, while getSpecialties sorts
		// them by name.
		assertEquals("Vet{specialties=[surgery, Dentistry]}", vet.toString());
	}

	@Test
	void entitiesAreEqualByExactClassAndId() {
		PetType cat = new PetType();
		assertTrue(cat.isNewEntity());
		named(cat, 1, "cat");
		// An entity counts as new only until it gets an id.
		assertFalse(cat.isNewEntity());
		assertEquals("cat", cat.toString());

		PetType sameId = named(new PetType(), 1, "dog");
		// Same class and id make entities equal, with equal hash codes, even when their names
		// differ; a Specialty with the same id is not equal.
		assertEquals(cat, sameId);
		assertEquals(cat.hashCode(), sameId.hashCode());
		assertNotEquals(cat, named(new PetType(), 2, "cat"));
		assertNotEquals(cat, named(new Specialty(), 1, "cat"));
	}

}
