// Stand-in for the business platform (kd.bos), which can't be had here: a record held in memory.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Object parent;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(String entityName) {
		this(entityName, null);
	}

	DynamicObject(String entityName, Object parent) {
		this.type = new DynamicObjectType(entityName);
		this.parent = parent;
		values.put("id", 0L);
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	/**
	 * Any name reads back here, and gives null when it was never set; the platform's record only
	 * knows the properties its entity type declares and throws for an unknown name.
	 */
	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		String value = getString(name);
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		return value == null || "".equals(value) ? BigDecimal.ZERO
				: value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public int getInt(String name) {
		return getBigDecimal(name).intValue();
	}

	public long getLong(String name) {
		return getBigDecimal(name).longValue();
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.computeIfAbsent(name, key -> new DynamicObjectCollection(key, this));
	}

	/** A copy that owns copies of its entries; referenced records stay shared. */
	public DynamicObject copy() {
		return copy(parent);
	}

	DynamicObject copy(Object newParent) {
		DynamicObject copy = new DynamicObject(type.getName(), newParent);
		values.forEach((name, value) -> copy.values.put(name,
				value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).copy(copy) : value));
		return copy;
	}

	/** The names held, entries among them. */
	public Iterable<String> names() {
		return values.keySet();
	}
}
