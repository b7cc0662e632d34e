// Stand-in for the cloopen "speedtong" VoIP SDK (com.speedtong.sdk): the device entry point.
package com.speedtong.sdk;

import android.content.Context;
import android.text.TextUtils;

/**
 * 本机的 VoIP 设备。initial → onInitialized，login → onConnect（之后本机账号可呼叫、可被呼叫），
 * logout → onLogout。回调都异步投递到主线程，如同设备上的 SDK。
 * 呼叫经过 VoipNetwork（对端由测试通过它扮演）。
 */
public class ECDevice {
	private static boolean initialized;
	private static Context context;
	/** 本机当前登录的 VoIP 账号，未登录为 null */
	private static String account;
	private static final ECVoipCallManager callManager = new ECVoipCallManager();

	public interface InitListener {
		void onInitialized();

		void onError(Exception e);
	}

	public interface OnECDeviceConnectListener {
		void onConnect();

		void onDisconnect(ECError error);
	}

	public interface OnLogoutListener {
		void onLogout();
	}

	public enum CallType {
		VOICE
	}

	/** 呼叫失败的原因，getStatus() 即 VoipCall.getReason() 的值 */
	public enum Reason {
		UNKNOWN(0), NOTRESPONSE(1), DECLINED(3), BUSY(6), OTHERVERSIONNOTSUPPORT(10), TIME_OUT(408),
		MAINACCOUNTINVALID(702), MAINACCOUNTPAYMENT(710), VERSIONNOTSUPPORT(170007);

		private final int status;

		Reason(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	public static synchronized void initial(Context ctx, final InitListener listener) {
		context = ctx.getApplicationContext();
		initialized = true;
		VoipNetwork.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitialized();
			}
		});
	}

	/** 关闭 SDK；本机账号随之下线 */
	public static synchronized void unInitial() {
		initialized = false;
		if (account != null) {
			VoipNetwork.offline(account);
			account = null;
		}
	}

	/** 以 params 的 sid 为 VoIP 账号上线，记下它的呼叫监听和来电 PendingIntent */
	public static synchronized void login(ECInitialize params) {
		final ECDevice.OnECDeviceConnectListener listener = params.getConnectListener();
		final String voip = params.getVoip();
		if (TextUtils.isEmpty(voip)) {
			VoipNetwork.post(new Runnable() {
				@Override
				public void run() {
					listener.onDisconnect(new ECError("-1", "no VoIP account"));
				}
			});
			return;
		}
		if (account != null) {
			VoipNetwork.offline(account);
		}
		account = voip;
		VoipNetwork.register(voip, params.getVoipListener(), params.getPendingIntent(), context);
		VoipNetwork.post(new Runnable() {
			@Override
			public void run() {
				listener.onConnect();
			}
		});
	}

	public static synchronized void logout(final OnLogoutListener listener) {
		if (account != null) {
			VoipNetwork.offline(account);
			account = null;
		}
		VoipNetwork.post(new Runnable() {
			@Override
			public void run() {
				listener.onLogout();
			}
		});
	}

	public static ECVoipCallManager getECVoipCallManager() {
		return callManager;
	}

	static synchronized String getAccount() {
		return account;
	}

	/** 供 VoipNetwork.reset() 使用：回到未初始化、未登录 */
	static synchronized void reset() {
		initialized = false;
		context = null;
		account = null;
	}
}
