/*
 * Runs the Ldap command line, and a small main of this class for calls the command line does not
 * reach, each in a child JVM through Run, then checks what they print and the entries slapcat
 * dumps. Before each test Run.directory("") reloads the sample data and starts slapd, so every
 * test sees the same entries whatever earlier tests changed; after all tests it stops slapd.
 * Helpers ldap and call fail the test on a nonzero exit, with the child's output as the message.
 */
package org.briverio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.naming.directory.Attributes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LdapTest {
	/** A small caller of Ldap's public calls: SUBDOMAIN CALL ARGUMENT, in a JVM of its own. */
	public static void main(String[] argv) throws Exception {
		// argv[0] is the subdomain handed to the Ldap constructor, argv[1] picks the call and
		// argv[2] is its argument; an unknown call authenticates and then does nothing.
		Ldap ldap = new Ldap(argv[0]);
		String call = argv[1];
		// Binds as uid pnew with argv[2] as the password and returns before the fixed authenticate
		// below; a failed bind throws out of main, so the JVM exits nonzero and "uids" is never
		// printed, which the wrong-password test relies on.
		if (call.equals("authenticateLambda")) {
			ldap.authenticateLambda("pnew", argv[2]);
			System.out.println("uids " + ldap.search("(uid=pnew)", "uid"));
			return;
		}
		ldap.authenticate("secret", "<password>");
		if (call.equals("add")) {
			ldap.add(argv[2]);
		} else if (call.equals("addMember")) {
			// Both group calls always act on the group named team, with argv[2] as the member's
			// DN.
			ldap.addMember(argv[2], "team");
		} else if (call.equals("removeMember")) {
			ldap.removeMember(argv[2], "team");
		} else if (call.equals("getAttributes")) {
			// Each element of the raw Vector is cast to Attributes, and printing its sn attribute
			// gives the "sn: value" lines that getAttributesSortsBySn matches.
			Vector instances = ldap.getAttributes(argv[2]);
			for (int i = 0; i < instances.size(); i++) {
				System.out.println(((Attributes) instances.elementAt(i)).get("sn"));
			}
		}
	}

	@BeforeEach
	void start() throws Exception {
		Run.directory("");
	}

	@AfterAll
	static void stop() throws Exception {
		Run.directory("stop");
	}

	private static Run run(String main, String... args) throws Exception {
		// Slot 0 holds the main class and the arguments follow, since Run.java itself puts java
		// and the classpath in front.
		String[] command = new String[args.length + 1];
		command[0] = main;
		System.arraycopy(args, 0, command, 1, args.length);
		Run run = Run.java(command);
		assertEquals(0, run.status, run.out);
		return run;
	}

	private static String ldap(String... args) throws Exception {
		return run("org.briverio.Ldap", args).out;
	}

	private static String call(String... args) throws Exception {
		return run("org.briverio.LdapTest", args).out;
	}

	/** The job took the first entry out of the directory and left the second. */
	private static void assertRemovedAndKept(String removed, String kept) throws Exception {
		// Run.entry gives "" when no dn line matches, so "" means the entry is gone.
		assertEquals("", Run.entry(removed));
		assertNotEquals("", Run.entry(kept));
	}

	@Test
	void usageWithFewerThanThreeArguments() throws Exception {
		// Only two arguments follow the class name, so Ldap prints its usage and exits with 1.
		Run run = Run.java("org.briverio.Ldap", "show", "people");
		assertEquals(1, run.status);
		assertTrue(run.out.startsWith("Usage : "), run.out);
	}

	@Test
	void show() throws Exception {
		String out = ldap("show", "people", "(uid=zold)");
		assertTrue(out.contains("Found : cn: Zoe Aged[1]"), out);
		assertTrue(out.contains("Attr : sn value : sn: Aged"), out);
	}

	@Test
	void ldif(@TempDir File dir) throws Exception {
		ldap("ldif", "people", dir.getPath());
		String ldif = Files.readString(new File(dir, "people.ldif").toPath());
		assertTrue(ldif.contains("dn: uid=pnew, ou=people, o=internal\n"), ldif);
		// The "::" form marks a base64 value, as Base64.encode produces for binary attributes.
		assertTrue(ldif.contains("userPassword:: cG5ldy1wYXNz\n"), ldif);
		// LDIF folds long lines: a newline followed by one space continues the line, so the text
		// breaks mid-word.
		assertTrue(ldif.contains("description: Paul New keeps a description long enough"
				+ " to be folded over sever\n al lines of LDIF output.\n"), ldif);
	}

	@Test
	void deleteRemovesOnlyEntriesOlderThanTheCutoff() throws Exception {
		// The filter matches both people, yet only the older entry goes.
		ldap("delete", "people", "(uid=*)");
		assertRemovedAndKept("uid=zold,ou=people,o=internal",
				"uid=pnew,ou=people,o=internal");
	}

	@Test
	void searchPrintsTheSourcePeople() throws Exception {
		String out = ldap("search", "people", "(uid=*)");
		assertTrue(out.contains("Found : cn: Ann Young 2345678 [1]"), out);
		assertTrue(out.contains("Found : cn: Bob Smith 3456789 [2]"), out);
	}

	@Test
	void addCreatesWithRewrittenManagerThenIsUpToDate() throws Exception {
		ldap("add", "people", "(uid=*)");
		assertTrue(Run.entry("uid=ayoung,ou=people,o=internal")
				.contains("\nmanager: cn=Carol Chief 1234567,o=internal\n"));
		assertTrue(Run.entry("uid=bsmith,ou=people,o=internal")
				.contains("\nsecretary: cn=Sam Helper 7654321,o=internal\n"));
		// A second add finds the entries unchanged, so it reports them up to date and creates
		// none.
		String again = ldap("add", "people", "(uid=*)");
		assertTrue(again.contains("Up to Date : Ann Young 2345678"), again);
		assertTrue(again.contains("Nb of Create :  : 0"), again);
	}

	@Test
	void forceDeletesAndCreatesAgain() throws Exception {
		// The entry is added first so that force has something to delete before it creates it
		// again.
		ldap("add", "people", "(uid=ayoung)");
		String out = ldap("force", "people", "(uid=ayoung)");
		assertTrue(out.contains("Delete : Ann Young 2345678"), out);
		assertTrue(out.contains("Create : Ann Young 2345678"), out);
		assertNotEquals("", Run.entry("uid=ayoung,ou=people,o=internal"));
	}

	@Test
	void synchronizeSetsTheContractorsUserClass() throws Exception {
		// Adds the people first, so the contractors' userClass is set by synchronize from the
		// added entries.
		ldap("add", "people", "(uid=*)");
		ldap("synchronize", "people", "(uid=*)");
		assertTrue(Run.entry("uid=cchief,ou=contractor,o=internal")
				.contains("\nuserClass: manager\n"));
		assertTrue(Run.entry("uid=shelper,ou=contractor,o=internal")
				.contains("\nuserClass: secretary\n"));
	}

	@Test
	void migrateRemovesPeopleWhoAreContractors() throws Exception {
		ldap("migrate", "people", "(uid=*)");
		assertRemovedAndKept("uid=pnew,ou=people,o=internal",
				"uid=zold,ou=people,o=internal");
	}

	@Test
	void purgeRemovesPeopleMissingFromTheSourceOnlyWhenItCanBeRead() throws Exception {
		ldap("purge", "staff", "(uid=*)");
		assertRemovedAndKept("uid=egone,ou=staff,o=internal",
				"uid=dstaff,ou=staff,o=internal");
		// The source has no ou=people: the lookup fails and nobody is taken for missing.
		String out = ldap("purge", "people", "(uid=*)");
		// The exception is only printed: the run still exits with 0, since ldap asserts status 0.
		assertTrue(out.contains("NameNotFoundException"), out);
		assertNotEquals("", Run.entry("uid=zold,ou=people,o=internal"));
	}

	@Test
	void addFilterCopiesTheSameOuFromTheSource() throws Exception {
		// Goes through this class's main, whose add takes the filter as its argument.
		call("staff", "add", "(uid=*)");
		assertTrue(Run.entry("uid=dstaff,ou=staff,o=internal")
				.contains("\nmail: dan.staff@corp.example\n"));
	}

	@Test
	void addMemberThenRemoveMember() throws Exception {
		String pnew = "uid=pnew,ou=people,o=internal";
		String zold = "uid=zold,ou=people,o=internal";
		// The team group already lists zold, so after this it holds both members.
		call("people", "addMember", pnew);
		String group = Run.entry("cn=team,ou=people,o=internal");
		assertTrue(group.contains("\nmember: " + pnew + "\n"), group);
		assertTrue(group.contains("\nmember: " + zold + "\n"), group);
		call("people", "removeMember", zold);
		group = Run.entry("cn=team,ou=people,o=internal");
		assertTrue(group.contains("\nmember: " + pnew + "\n"), group);
		// Checking the whole entry text shows zold is gone from every attribute, not only member.
		assertFalse(group.contains(zold), group);
	}

	@Test
	void authenticateLambdaBindsAsThePerson() throws Exception {
		assertTrue(call("people", "authenticateLambda", "pnew-pass").contains("uids [pnew]"));
		Run run = Run.java("org.briverio.LdapTest", "people", "authenticateLambda", "wrong");
		assertNotEquals(0, run.status);
		assertTrue(run.out.contains("Invalid Credentials"), run.out);
		assertFalse(run.out.contains("uids"), run.out);
	}

	@Test
	void getAttributesSortsBySn() throws Exception {
		// Only the last two lines are checked, in sn order, Aged before New.
		assertTrue(call("people", "getAttributes", "(uid=*)").endsWith("sn: Aged\nsn: New\n"));
	}
}
