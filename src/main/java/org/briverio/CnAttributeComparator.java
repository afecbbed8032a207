/*
 * Sorts directory entries by the string form of their sn attribute, and is used to order the
 * results of a search.
 */
package org.briverio;

import java.util.Comparator;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

class CnAttributeComparator implements Comparator {
    public int compare(Object o1, Object o2) {
	if (!(o1 instanceof Attributes) ||
	 !(o2 instanceof Attributes))
	    return 0;

	Attributes a1 = (Attributes) o1;
	Attributes a2 = (Attributes) o2;

	Attribute l1 = a1.get("sn");
	Attribute l2 = a2.get("sn");
	// Non-entries, or entries that lack sn, compare as equal to anything, so the sort leaves them
	// where they fall.
	if (l1 == null || l2 == null)
	    return 0;

	String s1 = l1.toString();
	String s2 = l2.toString();
	return s1.compareTo(s2);
    }
}
