// Stand-in for the business platform (kd.bos): a record's entity.
package kd.bos.dataentity.entity;

public class DynamicObjectType {
	private final String name;

	DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
