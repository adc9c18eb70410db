// Stand-in for the business platform (kd.bos): removes stored records; a null filter removes all.
package kd.bos.servicehelper.operation;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(String entity, QFilter[] filters) {
		return MemoryStore.delete(entity, filters);
	}
}
