/*
 * Shows a message through the shared WindowToast from any thread, posting the call to the main
 * looper when the caller runs elsewhere.
 */
package cn.norbelix.ui.widgets;

import android.os.Handler;
import android.os.Looper;

/**
 * 显示提示：交给WindowToast。可在任意线程调用，非主线程时转到主线程再显示。
 */
public class ToastUtil {

	public static void showMsg(final String msg) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			WindowToast.getInstance().showMsg(msg);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					WindowToast.getInstance().showMsg(msg);
				}
			});
		}
	}
}
