// Stand-in for the Getui push SDK (com.igexin.sdk). The app only starts the push service; it reads no
// client id from the SDK, so the stand-in has nothing to report.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static final PushManager instance = new PushManager();

	private PushManager() {
	}

	public static PushManager getInstance() {
		return instance;
	}

	/** 启动推送服务 */
	public void initialize(Context context) {
	}
}
