/*
 * Replaces the stored recent orders of one service in a single transaction: the service's old rows
 * are deleted, then one row is inserted per order. If anything throws, the transaction is never
 * marked successful, so endTransaction rolls back and the previous rows stay. The exception is
 * printed and not rethrown.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.RecentOrder;
import com.evsanor.pressreader.android.core.DatabaseManager;

import java.util.List;

public final class RecentOrdersTable {

	/**
	 * Index on cid so orders can be looked up by newspaper.
	 */
	public static final String[] INDEX_STATEMENTS = { "CREATE INDEX " + "my_library_recent_orders_idx_by_cid" + " ON " + "my_library_recent_orders" + "(" + "cid" + ")" + ";" };

	/**
	 * A null orders list throws inside the try, so the delete is rolled back along with it.
	 */
	public static void replaceRecentOrders(final List<RecentOrder> orders, long serviceId) {
		final SQLiteDatabase db = DatabaseManager.getDatabase();
		try {
			db.beginTransaction();

			RecentOrdersTable.deleteByServiceId(db, serviceId);
			final InsertHelper iHelper = new InsertHelper(db, "my_library_recent_orders");
			try {
				int cServiceId = iHelper.getColumnIndex("service_id");
				int cCid = iHelper.getColumnIndex("CID");
				int cIssueDate = iHelper.getColumnIndex("issue_date");
				int cWidth = iHelper.getColumnIndex("width");
				int cHeight = iHelper.getColumnIndex("height");

				for (RecentOrder order : orders) {
					iHelper.prepareForInsert();
					iHelper.bind(cServiceId, order.serviceId);
					iHelper.bind(cCid, order.cid);
					// The issue date is stored as epoch milliseconds. A null date throws and rolls
					// back the whole batch.
					iHelper.bind(cIssueDate, order.issueDate.getTime());
					iHelper.bind(cWidth, order.width);
					iHelper.bind(cHeight, order.height);
					iHelper.execute();
				}
			} finally {
				iHelper.close();
			}

			// Reached only after the delete and every insert have run. Without this call
			// endTransaction would discard all of them.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The service id is passed as a bound argument. Errors are printed and swallowed here, so
	 * inside replaceRecentOrders a failed delete does not stop the inserts.
	 */
	public static void deleteByServiceId(SQLiteDatabase db, final long serviceId) {
		try {
			db.delete("my_library_recent_orders", "service_id=?", new String[] { String.valueOf(serviceId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
