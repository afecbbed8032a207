/*
 * Runs SimpleLdap in a child JVM against freshly loaded directory data: host osc prints matching
 * entries sorted by sn, while an unknown host exits with 1 and an error.
 */
package org.briverio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SimpleLdapTest {
	@AfterAll
	static void stop() throws Exception {
		Run.directory("stop");
	}

	@Test
	void searchesOscSortedBySn() throws Exception {
		Run.directory("");
		Run run = Run.java("org.briverio.SimpleLdap", "osc", "(cn=*)");
		assertEquals(0, run.status, run.out);
		// (?s) lets .* cross newlines, so the pattern checks that the two names appear in this
		// order.
		assertTrue(run.out.matches("(?s).*cn: Ada Bell\n.*cn: Yann Osc\n.*"), run.out);
	}

	@Test
	void unknownHostExits1() throws Exception {
		Run run = Run.java("org.briverio.SimpleLdap", "nowhere", "(cn=*)");
		assertEquals(1, run.status);
		assertTrue(run.out.contains("ERROR : unknow host nowhere"), run.out);
	}
}
