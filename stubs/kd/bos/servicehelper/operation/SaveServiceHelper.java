// Stand-in for the business platform (kd.bos): writes records to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {
	public static void save(DynamicObject... dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			MemoryStore.save(dataEntity);
		}
	}

	public static void update(DynamicObject... dataEntities) {
		save(dataEntities);
	}
}
