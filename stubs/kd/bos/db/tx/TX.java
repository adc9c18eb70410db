// Stand-in for the business platform (kd.bos): transactions are plain here, nothing is rolled back.
package kd.bos.db.tx;

public class TX {
	/**
	 * Starts no transaction here, while the platform begins a new one.
	 */
	public static TXHandle requiresNew() {
		return new TXHandle();
	}
}
