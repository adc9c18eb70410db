// Stand-in for the business platform (kd.bos): a transaction, plain here.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
	/**
	 * Does nothing here, so nothing is undone; the platform's handle marks its transaction to be
	 * rolled back.
	 */
	public void markRollback() {
	}

	@Override
	public void close() {
	}
}
