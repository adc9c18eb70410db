/*
 * Test helpers that build records from name-value pairs, store them, run operations, and read back
 * what the store holds. Subclasses build records with rec, row and set, store base data with
 * saved, and check outcomes through stored and messages.
 */
package kd.drp.dpm;

import java.util.Calendar;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records entered as a user would, and operations run through the platform stand-in. */
public abstract class DpmTestBase {

	/** JUnit makes one instance per test: each starts with an empty store, before any field is set. */
	protected DpmTestBase() {
		MemoryStore.clear();
	}

	protected static DynamicObject rec(String entity, Object... values) {
		// Values alternate name and value, so rec("unit", "name", "瓶") sets one field; an odd
		// count throws ArrayIndexOutOfBoundsException at the last name.
		return set(new DynamicObject(entity), values);
	}

	/** A record already stored, as base data a user picks. */
	protected static DynamicObject saved(String entity, Object... values) {
		DynamicObject record = rec(entity, values);
		SaveServiceHelper.save(record);
		return record;
	}

	protected static DynamicObject row(DynamicObject parent, String entry, Object... values) {
		// Adds a new row to the named entry collection and fills it, returning the row so tests
		// can change it later.
		return set(parent.getDynamicObjectCollection(entry).addNew(), values);
	}

	protected static DynamicObject set(DynamicObject record, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			record.set((String) values[i], values[i + 1]);
		}
		return record;
	}

	protected static OperationResult run(String opKey, String entity, DynamicObject... data) {
		// Each run gets a fresh option with no variables, so it never counts as started from a
		// list page.
		return OperationServiceHelper.executeOperate(opKey, entity, data, OperateOption.create());
	}

	protected static DynamicObject stored(DynamicObject record) {
		// Looks up by entity name and primary key, so it shows what the operations left; a null
		// means the record was never stored or was deleted.
		return MemoryStore.get(record.getDynamicObjectType().getName(), record.getPkValue());
	}

	/** Every message the operation gave back. */
	protected static String messages(OperationResult result) {
		// The result's own message comes first with no separator, then every error message joined
		// by "|".
		return result.getMessage() + result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage)
				.collect(Collectors.joining("|"));
	}

	/** Today plus some days, at the hour given. */
	protected static Date day(int days, int hour) {
		Calendar c = Calendar.getInstance();
		// day(1, 8) is tomorrow at 08:00:00 and day(-1, 0) is yesterday at midnight.
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTime();
	}
}
