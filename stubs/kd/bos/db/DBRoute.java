// Stand-in for the business platform (kd.bos): names a database; there is one here.
package kd.bos.db;

public class DBRoute {
	/**
	 * The route key is ignored here; the platform uses it to choose the database.
	 */
	public DBRoute(String routeKey) {
	}
}
