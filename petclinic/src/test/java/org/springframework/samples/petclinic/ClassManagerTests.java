/*
 * Checks ClassManager against the shipped class list: the nine names resolve and load without
 * error output, and a name that fails to load is reported on standard error without stopping the
 * rest. The tests build ClassManager directly, without a Spring context.
 */
package org.springframework.samples.petclinic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Job 6: preloading the classes named in the shipped /classNames.meta.
 */
class ClassManagerTests {

	/**
	 * Runs loadAllClasses with standard error redirected to a buffer and returns what was printed;
	 * the finally restores the real stream even when loading throws.
	 */
	private static String errorsOf(ClassManager classManager) {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			classManager.loadAllClasses();
		} finally {
			System.setErr(err);
		}
		return printed.toString();
	}

	@Test
	void loadsTheShippedClassNames() throws Exception {
		ClassManager classManager = new ClassManager();
		String[] names = classManager.getAllClasses();

		assertEquals(9, names.length);
		assertEquals("org.springframework.samples.petclinic.BaseEntity", names[0]);
		for (String name : names) {
			// Class.forName throws for any name that does not resolve, which fails the test.
			Class.forName(name);
		}
		assertEquals("", errorsOf(classManager));
		// Loading must leave the list unchanged.
		assertArrayEquals(names, classManager.getAllClasses());
	}

	@Test
	void printsANameThatDoesNotLoadAndGoesOn() {
		// Overriding getAllClasses feeds loadAllClasses its names, so loadAllClasses reads the
		// list through that method.
		ClassManager classManager = new ClassManager() {
			@Override
			public String[] getAllClasses() {
				return new String[] { "org/springframework/samples/petclinic/Cat", "org.springframework.samples.petclinic.Dog" };
			}
		};

		String errors = errorsOf(classManager);
		// The slash-separated name is expected to be reported in dotted form, and the second name
		// is still tried after the first fails.
		assertTrue(errors.contains("ClassNotFoundException: org.springframework.samples.petclinic.Cat"), errors);
		assertTrue(errors.contains("ClassNotFoundException: org.springframework.samples.petclinic.Dog"), errors);
	}

}
