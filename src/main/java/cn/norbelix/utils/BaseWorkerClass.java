/*
 * Gives an object that is not an Activity two message queues: a main-looper handler that passes
 * each message to handleUiMessage, and a handler on its own HandlerThread, named after the runtime
 * subclass, that passes each to handleBackgroundMessage. Subclasses override the two hooks and
 * post through the send methods. The thread runs from construction until onDestroy.
 */
package cn.norbelix.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * 不依附Activity的后台工作类：后台消息在自己的HandlerThread上的handleBackgroundMessage中处理，
 * UI消息在主线程的handleUiMessage中处理。onDestroy结束后台线程。
 */
public abstract class BaseWorkerClass {

	private final Handler mUiHandler;
	private final HandlerThread mBackgroundThread;
	private final Handler mBackgroundHandler;

	protected BaseWorkerClass() {
		mUiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleUiMessage(msg);
			}
		};
		// The thread is started before the handler below is built, because getLooper waits for a
		// running thread's looper.
		mBackgroundThread = new HandlerThread(getClass().getSimpleName());
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleBackgroundMessage(msg);
			}
		};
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

	public void onDestroy() {
		// Pending UI messages are dropped too, so no handleUiMessage call runs after onDestroy.
		mUiHandler.removeCallbacksAndMessages(null);
		mBackgroundHandler.removeCallbacksAndMessages(null);
		mBackgroundThread.quit();
	}

	public void sendEmptyUiMessage(int what) {
		mUiHandler.sendEmptyMessage(what);
	}

	public void sendBackgroundMessage(Message msg) {
		mBackgroundHandler.sendMessage(msg);
	}

	public void sendEmptyBackgroundMessage(int what) {
		mBackgroundHandler.sendEmptyMessage(what);
	}

	public void sendEmptyBackgroundMessageDelayed(int what, long delayMillis) {
		mBackgroundHandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public void removeBackgroundMessage(int what) {
		mBackgroundHandler.removeMessages(what);
	}
}
