/*
 * Runs PetClinicExample.main with standard output captured and checks the printed class list,
 * owner, pet with its visit, and vet.
 */
package org.springframework.samples.petclinic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Job 7: the start prints the classes it loaded and the clinic it stored and read back.
 */
class PetClinicExampleTests {

	@Test
	void printsWhatItStoredAndReadBack() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Swaps in an autoflushing stream over a byte buffer; the finally puts the real stream
		// back even if main throws, so later output is not lost.
		System.setOut(new PrintStream(printed, true));
		try {
			PetClinicExample.main(new String[0]);
		} finally {
			System.setOut(out);
		}

		String output = printed.toString();
		assertTrue(output.contains("Loaded classes: org.springframework.samples.petclinic.BaseEntity, "), output);
		assertTrue(output.contains("lastName = 'Franklin', firstName = 'George', address = '110 W. Liberty St.', "
				+ "city = 'Madison', telephone = '6085551023']"), output);
		// The pet line must be followed directly by its visit line, and both dates come out in
		// year-month-day form.
		assertTrue(output.contains("Pet: Leo, a cat born 2010-09-07\nVisit: 2013-01-01\n"), output);
		// Specialties print sorted by name, dentistry before surgery, though surgery was added
		// first.
		assertTrue(output.contains("Vet: Linda Douglas, specialties [dentistry, surgery]"), output);
	}

}
