// Stand-in for the business platform (kd.bos): the rows of an entry, owned by their record.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final String entryName;
	private final DynamicObject owner;

	DynamicObjectCollection(String entryName, DynamicObject owner) {
		this.entryName = entryName;
		this.owner = owner;
	}

	/** Standalone list of flat rows, as a query returns them. */
	public DynamicObjectCollection() {
		this(null, null);
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(entryName, owner);
		row.set("seq", size() + 1);
		add(row);
		return row;
	}

	DynamicObjectCollection copy(DynamicObject newOwner) {
		DynamicObjectCollection copy = new DynamicObjectCollection(entryName, newOwner);
		forEach(row -> copy.add(row.copy(newOwner)));
		return copy;
	}
}
