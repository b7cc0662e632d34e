/*
 * Stores one summary row for each (own openid, other openid) pair, holding the latest call and the
 * other party's profile. Every call also adds a detail row through CallHistoryDetailOperator, and
 * both writes happen in one transaction. query and delete work on the summary table only, with
 * caller-supplied SQL, and query maps rows back to User objects.
 */
package cn.norbelix.db.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.norbelix.db.table.CallHistoryTable;
import cn.norbelix.entity.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话记录表操作：每个联系人一行（最近一次通话），每次通话另记一行通话详情。
 * 列ownopenid是自己的openid，列openid是对方的，读出时放在User.ownOpenid里
 */
public class CallHistoryOperator {

	private static CallHistoryOperator mInstance;

	private CallHistoryOperator() {
	}

	public static synchronized CallHistoryOperator getInstance() {
		if (mInstance == null) {
			mInstance = new CallHistoryOperator();
		}
		return mInstance;
	}

	private SQLiteDatabase getDb() {
		return DatabaseHelper.getInstance().getWritableDatabase();
	}

	/**
	 * 保存一次通话：替换该联系人的记录，并加一条通话详情
	 * 
	 * @param other
	 *            对方，带lastLoginTime（通话时间）、callType、holdingTime
	 * @param ownOpenid
	 *            自己的openid
	 */
	public void insert(User other, String ownOpenid) {
		SQLiteDatabase db = getDb();
		// The delete, the summary insert and the detail insert commit together. If any of them
		// throws before setTransactionSuccessful, endTransaction rolls all of them back.
		db.beginTransaction();
		try {
			// A caller that could not be looked up has no openid and no earlier row to replace.
			if (other.getOwnOpenid() != null) {
				// Delete followed by insert works as a replace. Two calls with the same person
				// leave one summary row holding the second call's values, plus two detail rows.
				db.delete(CallHistoryTable.TABLE_NAME, CallHistoryTable.OWNEROPENID + "=? AND "
						+ CallHistoryTable.OPENID + "=?", new String[] { ownOpenid, other.getOwnOpenid() });
			}
			ContentValues values = new ContentValues();
			values.put(CallHistoryTable.OWNEROPENID, ownOpenid);
			// A null openid is stored as NULL and skips the delete above, so each such call adds
			// its own summary row.
			values.put(CallHistoryTable.OPENID, other.getOwnOpenid());
			values.put(CallHistoryTable.NAME, other.getUserName());
			values.put(CallHistoryTable.CITY, other.getCity());
			values.put(CallHistoryTable.AGE, other.getAge());
			values.put(CallHistoryTable.SEX, other.getGender());
			values.put(CallHistoryTable.HEADICON_URL, other.getDefaultHeaderPhotoUrl());
			values.put(CallHistoryTable.TYPE, other.getCallType());
			values.put("createAt", other.getLastLoginTime());
			db.insert(CallHistoryTable.TABLE_NAME, null, values);
			// Passing the same db handle puts the detail row in this transaction.
			CallHistoryDetailOperator.getInstance().insert(db, other, ownOpenid);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A null selection returns every summary row; the owner column is not copied back, and the
	 * other party's openid goes into User.ownOpenid.
	 */
	public List<User> query(String selection, String[] selectionArgs,
			String orderBy) {
		ArrayList<User> list = new ArrayList<User>();
		Cursor cursor = getDb().query(CallHistoryTable.TABLE_NAME, null,
				selection, selectionArgs, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				User user = new User();
				user.setOwnOpenid(cursor.getString(cursor.getColumnIndex(CallHistoryTable.OPENID)));
				user.setUserName(cursor.getString(cursor.getColumnIndex(CallHistoryTable.NAME)));
				user.setCity(cursor.getString(cursor.getColumnIndex(CallHistoryTable.CITY)));
				user.setAge(cursor.getInt(cursor.getColumnIndex(CallHistoryTable.AGE)));
				user.setGender(cursor.getInt(cursor.getColumnIndex(CallHistoryTable.SEX)));
				user.setDefaultHeaderPhotoUrl(cursor.getString(cursor.getColumnIndex(CallHistoryTable.HEADICON_URL)));
				user.setCallType(cursor.getInt(cursor.getColumnIndex(CallHistoryTable.TYPE)));
				user.setLastLoginTime(cursor.getLong(cursor.getColumnIndex("createAt")));
				list.add(user);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Removes only summary rows; detail rows for the same person stay in their table.
	 */
	public void delete(String whereClause, String[] whereArgs) {
		getDb().delete(CallHistoryTable.TABLE_NAME, whereClause, whereArgs);
	}
}
