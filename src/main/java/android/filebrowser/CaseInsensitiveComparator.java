package android.filebrowser;

import java.util.Comparator;

// Compare two strings and ignore case
final class CaseInsensitiveComparator implements Comparator
{
	/**
	 * Compare case insensitive
	 * @param a
	 * @param b
	 * @return negative or positive integer, depending on the order
	 */
	public int compareNames(String a, String b)
	{
		// Both sides are lower-cased. Names equal except for case compare as 0, and the stable
		// sort keeps their listing order.
		return a.toLowerCase().compareTo(b.toLowerCase());
	}
	
	public int compare(Object a, Object b)
	{
		return compareNames((String) a, (String) b);
	}
}
