/*
 * True for null or zero length only; a string of spaces is not empty.
 */
package kd.drp.mdr.common;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
