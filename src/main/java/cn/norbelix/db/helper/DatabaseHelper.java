/*
 * Opens the app's single SQLite database at version 1 and creates its five tables when the file is
 * first made. The single instance is built from MCApplication's context, so the application's
 * onCreate must have run before first use.
 */
package cn.norbelix.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.norbelix.app.MCApplication;
import cn.norbelix.db.table.AddressTable;
import cn.norbelix.db.table.CallHistoryDetailTable;
import cn.norbelix.db.table.CallHistoryTable;
import cn.norbelix.db.table.LeaveMessageTable;
import cn.norbelix.db.table.NotificationTable;

/**
 * 本地数据库，建db/table下的各表
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "norbelix.db";
	private static final int DB_VERSION = 1;

	private static DatabaseHelper mInstance;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so that concurrent first callers share one helper and therefore one open
	 * database.
	 */
	public static synchronized DatabaseHelper getInstance() {
		if (mInstance == null) {
			mInstance = new DatabaseHelper(MCApplication.getContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs this in a transaction on the first open of a new file, so if one
		// statement fails, no tables are left behind.
		db.execSQL(NotificationTable.CREATE_TABLE_SQL);
		db.execSQL(LeaveMessageTable.CREATE_TABLE_SQL);
		db.execSQL(CallHistoryTable.CREATE_TABLE_SQL);
		db.execSQL(CallHistoryDetailTable.CREATE_TABLE_SQL);
		db.execSQL(AddressTable.CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists; the statements are IF NOT EXISTS.
		onCreate(db);
	}
}
