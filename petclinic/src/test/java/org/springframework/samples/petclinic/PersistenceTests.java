/*
 * Drives one scenario across several transactions, each in its own EntityManager from a factory
 * shared by the class. It stores an owner with pets, visits and a vet, reloads and edits them,
 * checks the edits, then serializes the detached owner, changes it and merges it back. Every step
 * reads from the store rather than reusing objects from the step before, so each assertion checks
 * what was committed.
 */
package org.springframework.samples.petclinic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.samples.petclinic.EntityTests.named;
import static org.springframework.samples.petclinic.EntityTests.visit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 5: stores and loads the entities through the persistence unit that ships in
 * META-INF/persistence.xml, each step in a new EntityManager.
 */
class PersistenceTests {

	private static EntityManagerFactory emf;

	@BeforeAll
	static void open() {
		emf = Persistence.createEntityManagerFactory("petclinic");
	}

	@AfterAll
	static void close() {
		emf.close();
	}

	/**
	 * Commits when work returns. If work or commit throws, the transaction is still active, so it
	 * is rolled back before the EntityManager closes, and the exception propagates.
	 */
	private static <T> T inTransaction(Function<EntityManager, T> work) {
		EntityManager em = emf.createEntityManager();
		em.getTransaction().begin();
		try {
			T result = work.apply(em);
			em.getTransaction().commit();
			return result;
		} finally {
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}

	private static List<String> names(List<? extends NamedEntity> entities) {
		return entities.stream().map(NamedEntity::getName).collect(Collectors.toList());
	}

	@Test
	void storesLoadsEditsRemovesAndMerges() throws Exception {
		inTransaction(em -> {
			Owner owner = new Owner();
			owner.setId(1);
			owner.setLastName("Franklin");
			owner.setCity("Madison");
			Pet leo = named(new Pet(), 10, "Leo");
			// A pet's type is reference data: Pet.type does not cascade, so the types are stored first.
			leo.setType(named(new PetType(), 20, "cat"));
			// The type is persisted explicitly, like basil's type below; Leo's visits and both
			// pets are stored only through the owner.
			em.persist(leo.getType());
			leo.addVisit(visit(30, 1000));
			leo.addVisit(visit(31, 2000));
			Pet basil = named(new Pet(), 11, "basil");
			basil.setType(named(new PetType(), 21, "hamster"));
			em.persist(basil.getType());
			owner.addPet(leo);
			owner.addPet(basil);
			em.persist(owner);
			Vet vet = new Vet();
			vet.setId(2);
			vet.addSpecialty(named(new Specialty(), 40, "surgery"));
			vet.addSpecialty(named(new Specialty(), 41, "dentistry"));
			em.persist(vet);
			return null;
		});

		inTransaction(em -> {
			Owner owner = em.find(Owner.class, 1);
			// Reloaded pets come back sorted by name ignoring case, basil before Leo.
			assertEquals(List.of("basil", "Leo"), names(owner.getPets()));
			Pet leo = owner.getPet("leo");
			assertEquals("cat", leo.getType().getName());
			assertEquals(List.of(new Date(2000), new Date(1000)),
					leo.getVisits().stream().map(Visit::getDate).collect(Collectors.toList()));
			assertEquals(List.of("dentistry", "surgery"), names(em.find(Vet.class, 2).getSpecialties()));
			// Changes to a managed owner need no persist call; the commit writes the new city and
			// the pet removal, as the next step checks.
			owner.setCity("Monona");
			owner.removePet(11);
			return null;
		});

		Owner detached = inTransaction(em -> {
			Owner owner = em.find(Owner.class, 1);
			assertEquals("Monona", owner.getCity());
			assertEquals(List.of("Leo"), names(owner.getPets()));
			// The owner is returned after its EntityManager closes, so the caller holds a detached
			// object.
			return owner;
		});

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(detached);
		}
		// A round trip through Java serialization yields a separate copy of the detached owner.
		Owner readBack = (Owner) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		readBack.setTelephone("6085551023");
		// merge copies the changed telephone onto the stored owner, and the next transaction reads
		// it back.
		inTransaction(em -> em.merge(readBack));
		assertEquals("6085551023", inTransaction(em -> em.find(Owner.class, 1).getTelephone()));
	}

}
