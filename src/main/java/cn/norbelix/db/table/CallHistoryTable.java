/*
 * Holds the name, column names and creation SQL of the call history table: an integer key, eight
 * TEXT columns for the caller and call, and a TEXT createAt.
 */
package cn.norbelix.db.table;

import com.wangpai.framework.db.AppBaseColumns;

public class CallHistoryTable implements AppBaseColumns {

	public static final String TABLE_NAME = "callhistory";
	/**
	 * Columns are named through the class because using the simple name of a field declared lower
	 * down is an illegal forward reference; every part is a constant, so the string is folded at
	 * compile time with the names filled in.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ " ("
			+ _ID
			+ " INTEGER PRIMARY KEY,"
			+ CallHistoryTable.CITY
			+ " TEXT,"
			+ CallHistoryTable.OWNEROPENID
			+ " TEXT,"
			+ CallHistoryTable.NAME
			+ " TEXT,"
			+ CallHistoryTable.HEADICON_URL
			+ " TEXT,"
			+ CallHistoryTable.SEX
			+ " TEXT,"
			+ CallHistoryTable.AGE
			+ " TEXT,"
			+ CallHistoryTable.TYPE
			+ " TEXT,"
			+ CallHistoryTable.OPENID
			+ " TEXT,"
			+ "createAt"
			+ " TEXT"
			+ ")" + ";";

	// ====================field========================
	public static final String CITY = "city";
	public static final String OWNEROPENID = "ownopenid";
	public static final String NAME = "name";
	public static final String HEADICON_URL = "headurl";
	public static final String SEX = "sex";
	public static final String AGE = "age";
	public static final String TYPE = "type";
	public static final String OPENID = "openid";
	// ====================end========================
	public static final String DEFAULT_SORT_ORDER = _ID;

}
