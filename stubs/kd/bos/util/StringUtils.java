// Stand-in for the business platform (kd.bos).
package kd.bos.util;

public class StringUtils {
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
