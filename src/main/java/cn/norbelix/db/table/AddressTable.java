/*
 * Holds the name, column names and creation SQL of the address table: an integer key, city and
 * province as TEXT, and createAt and modifiedAt as INTEGER.
 */
package cn.norbelix.db.table;

import com.wangpai.framework.db.AppBaseColumns;

public class AddressTable implements AppBaseColumns {

	public static final String TABLE_NAME = "address";
	/**
	 * IF NOT EXISTS makes this a no-op when the table is already present.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ " ("
			+ _ID
			+ " INTEGER PRIMARY KEY,"
			+ AddressTable.CITY
			+ " TEXT,"
			+ AddressTable.PROVINCE
			+ " TEXT,"
			+ "createAt"
			+ " INTEGER,"
			+ "modifiedAt"
			+ " INTEGER"
			+ ")" + ";";

	// ===================field====================
	public static final String CITY = "city";
	public static final String PROVINCE = "province";
	// ===================end====================
	public static final String DEFAULT_SORT_ORDER = _ID;

}
