/*
 * Null-tolerant string and equality checks: two nulls count as equal, and a string of only
 * whitespace counts as blank.
 */
package z9.util;

public final class NullSafe {

	private NullSafe() {
	}

	public static boolean isNullOrBlank(String s) {
		return s == null || s.isBlank();
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
