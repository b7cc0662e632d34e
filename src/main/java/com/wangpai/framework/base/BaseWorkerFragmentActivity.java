/*
 * Activity base class with a main-looper UI handler and a HandlerThread, named after the subclass,
 * for background messages. Messages are delivered to handleUiMessage or handleBackgroundMessage.
 * Broadcasts for the actions a subclass adds in setupActions arrive in handleBroadcast on the main
 * thread. The receiver and the background thread both start in onCreate and end in onDestroy.
 */
package com.wangpai.framework.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import cn.norbelix.ui.widgets.ToastUtil;

import java.util.ArrayList;

/**
 * 带后台线程的FragmentActivity：UI消息在主线程的handleUiMessage中处理，
 * 后台消息在本Activity自己的HandlerThread上的handleBackgroundMessage中处理。
 * 子类在setupActions中加入要接收的广播action，广播交给handleBroadcast；
 * 接收器从onCreate一直注册到onDestroy（Activity在后台时也能收到）。
 */
public abstract class BaseWorkerFragmentActivity extends FragmentActivity {

	/**
	 * Created with the instance, so UI messages can be sent even before onCreate.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			handleUiMessage(msg);
		}
	};

	private HandlerThread mBackgroundThread;
	private Handler mBackgroundHandler;
	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the background thread up front, so it exists before the first background send.
		getBackgroundHandler();

		ArrayList<String> actions = new ArrayList<String>();
		setupActions(actions);
		// With no actions listed, no receiver is registered; mReceiver stays null and onDestroy
		// skips unregistering.
		if (!actions.isEmpty()) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions) {
				filter.addAction(action);
			}
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					handleBroadcast(context, intent);
				}
			};
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		mUiHandler.removeCallbacksAndMessages(null);
		// Uses the same lock as the synchronized getBackgroundHandler, so this check sees the
		// fields that method set.
		synchronized (this) {
			if (mBackgroundThread != null) {
				mBackgroundHandler.removeCallbacksAndMessages(null);
				mBackgroundThread.quit();
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one thread; getLooper waits until
	 * that thread's looper is ready.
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
	 * 加入要监听的广播action
	 */
	public void setupActions(ArrayList<String> actions) {
	}

	/**
	 * 收到setupActions中注册的广播（主线程）
	 */
	public void handleBroadcast(Context context, Intent intent) {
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

	public void sendEmptyUiMessageDelayed(int what, long delayMillis) {
		mUiHandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	/**
	 * Each background send goes through getBackgroundHandler, which creates the thread if it does
	 * not exist yet.
	 */
	public void sendBackgroundMessage(Message msg) {
		getBackgroundHandler().sendMessage(msg);
	}

	public void sendEmptyBackgroundMessage(int what) {
		getBackgroundHandler().sendEmptyMessage(what);
	}

	public void sendEmptyBackgroundMessageDelayed(int what, long delayMillis) {
		getBackgroundHandler().sendEmptyMessageDelayed(what, delayMillis);
	}
}
