// Stand-in for the business platform (kd.bos): runs the one statement shape the code uses,
// UPDATE T_<ENTITY> SET F<FIELD> = ? WHERE FID = ?, on the stored records.
package kd.bos.db;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class DB {
	private static final Pattern UPDATE = Pattern.compile(
			"\\s*UPDATE\\s+T_(\\w+)\\s+SET\\s+F(\\w+)\\s*=\\s*\\?\\s+WHERE\\s+FID\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		Matcher m = UPDATE.matcher(sql);
		// Any SQL other than this UPDATE throws here, while the platform's DB runs the given
		// statement on its database.
		if (!m.matches()) {
			throw new UnsupportedOperationException(sql);
		}
		String entity = m.group(1).toLowerCase(Locale.ROOT);
		int[] counts = new int[paramsList.size()];
		for (int i = 0; i < counts.length; i++) {
			DynamicObject record = MemoryStore.get(entity, paramsList.get(i)[1]);
			if (record != null) {
				record.set(m.group(2).toLowerCase(Locale.ROOT), paramsList.get(i)[0]);
				MemoryStore.save(record);
				counts[i] = 1;
			}
		}
		return counts;
	}
}
