package cn.norbelix.utils;

/**
 * 全局常量和跨界面的标记
 */
public class Constants {

	/** QQ互联的AppId */
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

	/**
	 * The call price picked in CallChargeListActivity and not yet sent to the server; -1 means
	 * none is pending.
	 */
	public static int charge = -1;

	/** Set when a head icon was deleted, so the head icon grid reloads on return. */
	public static boolean REFRESH_HEAD_ICON = false;
}
