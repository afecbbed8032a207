package org.briverio;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Test helper: runs a program as its users do, in a child JVM on target/classes, and the stand-in
 * directory of stubs/.
 */
public class Run {
	public final int status;

	public final String out;

	private Run(String... command) throws IOException, InterruptedException {
		// stderr is merged into out so that error messages show up in assertions.
		Process p = new ProcessBuilder(command).redirectErrorStream(true)
				.start();
		// All output is read before waitFor, so a child that fills the pipe cannot block.
		out = new String(p.getInputStream().readAllBytes());
		status = p.waitFor();
	}

	public static Run java(String... args) throws Exception {
		Vector command = new Vector(Arrays.asList("java",
				"-Djdk.net.hosts.file=stubs/hosts", "-cp",
				"target/classes:target/test-classes"));
		command.addAll(Arrays.asList(args));
		return new Run((String[]) command.toArray(new String[0]));
	}

	/** Loads the sample data afresh and starts slapd, or with "stop" only stops it. */
	public static void directory(String action) throws Exception {
		Run run = new Run("bash", "stubs/directory.sh", action);
		if (run.status != 0) {
			throw new IllegalStateException(run.out);
		}
	}

	/** The entry of o=internal named dn as it now stands, in LDIF, or "" when there is none. */
	public static String entry(String dn) throws Exception {
		String dump = new Run("/usr/sbin/slapcat", "-f", "stubs/slapd.conf", "-o",
				"ldif_wrap=no", "-b", "o=internal").out;
		// slapcat separates entries with a blank line.
		for (String entry : dump.split("\n\n")) {
			if (entry.startsWith("dn: " + dn + "\n")) {
				return entry;
			}
		}
		return "";
	}
}
