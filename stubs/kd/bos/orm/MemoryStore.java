// Stand-in for the business platform's database (kd.bos): per entity, id to a saved copy of the
// record. Saving gives a record and its entry rows new Long ids where they have none (0L).
package kd.bos.orm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
	private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
	private static final AtomicLong IDS = new AtomicLong(100000L);

	private MemoryStore() {
	}

	private static Map<Object, DynamicObject> table(String entity) {
		return TABLES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
	}

	public static void save(DynamicObject record) {
		giveIds(record);
		table(record.getDynamicObjectType().getName()).put(record.getPkValue(), record.copy());
	}

	private static void giveIds(DynamicObject record) {
		if (Long.valueOf(0L).equals(record.getPkValue())) {
			record.set("id", IDS.incrementAndGet());
		}
		for (String name : record.names()) {
			if (record.get(name) instanceof DynamicObjectCollection) {
				record.getDynamicObjectCollection(name).forEach(MemoryStore::giveIds);
			}
		}
	}

	/** Copies of the stored records that match every filter. */
	public static List<DynamicObject> find(String entity, QFilter[] filters) {
		return table(entity).values().stream().filter(record -> QFilter.matchAll(record, filters))
				.map(DynamicObject::copy).collect(Collectors.toList());
	}

	public static DynamicObject get(String entity, Object pk) {
		DynamicObject record = table(entity).get(pk);
		return record == null ? null : record.copy();
	}

	public static int delete(String entity, QFilter[] filters) {
		List<DynamicObject> found = find(entity, filters);
		found.forEach(record -> table(entity).remove(record.getPkValue()));
		return found.size();
	}

	/** Empties the store, as a fresh database. */
	public static void clear() {
		TABLES.clear();
	}
}
