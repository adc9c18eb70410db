// Stand-in for the business platform (kd.bos).
package kd.bos.config.client.util;

public class StringUtils {
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
