package org.briverio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LdapTest {
	@BeforeEach
	void start() throws Exception {
		Run.directory("");
	}

	@AfterAll
	static void stop() throws Exception {
		Run.directory("stop");
	}

	private static Run ldap(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "org.briverio.Ldap";
		System.arraycopy(args, 0, command, 1, args.length);
		Run run = Run.java(command);
		assertEquals(0, run.status, run.out);
		return run;
	}

	@Test
	void usageWithFewerThanThreeArguments() throws Exception {
		Run run = Run.java("org.briverio.Ldap", "show", "people");
		assertEquals(1, run.status);
		assertTrue(run.out.startsWith("Usage : "), run.out);
	}

	@Test
	void show() throws Exception {
		String out = ldap("show", "people", "(uid=zold)").out;
		assertTrue(out.contains("Found : cn: Zoe Old[1]"), out);
		assertTrue(out.contains("Attr : sn value : sn: Old"), out);
	}

	@Test
	void ldif(@TempDir File dir) throws Exception {
		ldap("ldif", "people", dir.getPath());
		String ldif = Files.readString(new File(dir, "people.ldif").toPath());
		assertTrue(ldif.contains("dn: uid=pnew, ou=people, o=internal\n"), ldif);
		assertTrue(ldif.contains("userPassword:: cG5ldy1wYXNz\n"), ldif);
		assertTrue(ldif.contains("description: Paul New keeps a description long enough"
				+ " to be folded over sever\n al lines of LDIF output.\n"), ldif);
	}

	@Test
	void deleteRemovesOnlyEntriesOlderThanTheCutoff() throws Exception {
		ldap("delete", "people", "(uid=*)");
		String internal = Run.dump("o=internal");
		assertFalse(internal.contains("dn: uid=zold,ou=people,o=internal"), internal);
		assertTrue(internal.contains("dn: uid=pnew,ou=people,o=internal"), internal);
	}
}
