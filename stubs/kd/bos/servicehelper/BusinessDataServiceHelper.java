// Stand-in for the business platform (kd.bos): new records, and copies of stored ones.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(entity);
	}

	/**
	 * The stub ignores fields; the platform loads only those named.
	 */
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return MemoryStore.find(entity, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return MemoryStore.get(entity, pk);
	}
}
