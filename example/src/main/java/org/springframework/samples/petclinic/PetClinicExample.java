/*
 * Runs the clinic end to end. A Spring context that scans the package yields a ClassManager, whose
 * classes are loaded and listed; then one persistence unit factory serves two separate
 * EntityManagers. store writes a pet type, an owner with a pet and a visit, and a vet with two
 * specialties in one transaction, and print reads the owner and the vet back by id 1 and prints
 * them. The order matters: print finds nothing unless store has committed first.
 */
package org.springframework.samples.petclinic;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The start. Does the part of the container that hosts these classes: a Spring context that scans
 * the package creates ClassManager, which preloads the classes named in /classNames.meta. Then
 * stores a small clinic through the persistence unit and prints what it reads back.
 */
public class PetClinicExample {

	public static void main(String[] args) {
		// The try-with-resources closes the Spring context once the persistence work finishes or
		// fails.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				"org.springframework.samples.petclinic")) {
			ClassManager classManager = context.getBean(ClassManager.class);
			// Loading happens before the list is printed and before any entity is touched.
			classManager.loadAllClasses();
			System.out.println("Loaded classes: " + String.join(", ", classManager.getAllClasses()));

			// "petclinic" must match a persistence unit name on the classpath, or creation fails
			// before anything is stored.
			EntityManagerFactory emf = Persistence.createEntityManagerFactory("petclinic");
			try {
				store(emf);
				print(emf);
			} finally {
				// Closing in finally releases the factory even when store or print throws.
				emf.close();
			}
		}
	}

	private static void store(EntityManagerFactory emf) {
		EntityManager em = emf.createEntityManager();
		try {
			// Everything goes into one transaction, so nothing is committed unless every persist
			// succeeds.
			em.getTransaction().begin();
			PetType cat = new PetType();
			cat.setId(1);
			cat.setName("cat");
			// The cat is persisted on its own because the pet's type link is not cascaded.
			em.persist(cat);

			Owner owner = new Owner();
			owner.setId(1);
			owner.setFirstName("George");
			owner.setLastName("Franklin");
			owner.setAddress("110 W. Liberty St.");
			owner.setCity("Madison");
			owner.setTelephone("6085551023");
			Pet pet = new Pet();
			pet.setId(1);
			pet.setName("Leo");
			pet.setBirthDate(date(2010, 9, 7));
			pet.setType(cat);
			owner.addPet(pet);
			Visit visit = new Visit();
			visit.setId(1);
			visit.setDate(date(2013, 1, 1));
			pet.addVisit(visit);
			// Only the owner is persisted; the pet and its visit reach the store through it, since
			// print finds them from the owner.
			em.persist(owner);

			Vet vet = new Vet();
			vet.setId(1);
			vet.setFirstName("Linda");
			vet.setLastName("Douglas");
			vet.addSpecialty(specialty(1, "surgery"));
			vet.addSpecialty(specialty(2, "dentistry"));
			// The specialties are not persisted separately; they are stored with the vet.
			em.persist(vet);
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}

	private static void print(EntityManagerFactory emf) {
		EntityManager em = emf.createEntityManager();
		try {
			// A fresh EntityManager is used, so the owner comes from the store rather than from
			// the objects built in store.
			Owner owner = em.find(Owner.class, 1);
			System.out.println("Owner: " + owner);
			for (Pet pet : owner.getPets()) {
				// %tF formats a date as year-month-day, such as 2010-09-07.
				System.out.printf("Pet: %s, a %s born %tF%n", pet, pet.getType(), pet.getBirthDate());
				for (Visit visit : pet.getVisits()) {
					System.out.printf("Visit: %tF%n", visit.getDate());
				}
			}
			Vet vet = em.find(Vet.class, 1);
			System.out.println("Vet: " + vet.getFirstName() + " " + vet.getLastName() + ", specialties " + vet.getSpecialties());
		} finally {
			em.close();
		}
	}

	/**
	 * Takes a 1-based month and passes month - 1 because GregorianCalendar counts months from 0:
	 * date(2010, 9, 7) becomes GregorianCalendar(2010, 8, 7), which is 7 September 2010 at local
	 * midnight.
	 */
	private static Date date(int year, int month, int day) {
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	private static Specialty specialty(int id, String name) {
		Specialty specialty = new Specialty();
		specialty.setId(id);
		specialty.setName(name);
		return specialty;
	}

}
