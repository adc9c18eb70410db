// Stand-in for the business platform (kd.bos): flat rows keyed by the names asked, one per row of
// the entry named, or one with the entry's id 0 when the record has no row.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		String[] names = Arrays.stream(fields.split(",")).map(String::trim).toArray(String[]::new);
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (DynamicObject record : MemoryStore.find(entity, filters)) {
			String entry = Arrays.stream(names).filter(name -> name.contains("."))
					.map(name -> name.substring(0, name.indexOf('.')))
					.filter(head -> record.get(head) == null || record.get(head) instanceof DynamicObjectCollection)
					.findFirst().orElse(null);
			List<DynamicObject> entryRows = entry == null ? Collections.emptyList() : record.getDynamicObjectCollection(entry);
			for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
				DynamicObject flat = new DynamicObject(entity);
				for (String name : names) {
					boolean inEntry = entry != null && name.startsWith(entry + ".");
					String rest = inEntry ? name.substring(entry.length() + 1) : name;
					List<Object> found = inEntry && entryRow == null ? Collections.emptyList()
							: QFilter.values(inEntry ? entryRow : record, rest);
					flat.set(name, found.isEmpty() ? ("id".equals(rest) ? (Object) 0L : null) : found.get(0));
				}
				rows.add(flat);
			}
		}
		return rows;
	}
}
