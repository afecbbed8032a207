package org.briverio;

/**
 * Base64 text of binary attribute values, for the "::" lines of LDIF.
 */
class Base64 {
	/**
	 * Standard alphabet with padding, all on one line with no breaks.
	 */
	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
