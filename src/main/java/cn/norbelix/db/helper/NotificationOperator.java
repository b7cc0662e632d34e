package cn.norbelix.db.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.norbelix.db.table.NotificationTable;
import cn.norbelix.entity.SysMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统通知表操作。state是已读标记（0未读，1已读），status是显示标记（0显示）
 */
public class NotificationOperator {

	private static NotificationOperator mInstance;

	private NotificationOperator() {
	}

	public static synchronized NotificationOperator getInstance() {
		if (mInstance == null) {
			mInstance = new NotificationOperator();
		}
		return mInstance;
	}

	private SQLiteDatabase getDb() {
		return DatabaseHelper.getInstance().getWritableDatabase();
	}

	public void insert(SysMessage message) {
		ContentValues values = new ContentValues();
		values.put(NotificationTable.TITLE, message.getTitle());
		values.put(NotificationTable.CONTENT, message.getContent());
		values.put(NotificationTable.OWNEROPENID, message.getOwnOpenId());
		values.put(NotificationTable.STATE, "0");
		values.put(NotificationTable.STATUS, "0");
		values.put("createAt", message.getLastMofityTime());
		getDb().insert(NotificationTable.TABLE_NAME, null, values);
	}

	public List<SysMessage> query(String selection, String[] selectionArgs,
			String orderBy) {
		ArrayList<SysMessage> list = new ArrayList<SysMessage>();
		Cursor cursor = getDb().query(NotificationTable.TABLE_NAME, null,
				selection, selectionArgs, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				SysMessage message = new SysMessage();
				message.setId(cursor.getInt(cursor.getColumnIndex(NotificationTable._ID)));
				message.setTitle(cursor.getString(cursor.getColumnIndex(NotificationTable.TITLE)));
				message.setContent(cursor.getString(cursor.getColumnIndex(NotificationTable.CONTENT)));
				message.setOwnOpenId(cursor.getString(cursor.getColumnIndex(NotificationTable.OWNEROPENID)));
				message.setLastMofityTime(cursor.getString(cursor.getColumnIndex("createAt")));
				list.add(message);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 把该用户的通知都标为已读
	 */
	public void updateToRead(String ownOpenid) {
		ContentValues values = new ContentValues();
		values.put(NotificationTable.STATE, "1");
		getDb().update(NotificationTable.TABLE_NAME, values,
				NotificationTable.OWNEROPENID + "=?", new String[] { ownOpenid });
	}

	public void delete(String whereClause, String[] whereArgs) {
		getDb().delete(NotificationTable.TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * 该用户是否有未读通知
	 */
	public boolean haveUnRead(String ownOpenid) {
		Cursor cursor = getDb().rawQuery("SELECT COUNT(*) FROM "
				+ NotificationTable.TABLE_NAME + " WHERE "
				+ NotificationTable.OWNEROPENID + "=? AND "
				+ NotificationTable.STATE + "=? AND "
				+ NotificationTable.STATUS + "=?",
				new String[] { ownOpenid, "0", "0" });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}
}
