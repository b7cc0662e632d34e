/*
 * Holds the name, column names and creation SQL of the notification table: an integer key plus
 * title, owner id, state, status, content and createAt, all TEXT.
 */
package cn.norbelix.db.table;

import com.wangpai.framework.db.AppBaseColumns;

public class NotificationTable implements AppBaseColumns {
	
	public static final String TABLE_NAME = "notification";
	
	/**
	 * IF NOT EXISTS makes this a no-op on an existing table, so a column added here reaches only
	 * new databases.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY," + NotificationTable.TITLE
			+ " TEXT," + NotificationTable.OWNEROPENID + " TEXT," + NotificationTable.STATE + " TEXT," + NotificationTable.STATUS
			+ " TEXT," + NotificationTable.CONTENT + " TEXT," + "createAt"
			+ " TEXT" + ")" + ";";
	
	// ===========field=================
	public static final String TITLE = "title";
	public static final String OWNEROPENID = "owneropenid";
	public static final String STATE = "state";
	public static final String STATUS = "status";
	public static final String CONTENT = "content";
	// ===========end=================
	public static final String DEFAULT_SORT_ORDER = _ID;

}
