/*
 * Turns the system's close-system-dialogs broadcast into listener calls, choosing the call from
 * the broadcast's "reason" extra. The owner calls registerHomeKeyReceiver with a Context and later
 * unregisterHomeKeyReceiver on the same Context. In between, onReceive maps each of four known
 * reasons to one listener method.
 */
package cn.norbelix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener which system key closed the system dialogs (ACTION_CLOSE_SYSTEM_DIALOGS):
 * home, recent apps, screen lock, or the Samsung long press of home.
 */
public class HomeKeydownBroadCast extends BroadcastReceiver {

	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";
	private static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";

	/**
	 * May be null, in which case onReceive ignores every broadcast.
	 */
	private OnHomeKeydownListener listener;

	public HomeKeydownBroadCast(OnHomeKeydownListener listener) {
		this.listener = listener;
	}

	public void registerHomeKeyReceiver(Context context) {
		context.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	public void unregisterHomeKeyReceiver(Context context) {
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) || listener == null) {
			return;
		}
		// A missing extra gives null, and null or any unlisted reason matches no branch, so no
		// listener method runs.
		String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
		if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
			listener.onShortKeydown();
		} else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
			// The recent-apps reason is reported as a long keydown.
			listener.onLongKeydown();
		} else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
			listener.onLockKeydown();
		} else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
			listener.onSamsungLongKeydown();
		}
	}

	public interface OnHomeKeydownListener {
		/** 短按Home键 */
		void onShortKeydown();

		/** 长按Home键或最近任务键 */
		void onLongKeydown();

		/** 锁屏 */
		void onLockKeydown();

		/** 三星手机长按Home键 */
		void onSamsungLongKeydown();
	}
}
