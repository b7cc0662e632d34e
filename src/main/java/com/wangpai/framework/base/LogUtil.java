/*
 * Thin wrapper over android.util.Log. String.valueOf logs a null message as the text "null", and
 * the one-argument e uses the fixed tag LogUtil.
 */
package com.wangpai.framework.base;

import android.util.Log;

/**
 * 日志输出，统一走android.util.Log。
 */
public class LogUtil {

	private static final String TAG = "LogUtil";

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
