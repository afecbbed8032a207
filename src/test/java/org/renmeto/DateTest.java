/*
 * Runs org.renmeto.Date in a child JVM: format "0" must print today's date as LocalDate prints it,
 * and "7" the unknown-format message.
 */
package org.renmeto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.briverio.Run;
import org.junit.jupiter.api.Test;

class DateTest {
	@Test
	void printsTodayInShortFormat() throws Exception {
		assertEquals(LocalDate.now() + "\n", Run.java("org.renmeto.Date", "0").out);
	}

	@Test
	void unknownFormat() throws Exception {
		assertEquals("Unknow Format\n", Run.java("org.renmeto.Date", "7").out);
	}
}
