// Stand-in for the business platform (kd.bos): the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
	private final List<DynamicObject> rows;

	public DataSet(List<DynamicObject> rows) {
		this.rows = rows;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.stream().<Row>map(row -> row::get).iterator();
	}

	@Override
	public void close() {
	}
}
