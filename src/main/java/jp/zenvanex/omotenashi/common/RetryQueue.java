/*
 * Keeps RetryData records as a first-in, first-out queue in the "requests" table, shared through
 * one process-wide instance. enqueue inserts a row, dequeue reads the row with the lowest id and
 * deletes it, and count reports the number of rows. The static helper is created by the first
 * getInstance, and the static dump uses it directly, so getInstance must run before dump is
 * called.
 */
package jp.zenvanex.omotenashi.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.zenvanex.omotenashi.util.OmoteLog;

public class RetryQueue {
	private static RetryQueue singleton;

	private static RetryQueueOpenHelper helper;
	private static final String TABLE_NAME = "requests";

	public static final int MAX_RETRY_COUNT = 5;

	private RetryQueue(Context context) {
		if (helper == null)
			helper = new RetryQueueOpenHelper(context);
	}

	/**
	 * Only the first caller's Context is used to create the helper; contexts passed later are
	 * ignored.
	 */
	public static RetryQueue getInstance(Context context) {
		synchronized (RetryQueue.class) {
			if (singleton == null) {
				singleton = new RetryQueue(context);
			}
			return singleton;
		}
	}

	public boolean enqueue(RetryData data) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("url", data.url);
			values.put("event_date", data.event_date);
			values.put("body", data.body);
			values.put("count", data.count);
			SQLiteDatabase db = helper.getWritableDatabase();
			// insert returns the new row id or -1 on error, and autoincrement ids start at 1, so
			// ret > 0 means the row was stored; data.id is not written, because the table assigns
			// its own id.
			long ret = db.insert(TABLE_NAME, null, values);
			OmoteLog.d("omote_sdk", "エンキューされました。");
			// Logs the whole table after every insert.
			RetryQueue.dump();

			return (ret > 0);
		}
	}

	public RetryData dequeue() {

		synchronized (this) {
			SQLiteDatabase db = helper.getWritableDatabase();
			// The count and the fetch both run under the instance lock, so two dequeue calls on
			// this instance can't take the same row.
			if (count() > 0) {
				RetryData data = fetchOldest(db);
				if (data != null)
					delete(db, data.id);
				return data;
			}
		}
		return null;
	}

	public long count() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor rs = null;
		try {
			rs = db.rawQuery(String.format("select count(*) from %s", TABLE_NAME), null);
			// count(*) always yields exactly one row, so moving to the last row lands on it.
			rs.moveToLast(); // 1行しかないのでこれで行ける。
			return rs.getLong(0);
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	private boolean delete(SQLiteDatabase db, long id) {
		String where = "id = ?";
		String[] args = { String.valueOf(id) };
		return db.delete(TABLE_NAME, where, args) > 0;
	}

	public static void dump() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor rs = null;
		try {
			rs = db.query(TABLE_NAME, null, null, null, null, null, null);
			while (rs.moveToNext()) {
				long id = rs.getLong(rs.getColumnIndex("id"));
				String url = rs.getString(rs.getColumnIndex("url"));
				long event_date = rs.getLong(rs.getColumnIndex("event_date"));
				String body = rs.getString(rs.getColumnIndex("body"));
				int count = rs.getInt(rs.getColumnIndex("count"));
				OmoteLog.i("omote_sdk", String.format("id: %d, url: %s, event_date: %s, count: %d, body: %s", id, url, event_date, count, body));
			}
		} finally {
			if (rs != null)
				rs.close();
		}
	}

	// TODO field的に書き直した方がいい気がする
	private RetryData fetchOldest(SQLiteDatabase db) {
		Cursor rs = null;
		try {
			// Autoincrement ids grow with insertion order, so ascending id with limit "1" gives
			// the earliest queued row.
			rs = db.query(TABLE_NAME, null, null, null, null, null, "id asc", "1");
			if (rs.moveToFirst()) {
				long id = rs.getLong(rs.getColumnIndex("id"));
				String url = rs.getString(rs.getColumnIndex("url"));
				String event_date = rs.getString(rs.getColumnIndex("event_date"));
				String body = rs.getString(rs.getColumnIndex("body"));
				int count = rs.getInt(rs.getColumnIndex("count"));
				return new RetryData(id, url, event_date, body, count);
			}
		} finally {
			if (rs != null)
				rs.close();
		}
		return null;
	}

}
