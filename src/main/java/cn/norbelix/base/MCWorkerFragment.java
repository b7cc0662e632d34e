/*
 * Gives a Fragment two message queues. One is a main-thread Handler that exists as soon as the
 * fragment is constructed. The other is a background HandlerThread that starts on the first
 * background send. Subclasses override the two handle methods and post work by message code.
 * onDestroy drops pending messages on both queues and stops the background thread.
 */
package cn.norbelix.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.norbelix.ui.widgets.ToastUtil;

/**
 * 带后台线程的Fragment：UI消息在主线程的handleUiMessage中处理，
 * 后台消息在自己的HandlerThread上的handleBackgroundMessage中处理。
 * 两个Handler在Fragment创建时即可用（onCreateView之前）。
 */
public abstract class MCWorkerFragment extends Fragment {

	/**
	 * This Handler is bound to the main looper, so messages sent from the background thread are
	 * handled on the UI thread.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handleUiMessage(msg);
		}
	};

	private HandlerThread mBackgroundThread;
	private Handler mBackgroundHandler;

	private View mRootView;

	/**
	 * 设置onCreateView中创建的根View，之后findViewById在其中查找
	 */
	public void setRootView(View view) {
		mRootView = view;
	}

	/**
	 * 在根View中查找；未设置根View时在getView()中查找
	 */
	public View findViewById(int id) {
		// getView() is null until onCreateView returns, so setting the root view earlier lets
		// lookups work inside onCreateView itself.
		if (mRootView != null) {
			return mRootView.findViewById(id);
		}
		View view = getView();
		return view == null ? null : view.findViewById(id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mUiHandler.removeCallbacksAndMessages(null);
		// This uses the same lock as getBackgroundHandler, so the thread and handler fields are
		// read consistently. If no background message was ever sent, there is no thread to stop.
		synchronized (this) {
			if (mBackgroundThread != null) {
				mBackgroundHandler.removeCallbacksAndMessages(null);
				mBackgroundThread.quit();
			}
		}
	}

	/**
	 * Synchronized so that two threads sending their first background message start one
	 * HandlerThread, not two; getLooper waits until the new thread's looper is ready.
	 */
	private synchronized Handler getBackgroundHandler() {
		if (mBackgroundHandler == null) {
			mBackgroundThread = new HandlerThread(getClass().getSimpleName());
			mBackgroundThread.start();
			mBackgroundHandler = new Handler(mBackgroundThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					handleBackgroundMessage(msg);
				}
			};
		}
		return mBackgroundHandler;
	}

	/**
	 * 在主线程处理UI消息
	 */
	public void handleUiMessage(Message msg) {
	}

	/**
	 * 在后台线程处理消息
	 */
	public void handleBackgroundMessage(Message msg) {
	}

	/**
	 * 显示提示（ToastUtil）
	 */
	public void showToast(String msg) {
		ToastUtil.showMsg(msg);
	}

	public Message obtainUiMessage() {
		return mUiHandler.obtainMessage();
	}

	public void sendUiMessage(Message msg) {
		mUiHandler.sendMessage(msg);
	}

	public void sendEmptyUiMessage(int what) {
		mUiHandler.sendEmptyMessage(what);
	}

	public void sendEmptyBackgroundMessage(int what) {
		getBackgroundHandler().sendEmptyMessage(what);
	}

	public void sendEmptyBackgroundMessageDelayed(int what, long delayMillis) {
		getBackgroundHandler().sendEmptyMessageDelayed(what, delayMillis);
	}
}
