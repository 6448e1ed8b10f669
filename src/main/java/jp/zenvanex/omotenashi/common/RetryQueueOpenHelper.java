/*
 * Creates the schema for the retry queue's "requests" table. A null name makes SQLiteOpenHelper
 * open an in-memory database, so queued requests last only as long as the process.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RetryQueueOpenHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;

	public RetryQueueOpenHelper(Context context) {
		super(context, null, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names must match those RetryQueue reads and writes; id is assigned by
		// autoincrement, and count defaults to 0.
		db.execSQL("create table requests ( " +
				"id integer not null primary key autoincrement, " +
				"url text not null, " +
				"event_date text, " +
				"body text, " +
				"count integer not null default 0" +
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nop
	}

}
