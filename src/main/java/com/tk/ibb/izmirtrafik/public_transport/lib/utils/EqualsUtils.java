package com.tk.ibb.izmirtrafik.public_transport.lib.utils;

/**
 * equals and hashCode for values that may be null.
 */
public class EqualsUtils {

	/**
	 * @return true when both are null or a.equals(b)
	 */
	public static boolean equalsCheckNull(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * @return 0 for null, otherwise o.hashCode()
	 */
	public static int hashCodeCheckNull(Object o) {
		return o == null ? 0 : o.hashCode();
	}
}
