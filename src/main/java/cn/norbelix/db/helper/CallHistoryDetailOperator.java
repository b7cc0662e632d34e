/*
 * Reads and writes per-call detail rows, one row per call, holding the other party's openid, call
 * length, call type and time. This class adds rows only through the package-private insert, which
 * uses the caller's database handle and transaction. query and delete open the shared database
 * themselves and take caller-supplied SQL clauses.
 */
package cn.norbelix.db.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.norbelix.db.table.CallHistoryDetailTable;
import cn.norbelix.entity.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话详情表操作：time为通话秒数，createAt为通话时间，openid为对方（读出时放在User.ownOpenid里）
 */
public class CallHistoryDetailOperator {

	private static CallHistoryDetailOperator mInstance;

	private CallHistoryDetailOperator() {
	}

	public static synchronized CallHistoryDetailOperator getInstance() {
		if (mInstance == null) {
			mInstance = new CallHistoryDetailOperator();
		}
		return mInstance;
	}

	private SQLiteDatabase getDb() {
		// SQLiteOpenHelper keeps the database it opened, so repeated calls reuse one connection.
		return DatabaseHelper.getInstance().getWritableDatabase();
	}

	/**
	 * Written by CallHistoryOperator.insert, inside its transaction.
	 */
	void insert(SQLiteDatabase db, User other, String ownOpenid) {
		ContentValues values = new ContentValues();
		values.put(CallHistoryDetailTable.OWNOPENID, ownOpenid);
		values.put(CallHistoryDetailTable.OPENID, other.getOwnOpenid());
		values.put(CallHistoryDetailTable.TIME, other.getHoldingTime());
		values.put(CallHistoryDetailTable.TYPE, other.getCallType());
		// createAt is written by its literal name, and query reads the same literal, so a rename
		// must change both places.
		values.put("createAt", other.getLastLoginTime());
		db.insert(CallHistoryDetailTable.TABLE_NAME, null, values);
	}

	/**
	 * selection, selectionArgs and orderBy go straight to SQLiteDatabase.query, and a null
	 * selection returns every row. The ownopenid column is not copied into the result.
	 */
	public List<User> query(String selection, String[] selectionArgs,
			String orderBy) {
		ArrayList<User> list = new ArrayList<User>();
		Cursor cursor = getDb().query(CallHistoryDetailTable.TABLE_NAME, null,
				selection, selectionArgs, null, null, orderBy);
		try {
			// Each row becomes a new User with only the four detail fields set; every other User
			// field keeps its default.
			while (cursor.moveToNext()) {
				User user = new User();
				user.setOwnOpenid(cursor.getString(cursor.getColumnIndex(CallHistoryDetailTable.OPENID)));
				user.setHoldingTime(cursor.getInt(cursor.getColumnIndex(CallHistoryDetailTable.TIME)));
				user.setCallType(cursor.getInt(cursor.getColumnIndex(CallHistoryDetailTable.TYPE)));
				user.setLastLoginTime(cursor.getLong(cursor.getColumnIndex("createAt")));
				list.add(user);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public void delete(String whereClause, String[] whereArgs) {
		getDb().delete(CallHistoryDetailTable.TABLE_NAME, whereClause, whereArgs);
	}
}
