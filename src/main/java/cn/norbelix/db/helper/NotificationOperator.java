/*
 * Stores system notifications for each owner, with two text flags, and clearing only hides rows.
 * Because hidden rows stay, insert's duplicate check on owner, title, content and time still finds
 * them, and a cleared notice fetched again is not stored a second time. haveUnRead counts only
 * rows that are both unread and shown.
 */
package cn.norbelix.db.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

	/**
	 * 存一条通知；该用户已有同样（标题、内容、时间）的通知时不再存，清空过的也不再出现
	 */
	public void insert(SysMessage message) {
		// For example, two fetches of a notice with the same owner, title, content and time store
		// one row, while a changed time stores a second row.
		if (DatabaseUtils.queryNumEntries(getDb(), NotificationTable.TABLE_NAME,
				NotificationTable.OWNEROPENID + "=? AND "
				+ NotificationTable.TITLE + "=? AND "
				+ NotificationTable.CONTENT + "=? AND createAt=?",
				new String[] { message.getOwnOpenId(), message.getTitle(),
						message.getContent(), message.getLastMofityTime() }) > 0) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(NotificationTable.TITLE, message.getTitle());
		values.put(NotificationTable.CONTENT, message.getContent());
		values.put(NotificationTable.OWNEROPENID, message.getOwnOpenId());
		// New rows always start unread and shown, whatever the server sent.
		values.put(NotificationTable.STATE, "0");
		values.put(NotificationTable.STATUS, "0");
		values.put("createAt", message.getLastMofityTime());
		getDb().insert(NotificationTable.TABLE_NAME, null, values);
	}

	/**
	 * query does not filter on status, so the selection must include the status condition to leave
	 * out cleared rows.
	 */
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
				// createAt comes back as the same text that insert's duplicate check compares.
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
		// Marks every row of the owner as read, hidden rows included.
		getDb().update(NotificationTable.TABLE_NAME, values,
				NotificationTable.OWNEROPENID + "=?", new String[] { ownOpenid });
	}

	/**
	 * 清空：行留在表里、status标为1不再显示，这样服务端的同一条通知不会再存进来
	 */
	public void delete(String whereClause, String[] whereArgs) {
		// whereClause and whereArgs choose which rows to hide, as they would for a SQL delete; a
		// null clause hides every row of every owner.
		ContentValues values = new ContentValues();
		values.put(NotificationTable.STATUS, "1");
		getDb().update(NotificationTable.TABLE_NAME, values, whereClause, whereArgs);
	}

	/**
	 * 该用户是否有未读通知
	 */
	public boolean haveUnRead(String ownOpenid) {
		// For example, a row with state 0 and status 1, cleared while still unread, is not
		// counted.
		return DatabaseUtils.queryNumEntries(getDb(), NotificationTable.TABLE_NAME,
				NotificationTable.OWNEROPENID + "=? AND "
				+ NotificationTable.STATE + "=? AND "
				+ NotificationTable.STATUS + "=?",
				new String[] { ownOpenid, "0", "0" }) > 0;
	}
}
