/*
 * Holds the name, column names and creation SQL of the leave message table: an integer key,
 * thirteen TEXT columns for a voice message and its sender, and a TEXT createAt.
 */
package cn.norbelix.db.table;

import com.wangpai.framework.db.AppBaseColumns;

public class LeaveMessageTable implements AppBaseColumns {

	public static final String TABLE_NAME = "leavemessage";

	/**
	 * Values that LeaveMessage keeps as int, such as age, sex, status and voiceLength, get TEXT
	 * columns here; SQLite's text affinity turns numbers written to them into text, so ordering
	 * them in SQL is textual and puts 10 before 9.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ " ("
			+ _ID
			+ " INTEGER PRIMARY KEY,"
			+ LeaveMessageTable.OWNEROPENID
			+ " TEXT,"
			+ LeaveMessageTable.VOICEID
			+ " TEXT,"
			+ LeaveMessageTable.VOICESENDID
			+ " TEXT,"
			+ LeaveMessageTable.VOICEACCEPTID
			+ " TEXT,"
			+ LeaveMessageTable.VOICESENDTIME
			+ " TEXT,"
			+ LeaveMessageTable.VOICEURL
			+ " TEXT,"
			+ LeaveMessageTable.OPENID
			+ " TEXT,"
			+ LeaveMessageTable.AGE
			+ " TEXT,"
			+ LeaveMessageTable.HEADICONURL
			+ " TEXT,"
			+ LeaveMessageTable.SEX
			+ " TEXT,"
			+ LeaveMessageTable.STATUS
			+ " TEXT,"
			+ LeaveMessageTable.NAME
			+ " TEXT,"
			+ LeaveMessageTable.VOICELENGTH
			+ " TEXT,"
			+ "createAt" + " TEXT" + ")" + ";";

	// ==================field===================
	public static final String OWNEROPENID = "owneropenid";
	/**
	 * These names are camelCase, unlike the other tables; SQLite matches column names regardless
	 * of case.
	 */
	public static final String VOICEID = "voiceId";
	public static final String VOICESENDID = "voiceSendId";
	public static final String VOICEACCEPTID = "voiceAcceptId";
	public static final String VOICESENDTIME = "voiceSendTime";
	public static final String VOICEURL = "voiceUrl";
	public static final String OPENID = "openId";
	public static final String AGE = "age";
	public static final String HEADICONURL = "headIconUrl";
	public static final String SEX = "sex";
	public static final String STATUS = "status";
	public static final String NAME = "name";
	public static final String VOICELENGTH = "voiceLength";
	// ==================end===================
	public static final String DEFAULT_SORT_ORDER = _ID;

}
