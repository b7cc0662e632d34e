/*
 * Holds the name, column names and creation SQL of the call history detail table, whose non-key
 * columns, createAt included, are all TEXT.
 */
package cn.norbelix.db.table;

import com.wangpai.framework.db.AppBaseColumns;

public class CallHistoryDetailTable implements AppBaseColumns {
	
	public static final String TABLE_NAME = "callhistorydetail";
	/**
	 * headurl is not among these columns; with IF NOT EXISTS, adding one here leaves an already
	 * created table unchanged.
	 */
	public static final String CREATE_TABLE_SQL = 
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ " ("
			+ _ID + " INTEGER PRIMARY KEY,"
			+ CallHistoryDetailTable.OWNOPENID +" TEXT,"
			+ CallHistoryDetailTable.TIME +" TEXT,"
			+ CallHistoryDetailTable.OPENID +" TEXT,"
			+ CallHistoryDetailTable.TYPE + " TEXT,"
			+ "createAt" + " TEXT"
			+");";
	
	// ==========================field=========================
	public static final String OWNOPENID = "ownopenid";
	public static final String TIME = "time";
	public static final String OPENID = "openid";
	public static final String TYPE = "type";
	public static final String HEADICON_URL = "headurl";
	// ==========================end===========================
	public static final String DEFAULT_SORT_ORDER = _ID;

}
