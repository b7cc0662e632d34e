/*
 * Gives every request package the same Accept-Language header and a timeout table that depends on
 * the current network type. Subclasses still supply the URL, request type and parameters.
 * McHttpClient reads both tables each time it opens a connection.
 */
package cn.norbelix.http;

import cn.norbelix.app.MCApplication;

import com.wangpai.framework.utils.NetWorkUtil;

import java.util.Hashtable;

/**
 * RequestPackage的公共部分：请求头与超时设置。URL、请求类型和参数由子类给出。
 */
public abstract class AbstractRequestPackage implements RequestPackage {

	/** 连接超时（毫秒，Integer） */
	public static final String SETTING_CONN_TIMEOUT = "conn-timeout";
	/** 读取超时（毫秒，Integer） */
	public static final String SETTING_SOCKET_TIMEOUT = "socket-timeout";

	@Override
	public Hashtable<String, String> getRequestHeaders() {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
		return headers;
	}

	/**
	 * wifi下10秒，其他网络16秒
	 */
	@Override
	public Hashtable<String, Object> getSettings() {
		Hashtable<String, Object> setting = new Hashtable<String, Object>();
		// Only the exact string "wifi" picks the shorter timeouts; any other type, including null,
		// takes the 16-second branch.
		String networkType = NetWorkUtil.getNetworkType(MCApplication.getContext());
		if ("wifi".equals(networkType)) {
			// Stored as Integer values in milliseconds, the only type McHttpClient accepts for
			// these keys; 10000 ms on wifi, and otherwise 16000 ms, the same as its default.
			setting.put(SETTING_CONN_TIMEOUT, 1000 * 10);
			setting.put(SETTING_SOCKET_TIMEOUT, 1000 * 10);
		} else {
			setting.put(SETTING_CONN_TIMEOUT, 1000 * 16);
			setting.put(SETTING_SOCKET_TIMEOUT, 1000 * 16);
		}
		return setting;
	}
}
