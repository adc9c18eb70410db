/*
 * Reads reference ids from records whose field holds either a referenced record or a bare id.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

	/**
	 * The id of the reference under key; a raw id stored there is that id. Null when obj or the
	 * reference is empty.
	 */
	public static Object getPkId(DynamicObject obj, String key) {
		if (obj == null) {
			return null;
		}
		Object value = obj.get(key);
		// A unit record with primary key 5 gives 5; a stored 5L gives 5L.
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}
}
