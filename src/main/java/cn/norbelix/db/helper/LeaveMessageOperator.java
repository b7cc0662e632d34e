/*
 * Caches server voice messages for each owner, keyed by (voiceId, owner openid), and keeps a local
 * read flag for each. insert skips keys that already exist, so a message fetched again keeps the
 * flag set by updateToRead. haveUnRead counts rows whose status is missing or not "1". Numbers are
 * written as text and read back as ints with Cursor.getInt.
 */
package cn.norbelix.db.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.norbelix.db.table.LeaveMessageTable;
import cn.norbelix.entity.LeaveMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 留言表操作。status为1表示已读，其他为未读；数字列存为TEXT，读出时转回int
 */
public class LeaveMessageOperator {

	private static LeaveMessageOperator mInstance;

	private LeaveMessageOperator() {
	}

	public static synchronized LeaveMessageOperator getInstance() {
		if (mInstance == null) {
			mInstance = new LeaveMessageOperator();
		}
		return mInstance;
	}

	private SQLiteDatabase getDb() {
		return DatabaseHelper.getInstance().getWritableDatabase();
	}

	/**
	 * 存一条服务端的留言；该用户已有这条（voiceId）时不再存，保留本地的已读状态
	 */
	public void insert(LeaveMessage lm) {
		// updateToRead uses the same two-value key, so the duplicate check and the read mark
		// always address the same rows.
		String[] args = new String[] { String.valueOf(lm.getVoiceId()), lm.getOwnerOpenId() };
		// queryNumEntries runs a COUNT with these bound arguments. For example, a second insert
		// for voiceId 42 and the same owner finds 1 and returns, so a status of "1" set earlier is
		// kept.
		if (DatabaseUtils.queryNumEntries(getDb(), LeaveMessageTable.TABLE_NAME,
				LeaveMessageTable.VOICEID + "=? AND " + LeaveMessageTable.OWNEROPENID + "=?", args) > 0) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(LeaveMessageTable.OWNEROPENID, lm.getOwnerOpenId());
		// voiceId is written as text, the same form the key lookups bind.
		values.put(LeaveMessageTable.VOICEID, String.valueOf(lm.getVoiceId()));
		values.put(LeaveMessageTable.VOICESENDID, lm.getVoiceSendId());
		values.put(LeaveMessageTable.VOICEACCEPTID, lm.getVoiceAcceptId());
		values.put(LeaveMessageTable.VOICESENDTIME, lm.getVoiceSendTime());
		values.put(LeaveMessageTable.VOICEURL, lm.getVoiceUrl());
		values.put(LeaveMessageTable.OPENID, lm.getOpenId());
		values.put(LeaveMessageTable.AGE, String.valueOf(lm.getAge()));
		values.put(LeaveMessageTable.HEADICONURL, lm.getHeadIconUrl());
		values.put(LeaveMessageTable.SEX, String.valueOf(lm.getSex()));
		// The server's status is stored as given, so a message that arrives with status 1 starts
		// out read.
		values.put(LeaveMessageTable.STATUS, String.valueOf(lm.getStatus()));
		values.put(LeaveMessageTable.NAME, lm.getName());
		values.put(LeaveMessageTable.VOICELENGTH, String.valueOf(lm.getVoiceLength()));
		getDb().insert(LeaveMessageTable.TABLE_NAME, null, values);
	}

	public List<LeaveMessage> query(String selection, String[] selectionArgs,
			String orderBy) {
		ArrayList<LeaveMessage> list = new ArrayList<LeaveMessage>();
		Cursor cursor = getDb().query(LeaveMessageTable.TABLE_NAME, null,
				selection, selectionArgs, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				LeaveMessage lm = new LeaveMessage();
				lm.setOwnerOpenId(cursor.getString(cursor.getColumnIndex(LeaveMessageTable.OWNEROPENID)));
				// Cursor.getInt converts the stored text to an int, and text that is not a number
				// reads as 0.
				lm.setVoiceId(cursor.getInt(cursor.getColumnIndex(LeaveMessageTable.VOICEID)));
				lm.setVoiceSendId(cursor.getString(cursor.getColumnIndex(LeaveMessageTable.VOICESENDID)));
				lm.setVoiceAcceptId(cursor.getString(cursor.getColumnIndex(LeaveMessageTable.VOICEACCEPTID)));
				lm.setVoiceSendTime(cursor.getString(cursor.getColumnIndex(LeaveMessageTable.VOICESENDTIME)));
				lm.setVoiceUrl(cursor.getString(cursor.getColumnIndex(LeaveMessageTable.VOICEURL)));
				lm.setOpenId(cursor.getString(cursor.getColumnIndex(LeaveMessageTable.OPENID)));
				lm.setAge(cursor.getInt(cursor.getColumnIndex(LeaveMessageTable.AGE)));
				lm.setHeadIconUrl(cursor.getString(cursor.getColumnIndex(LeaveMessageTable.HEADICONURL)));
				lm.setSex(cursor.getInt(cursor.getColumnIndex(LeaveMessageTable.SEX)));
				lm.setStatus(cursor.getInt(cursor.getColumnIndex(LeaveMessageTable.STATUS)));
				lm.setName(cursor.getString(cursor.getColumnIndex(LeaveMessageTable.NAME)));
				lm.setVoiceLength(cursor.getInt(cursor.getColumnIndex(LeaveMessageTable.VOICELENGTH)));
				list.add(lm);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 把这条留言标为已读
	 */
	public void updateToRead(LeaveMessage lm) {
		ContentValues values = new ContentValues();
		// Written as the text "1" to match the "1" that haveUnRead binds.
		values.put(LeaveMessageTable.STATUS, "1");
		getDb().update(LeaveMessageTable.TABLE_NAME, values,
				LeaveMessageTable.VOICEID + "=? AND " + LeaveMessageTable.OWNEROPENID + "=?",
				new String[] { String.valueOf(lm.getVoiceId()), lm.getOwnerOpenId() });
	}

	/**
	 * Rows are really removed, so a deleted message is stored again if the server sends it later.
	 */
	public void delete(String whereClause, String[] whereArgs) {
		getDb().delete(LeaveMessageTable.TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * 该用户是否有未读留言
	 */
	public boolean haveUnRead(String ownOpenid) {
		// NULL needs its own test because NULL <> '1' is NULL in SQL, not true; without it, rows
		// with no status would not count as unread.
		return DatabaseUtils.queryNumEntries(getDb(), LeaveMessageTable.TABLE_NAME,
				LeaveMessageTable.OWNEROPENID + "=? AND ("
				+ LeaveMessageTable.STATUS + " IS NULL OR "
				+ LeaveMessageTable.STATUS + "<>?)",
				new String[] { ownOpenid, "1" }) > 0;
	}
}
