// Stand-in for the business platform (kd.bos): queries over the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
		return new DataSet(QueryServiceHelper.query(entity, fields, filters));
	}
}
