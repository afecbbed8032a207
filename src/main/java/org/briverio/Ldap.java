/*
 * Copies person entries from a source LDAP directory into one organizational unit of a target
 * directory and keeps them up to date, with the command-line action choosing the operation. Each
 * Ldap instance holds a JNDI environment and search controls for one server, base DN and ou, and
 * opens a new context for each operation. Adding runs a source search and, for each uid, a
 * timestamp check in the target that deletes stale copies and reports whether to recreate; then it
 * creates the entry. The static counters and the static force flag are shared by all instances,
 * and main prints the counters at the end.
 */
package org.briverio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.renmeto.Date;

public class Ldap {
	// Outcome of a delete check: whether the entry must be (re)created, and
	// in which subdomain
	class Record {
		String _subdomain;
		/**
		 * Starts true and is cleared only when delete finds a matching entry that is not older
		 * than the source timestamp.
		 */
		boolean _tocreate;

		public Record(boolean tocreate, String subdomain) {
			_tocreate = tocreate;
			_subdomain = new String(subdomain);
		}
	}

	// Statistics
	private static long creates = 0;

	/**
	 * Incremented once for each entry destroyed in delete, across all instances.
	 */
	private static long deletes = 0;

	private static final String OssHost = "directory.example";

	private static final String OssPort = "389";

	private static final String OssOrg = "o=internal";

	private static final String OssUser = "secret";

	private static final String OssPwd = "<password>";

	/**
	 * Source directory; the instances built on it are searched without calling authenticate.
	 */
	private static final String SlbHost = "corp-dir.example";

	private static final String SlbPort = "389";

	private static final String SlbOrg = "dc=corp,dc=example";

	private static final String[] OldFields = { "cn", "givenName", "mail",
			"sn" };

	/**
	 * Every search returns only these attributes until show or ldif set the list to null, which
	 * asks for all attributes.
	 */
	private static final String[] Fields = { "cn", "surName", "givenName",
			"employeeNumber", "employeeType", "uid", "organizationName",
			"mail", "modifyTimestamp", "member", "manager", "secretary",
			"userClass" };

	/**
	 * When true, delete removes every match whatever its modifyTimestamp; the force and migrate
	 * actions set it and nothing resets it.
	 */
	private static boolean force = false;

	/**
	 * Counts search hits, entries printed by show and ldif, and each new distinct value in column
	 * searches; main prints it with creates and deletes.
	 */
	private static long founds = 0;

	/**
	 * Builds a source instance at the base DN and a target instance at ou=subdomain, binds the
	 * target, runs the chosen action, then prints the three counters. Naming errors that reach
	 * main are printed to stderr.
	 */
	public static void main(String[] argv) {
		// All three arguments are required, even by actions that ignore some of them.
		if (argv.length < 3) {
			System.err
					.println("Usage : java [add/delete/search/force/migrate/show/synchronize/purge/ldif] subdomain filter");
			System.exit(1);
		}
		String action = argv[0];
		String subdomain = argv[1];
		String filter = argv[2];
		try {
			Ldap slb = new Ldap(SlbHost, SlbPort, SlbOrg);
			Ldap oss = new Ldap(OssHost, OssPort, OssOrg, subdomain);
			oss.authenticate(OssUser, OssPwd);
			if (action.equals("add")) {
				// The source instance has an empty ou, so this search reads from the source base
				// DN and feeds every match into the add pipeline.
				oss.add(slb.search(filter));
			} else if (action.equals("force")) {
				// Set before the search so that delete removes existing target copies whatever
				// their timestamp.
				force = true;
				oss.add(slb.search(filter));
			} else if (action.equals("delete")) {
				oss.delete(filter);
			} else if (action.equals("search")) {
				slb.search(filter);
			} else if (action.equals("show")) {
				oss.show(filter);
			} else if (action.equals("ldif")) {
				oss.ldif(filter);
			} else if (action.equals("synchronize")) {
				oss.synchronize(filter);
			} else if (action.equals("migrate")) {
				oss.migrate(filter);
			} else if (action.equals("purge")) {
				oss.purge(filter);
			} else {
				System.err
						.println("Usage : java [add/delete/search/synchronize/purge] subdomain key value");
			}

			oss.trace("INF", "Nb of Found  : ", Long.toString(founds));
			oss.trace("INF", "Nb of Create : ", Long.toString(creates));
			oss.trace("INF", "Nb of Delete : ", Long.toString(deletes));
		} catch (NamingException e) {
			System.err.println(e.toString());
		}
	}

	// Ldap Access characteristics
	private String _server;

	private String _port;

	private String _domain;

	/**
	 * The bare subdomain name without the ou= prefix, used to build related instances for the same
	 * ou.
	 */
	private String _type;

	/**
	 * Search base and DN suffix relative to the provider URL, either ou=NAME or empty for base-DN
	 * instances.
	 */
	private String _subdomain;

	/**
	 * JNDI environment for every context this instance opens; authenticate adds the bind
	 * credentials to it.
	 */
	private Hashtable _env;

	/**
	 * show and ldif change these controls, so later searches on the same instance inherit their
	 * returned attributes and scope.
	 */
	private SearchControls _ctls;

	/* Constructor */

	public Ldap(String subdomain) {
		this(OssHost, OssPort, OssOrg, subdomain);
	}

	/* Constructor */

	public Ldap(String server, String port, String domain) {
		// _subdomain is cleared to the empty name, so searches run from the base DN.
		this(server, port, domain, "null");
		_subdomain = "";
	}

	public Ldap(String server, String port, String domain, String subdomain) {
		_server = new String(server);
		_port = new String(port);
		_domain = new String(domain);
		_env = new Hashtable();
		_ctls = new SearchControls();
		_type = new String(subdomain);
		_subdomain = new String("ou=" + subdomain);
		_ctls.setReturningAttributes(Fields);
		_ctls.setReturningObjFlag(true);
		_ctls.setDerefLinkFlag(false);
		_env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		_env.put(Context.PROVIDER_URL, "ldap://" + _server + ":" + _port + "/"
				+ _domain);
		trace("DEB", "jndi", "ldap://" + _server + ":" + _port + "/" + _domain);
	}

	/**
	 * Copies every non-null attribute of one entry, keeps the first uid and cn values, and creates
	 * the entry under this instance's ou. Naming errors are logged and not thrown.
	 */
	public void add(Attributes attrs) {
		try {
			Attributes attributes = new BasicAttributes();
			attributes.put("objectClass", "top");
			attributes.put("objectClass", "person");
			attributes.put("objectClass", "organizationalPerson");
			attributes.put("objectClass", "inetOrgPerson");
			String uid = new String("");
			String cn = new String("");
			NamingEnumeration liste = attrs.getAll();
			while (liste.hasMore()) {
				Attribute attr = (Attribute) liste.next();
				if (attr != null) {
					attributes.put(attr);
					if (attr.getID().equals("uid")) {
						uid = attr.get().toString();
					}
					if (attr.getID().equals("cn")) {
						cn = attr.get().toString();
					}
				}
			}
			// If the input has no uid or cn, these stay empty strings.
			add(uid, cn, attributes);
		} catch (NamingException e) {
			trace("ERR", "", e.toString());
		}
	}

	public void add(String filter) throws NamingException {
		// The source instance reads the same ou=NAME under the source directory.
		Ldap source = new Ldap(SlbHost, SlbPort, SlbOrg, _type);
		add(source.search(filter));
	}

	private void add(String uid, String cn, Attributes attributes)
			throws NamingException {
		add(uid, cn, attributes, _type);
	}

	/**
	 * Creates uid=UID under this instance's ou with all attributes except modifyTimestamp and
	 * userClass. creates is incremented before the create call, so it also counts attempts that
	 * throw.
	 */
	private void add(String uid, String cn, Attributes attributes,
			String subdomain) throws NamingException {
		DirContext ctx = new InitialDirContext(_env);
		creates++;
		trace("INF", "Create", cn + " [" + creates + "]");
		NamingEnumeration liste = attributes.getAll();
		BasicAttributes attrs = new BasicAttributes();
		attrs.put("objectClass", "inetOrgPerson");
		while (liste.hasMore()) {
			Attribute attr = (Attribute) liste.next();
			if (!(attr.getID().equals("modifyTimestamp") || attr.getID()
					.equals("userClass"))) {
				attrs.put(attr);
			}
		}
		// The DN is relative to the provider URL's base DN, e.g. uid=jdoe,ou=staff.
		ctx.createSubcontext("uid=" + uid + "," + _subdomain, attrs);
		ctx.close();
	}

	/**
	 * Each element is one source entry as a Vector of Attribute, as search returns it. Errors are
	 * logged for each entry and the loop goes on to the next one.
	 */
	private void add(Vector instances) {
		for (int i = 0; i < instances.size(); i++) {
			try {
				Vector elements = (Vector) instances.elementAt(i);
				String uid = new String("");
				String cn = new String("");
				String timestamp = new String("");
				Attributes attributes = new BasicAttributes();
				attributes.put("objectClass", "top");
				attributes.put("objectClass", "person");
				attributes.put("objectClass", "organizationalPerson");
				attributes.put("objectClass", "inetOrgPerson");
				for (int e = 0; e < elements.size(); e++) {
					Attribute attr = (Attribute) elements.elementAt(e);
					if (attr.getID().equals("uid")) {
						uid = attr.get().toString();
					}
					if (attr.getID().equals("cn")) {
						cn = attr.get().toString();
					}
					if (attr.getID().equals("modifyTimestamp")) {
						timestamp = attr.get().toString();
					}
					// ??? namespace specific
					if (attr.getID().equals("manager")
							|| attr.getID().equals("secretary")) {
						String value = attr.get().toString();
						// replaceAll treats the source suffix as a regular expression and swaps it
						// for the target suffix, so the reference points into the target tree.
						value = value.replaceAll(SlbOrg, OssOrg);
						// Only the first value survives the rewrite; any other values are cleared.
						attr.clear();
						attr.add(value);
					}
					attributes.put(attr);
				}
				// The source timestamp must have at least 14 characters whenever a target match
				// carries modifyTimestamp; otherwise delete throws, and this entry is logged and
				// skipped.
				Record record = delete("(uid=" + uid + ")", timestamp);
				// Created when no target copy existed or every copy was destroyed as stale.
				if (record._tocreate) {
					add(uid, cn, attributes, record._subdomain);
				}
			} catch (NamingException e) {
				trace("ERR", "", e.toString());
			}
		}
	}

	/**
	 * Only edits the environment; the bind happens when the next context opens, so this must run
	 * before any operation that needs credentials.
	 */
	public void authenticate(String user, String pwd) {
		trace("DEB", "jndi", "java.naming.security.principal , cn=" + user
				+ "," + _domain);
		_env.put(Context.SECURITY_AUTHENTICATION, "simple");
		_env.put(Context.SECURITY_PRINCIPAL, "cn=" + user + "," + _domain);
		_env.put(Context.SECURITY_CREDENTIALS, pwd);
	}

	/**
	 * Binds as a user entry inside this instance's ou, uid=USER,ou=NAME,DOMAIN, rather than as a
	 * cn directly under the base DN.
	 */
	public void authenticateLambda(String user, String pwd) {
		trace("DEB", "jndi", "java.naming.security.principal , cn=" + user
				+ "," + _domain);
		_env.put(Context.SECURITY_AUTHENTICATION, "simple");
		_env.put(Context.SECURITY_PRINCIPAL, "uid=" + user + "," + _subdomain
				+ "," + _domain);
		_env.put(Context.SECURITY_CREDENTIALS, pwd);
	}

	/**
	 * Passes a fixed source timestamp, so a match is deleted when force is set, when it has no
	 * modifyTimestamp, or when its timestamp sorts before that fixed value.
	 */
	public void delete(String filter) throws NamingException {
		delete(filter, "20091231235959");
	}

	/**
	 * Returns whether the caller should create the entry: true unless some match is kept.
	 * Timestamps are compared as strings on their first 14 characters, which orders generalized
	 * time chronologically. A source that sorts after the target (diff > 0) marks the target as
	 * stale and destroys it; an equal or earlier source keeps it.
	 */
	private Record delete(String filter, String timestamp)
			throws NamingException {
		Record rec = new Record(true, _type);
		DirContext ctx = new InitialDirContext(_env);
		NamingEnumeration answer = ctx.search(_subdomain, filter, _ctls);
		while (answer.hasMore()) {
			SearchResult res = (SearchResult) answer.next();
			Attributes attrs = res.getAttributes();
			// Every match must carry uid and cn, and Fields asks for both.
			String uid = attrs.get("uid").get().toString();
			String cn = attrs.get("cn").get().toString();
			Attribute time = attrs.get("modifyTimestamp");
			if (time == null || force) {
				trace("INF", "Delete", cn);
				deletes++;
				ctx.destroySubcontext("uid=" + uid + "," + _subdomain);
			} else {
				String tsource = timestamp.substring(0, 14);
				String tcible = time.get().toString().substring(0, 14);
				int diff = tsource.compareTo(tcible);
				if (diff > 0) {
					trace("INF", "Delete", cn);
					deletes++;
					ctx.destroySubcontext("uid=" + uid + "," + _subdomain);
				} else {
					trace("INF", "Up to Date", cn);
					// All matches are still checked, and one kept entry is enough to skip
					// creation.
					rec._tocreate = false;
				}
			}
		}
		ctx.close();
		return rec;
	}

	/**
	 * Turns an entry into a Vector of its non-null attributes, which is the element form that
	 * add(Vector) and addMember read.
	 */
	private Vector getAttributes(Attributes attrs) throws NamingException {
		Vector elements = new Vector();
		NamingEnumeration liste = attrs.getAll();
		while (liste.hasMore()) {
			Attribute attr = (Attribute) liste.next();
			if (attr != null) {
				trace("DEB", "Attr", attr.getID() + " value : " + attr.toString());
				elements.add(attr);
			}
		}
		return elements;
	}

	/**
	 * Unlike search, returns the raw Attributes of each entry, sorted by sn through
	 * CnAttributeComparator. Naming errors are logged, and whatever was collected is still sorted
	 * and returned.
	 */
	public Vector getAttributes(String filter) {
		trace("INF", "Search", filter);
		Vector instances = new Vector();
		try {
			LdapContext ctx = new InitialLdapContext(_env, null);
			NamingEnumeration answer = ctx.search(_subdomain, filter, _ctls);
			while (answer.hasMore()) {
				SearchResult res = (SearchResult) answer.next();
				Attributes attrs = res.getAttributes();
				instances.add(attrs);
			}
			ctx.close();
		} catch (NamingException e) {
			trace("ERR", "", e.toString());
		}
		Collections.sort(instances, new CnAttributeComparator());
		return instances;
	}

	/**
	 * Generate LDIF for whole tree
	 */
	public void ldif(String filter) {
		// The filter argument is used as the output directory, and the file is named after the ou
		// without its ou= prefix, e.g. staff.ldif.
		try {
			File file = new File(filter + File.separator
					+ _subdomain.replaceAll("ou=", "") + ".ldif");
			FileOutputStream fs = new FileOutputStream(file);
			PrintWriter pw = new PrintWriter(fs);
			// Both changes stay on this instance, so later searches return all attributes over the
			// whole subtree.
			_ctls.setReturningAttributes(null);
			_ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			LdapContext ctx = new InitialLdapContext(_env, null);
			NamingEnumeration answer = ctx.search(_subdomain, "(objectclass=*)",
					_ctls);
			while (answer.hasMore()) {
				founds++;
				SearchResult res = (SearchResult) answer.next();
				String n = res.getName().trim();
				String adn;
				// An empty relative name is the ou entry itself; other names are joined to the ou
				// and base DN, e.g. uid=jdoe gives uid=jdoe, ou=staff, dc=a.
				if (n.length() == 0) {
					adn = _subdomain + ", " + _domain;
				} else {
					adn = n + ", " + _subdomain + ", " + _domain;
				}
				writeLDIF(pw, adn, (BasicAttributes) res.getAttributes());
				pw.println();
			}
			ctx.close();
			pw.close();
		} catch (IOException e) {
			trace("ERR", "", e.toString());
		} catch (NamingException e) {
			trace("ERR", "", e.toString());
		}
	}

	/**
	 * Removes from this ou every uid that also exists in the contractor ou, with force set so that
	 * timestamps are ignored; the contractor copy is left alone.
	 */
	public void migrate(String filter) throws NamingException {
		force = true;
		Ldap contractor = new Ldap(OssHost, OssPort, OssOrg, "contractor");
		// Column searches return sorted, distinct uid values.
		Vector local = search(filter, "uid");
		if (local.size() != 0) {
			Vector remote = contractor.search(filter, "uid");
			for (int i = 0; i < local.size(); i++) {
				String uid = (String) local.elementAt(i);
				if (remote.contains(uid)) {
					delete("(uid=" + uid + ")");
				}
			}
		}
	}

	/**
	 * Replaces all values of that attribute on uid=UID in this ou with the values of the given
	 * attribute.
	 */
	private void modify(String uid, Attribute attribute) throws NamingException {
		DirContext ctx = new InitialDirContext(_env);
		ModificationItem[] mods = new ModificationItem[1];
		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute);
		String dn = "uid=" + uid + "," + _subdomain;
		trace("INF", "Modify ", "uid=" + uid);
		ctx.modifyAttributes(dn, mods);
		ctx.close();
	}

	/**
	 * Looks up the group by cn within this ou. Only when exactly one entry matches, it appends dn
	 * to its member values and writes the whole list back with a replace; zero or several matches
	 * change nothing.
	 */
	public void addMember(String dn, String group) throws NamingException {
		DirContext ctx = new InitialDirContext(_env);
		ModificationItem[] mods = new ModificationItem[1];
		Vector v = search("(cn=" + group + ")");
		if (v.size() == 1) {
			Vector infos = (Vector) v.elementAt(0);
			Enumeration e = infos.elements();
			while (e.hasMoreElements()) {
				Attribute attribute = (Attribute) e.nextElement();
				if (attribute.getID().equals("member")) {
					// Adding a dn that is already present leaves member unchanged, because a
					// default BasicAttribute keeps distinct values.
					attribute.add(dn);
					mods[0] = new ModificationItem(
							DirContext.REPLACE_ATTRIBUTE, attribute);
					trace("INF", "Add in ", "cn=" + group);
					String dnGroup = "cn=" + group + "," + _subdomain;
					ctx.modifyAttributes(dnGroup, mods);
				}
			}
		}
		ctx.close();
	}

	/**
	 * Works like addMember but drops dn from the member values of the single matching group; a dn
	 * that is not present leaves the list unchanged.
	 */
	public void removeMember(String dn, String group) throws NamingException {
		DirContext ctx = new InitialDirContext(_env);
		ModificationItem[] mods = new ModificationItem[1];
		Vector v = search("(cn=" + group + ")");
		if (v.size() == 1) {
			Vector infos = (Vector) v.elementAt(0);
			Enumeration e = infos.elements();
			while (e.hasMoreElements()) {
				Attribute attribute = (Attribute) e.nextElement();
				if (attribute.getID().equals("member")) {
					attribute.remove(dn);
					mods[0] = new ModificationItem(
							DirContext.REPLACE_ATTRIBUTE, attribute);
					trace("INF", "Add in ", "cn=" + group);
					String dnGroup = "cn=" + group + "," + _subdomain;
					ctx.modifyAttributes(dnGroup, mods);
				}
			}
		}
		ctx.close();
	}

	/**
	 * Deletes from this ou every uid that the same ou in the source directory lacks, subject to
	 * delete's fixed-timestamp rule unless force is set.
	 */
	public void purge(String filter) throws NamingException {
		Ldap slb = new Ldap(SlbHost, SlbPort, SlbOrg, _type);
		Vector local = search(filter, "uid");
		// An empty local result skips the source search altogether.
		if (local.size() != 0) {
			Vector remote = slb.search(filter, "uid");
			for (int i = 0; i < local.size(); i++) {
				String uid = (String) local.elementAt(i);
				if (!remote.contains(uid)) {
					delete("(uid=" + uid + ")");
				}
			}
		}
	}

	public Vector search(String filter) throws NamingException {
		return search(filter, false);
	}

	/**
	 * Returns one Vector of Attribute per match and counts each match in founds. With synchronize
	 * set, each manager or secretary value becomes a cn wildcard, and the matching contractor
	 * entry gets its userClass set to that key.
	 */
	public Vector search(String filter, boolean synchronize)
			throws NamingException {
		trace("INF", "Search", filter);
		Vector instances = new Vector();
		LdapContext ctx = new InitialLdapContext(_env, null);
		NamingEnumeration answer = ctx.search(_subdomain, filter, _ctls);
		while (answer.hasMore()) {
			SearchResult res = (SearchResult) answer.next();
			Attributes attrs = res.getAttributes();
			Attribute cn = attrs.get("cn");
			founds++;
			trace("INF", "Found", cn.toString() + " [" + founds + "]");
			if (synchronize) {
				String[] synchros = { "manager", "secretary" };
				for (int i = 0; i < synchros.length; i++) {
					// ??? namespace specific
					String key = synchros[i];
					Attribute attr = attrs.get(key);
					if (attr != null) {
						String sec = attr.get().toString();
						// Removes cn=, removes everything from the first comma on, drops the last
						// 8 characters, and turns spaces into wildcards; e.g. cn=Ann Lee
						// ABCDEFGH,ou=x becomes Ann Lee , then Ann*Lee*, then Ann*Lee**.
						sec = sec.replaceAll("cn=", "").replaceAll(",.*$", "");
						sec = sec.substring(0, sec.length() - 8);
						sec = sec.replaceAll(" ", "*");
						sec = sec + "*";
						synchronize(key, "(&(cn=" + sec + "))");
					}
				}
			}
			instances.add(getAttributes(attrs));
		}
		ctx.close();
		return instances;
	}

	/**
	 * Collects the first value of column col from each match, skips entries without it, and
	 * returns the values sorted. For cn or commonName, the DN prefix and suffix are removed before
	 * the duplicate check.
	 */
	public Vector search(String filter, String col) throws NamingException {
		trace("INF", "Search", filter);
		Vector instances = new Vector();
		try {
			LdapContext ctx = new InitialLdapContext(_env, null);
			NamingEnumeration answer = ctx.search(_subdomain, filter, _ctls);
			while (answer.hasMore()) {
				SearchResult res = (SearchResult) answer.next();
				Attributes attrs = res.getAttributes();
				Attribute attr = attrs.get(col);
				if (attr != null) {
					String sec = attr.get().toString();
					if (col.equals("cn") || col.equals("commonName")) {
						sec = sec.replaceAll("cn=", "").replaceAll(",.*$", "");
					}
					if (!instances.contains(sec)) {
						trace("DBG", "Found", sec);
						founds++;
						instances.add(attr.get());
					}
				}
			}
			ctx.close();
		} catch (NamingException e) {
			trace("ERR", "", e.toString());
			// Logged and rethrown, unlike getAttributes, so callers such as purge stop instead of
			// acting on a partial list.
			throw e;
		}
		Collections.sort(instances);
		return instances;
	}

	public void show(String filter) {
		// A null list asks for all attributes, and it stays in effect for later searches on this
		// instance.
		_ctls.setReturningAttributes(null);
		trace("INF", "Show", filter);
		try {
			LdapContext ctx = new InitialLdapContext(_env, null);
			NamingEnumeration answer = ctx.search(_subdomain, filter, _ctls);
			while (answer.hasMore()) {
				founds++;
				SearchResult res = (SearchResult) answer.next();
				Attributes attrs = res.getAttributes();
				Attribute cn = attrs.get("cn");
				trace("INF", "Found", cn.toString() + "[" + founds + "]");
				NamingEnumeration liste = attrs.getAll();
				while (liste.hasMore()) {
					Attribute attr = (Attribute) liste.next();
					if (attr != null) {
						trace("INF", "Attr", attr.getID() + " value : "
								+ attr.toString());
					}
				}
			}
			ctx.close();
		} catch (NamingException e) {
			trace("ERR", "", e.toString());
		}
	}

	/** ??? namespace specific */
	public void synchronize(String filter) throws NamingException {
		// For each manager and secretary value under this ou, builds a cn wildcard the same way
		// search does and updates the matching contractor entry.
		String[] synchros = { "manager", "secretary" };
		for (int s = 0; s < synchros.length; s++) {
			String key = synchros[s];
			Vector instances = search(filter, key);
			for (int i = 0; i < instances.size(); i++) {
				String cn = (String) instances.elementAt(i);
				cn = cn.replaceAll("cn=", "").replaceAll(",.*$", "");
				cn = cn.substring(0, cn.length() - 8);
				cn = cn.replaceAll(" ", "*");
				cn = cn + "*";
				// ??? Last 8 char
				synchronize(key, "(cn=" + cn + ")");
			}
		}
	}

	/**
	 * The key ("manager" or "secretary") is written as the userClass value.
	 */
	private void synchronize(String key, String filter)
			throws NamingException {
		try {
			// A separate, authenticated contractor instance makes the update go to that ou,
			// whatever ou this instance has.
			Ldap ldap = new Ldap(OssHost, OssPort, OssOrg, "contractor");
			ldap.authenticate(OssUser, OssPwd);
			DirContext ctx = new InitialDirContext(ldap._env);
			NamingEnumeration answer = ctx.search(ldap._subdomain, filter,
					ldap._ctls);
			// Only the first match is touched; when nothing matches, an error is logged.
			if (answer.hasMore()) {
				boolean tomodify = true;
				SearchResult res = (SearchResult) answer.next();
				Attributes attrs = res.getAttributes();
				String uid = attrs.get("uid").get().toString();
				Attribute userClass = attrs.get("userClass");
				if (userClass == null) {
					userClass = new BasicAttribute("userClass", key);
				} else {
					String user = userClass.get().toString();
					// Only the first value is compared, so a multi-valued userClass whose first
					// value equals key is left unchanged.
					if (user.equals(key))
						tomodify = false;
					else {
						userClass.clear();
						userClass.add(0, key);
					}
				}
				// An entry without userClass gets the key as a new userClass.
				if (tomodify)
					ldap.modify(uid, userClass);
			} else {
				ldap.trace("ERR", "Synchronize", key + " " + filter
						+ " doesn't exist");
			}
			ctx.close();
		} catch (InvalidSearchFilterException e) {
			trace("ERR", filter, e.toString());
		} catch (NameAlreadyBoundException e) {
			trace("ERR", filter, e.toString());
		}
	}

	// Print a timestamped log line; errors go to stderr
	public void trace(String mlevel, String msg) {
		String date = new Date(Date.MEDIUM).toString();
		// Levels are matched exactly, so DEB, DBG and INF all print to stdout.
		if (!mlevel.equals("ERR")) {
			System.out.println(mlevel + " : " + date + " : "
					+ this.getClass().getName() + " : " + msg);
		} else {
			System.err.println(mlevel + " : " + date + " : "
					+ this.getClass().getName() + " : " + msg);
		}
	}

	/**
	 * Adds the server before the text and this instance's ou after it, e.g. server h, action
	 * Delete and text X give h : Delete : X , ou=staff.
	 */
	private void trace(String level, String action, String str) {
		trace(level, _server + " : " + action + " : " + str + " , "
				+ _subdomain);
	}

	/**
	 * LDIF format
	 * 
	 * @param w
	 *            The writer where the dump will be sent
	 * @param firstline
	 *            The first word of the line (like "dn:" or "replace:" etc..).
	 * @param p
	 *            The chars of what is to be written
	 * @return always true
	 */
	public boolean writeFormatted(PrintWriter w, String firstline, char[] p) {
		int size = 76;
		// The first line holds len value characters after the prefix; e.g. the prefix dn: (4
		// characters) gives len 73 and a 77-character first line.
		int len = size + 1 - firstline.length();
		w.print(firstline);
		if (p.length + firstline.length() <= size) {
			// Fits on the first line
			w.write(p);
			w.println();
			return true;
		}
		// Did not fit on the first line, so fill the first line as much as
		// possible
		w.write(p, 0, len);
		w.println();
		// Further lines can include the leading space and we don't have to be
		// so careful with the first word.
		for (int i = len; i < p.length; i += size) {
			w.print(" ");
			if (i + size > p.length) {
				w.write(p, i, p.length - i);
			} else {
				w.write(p, i, size);
			}
			w.println();
		}
		return true;
	}

	/**
	 * Write a set of attributes as LDIF to a writer. The output is formatted to
	 * fit on 80 columns. Binary values are BASE-64 encoded.
	 * 
	 * @param w
	 *            The PrintWriter to receive the output.
	 * @param dn
	 *            The distinguished name of the entry
	 * @param set
	 *            The attribute set to print
	 * @return false on errors or when the set is null
	 */
	private boolean writeLDIF(PrintWriter w, String dn, BasicAttributes set) {
		if (set == null) {
			return false;
		}

		try {
			// The dn comes first, then every value of every attribute on its own folded line.
			writeFormatted(w, "dn: ", dn.toCharArray());

			NamingEnumeration ae = set.getAll();
			while (ae.hasMoreElements()) {
				BasicAttribute attr = (BasicAttribute) ae.next();
				String attrName = attr.getID();
				Enumeration vals = attr.getAll();
				while (vals.hasMoreElements()) {
					Object tmp = vals.nextElement();
					// Byte-array values use the double-colon form with base64 text, as LDIF does
					// for binary data; other values are written through toString.
					if (tmp instanceof byte[]) {
						String firstline = attrName + ":: ";
						writeFormatted(w, firstline, Base64
								.encode((byte[]) tmp));
					} else {
						String firstline = attrName + ": ";
						writeFormatted(w, firstline, tmp.toString()
								.toCharArray());
					}
				}
			}
			return true;
		} catch (NamingException e) {
			// A naming error partway through returns false, possibly after some lines are already
			// written; ldif ignores the result.
			return false;
		}
	}
}
