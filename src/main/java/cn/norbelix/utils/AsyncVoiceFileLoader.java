/*
 * Downloads voice files for LeaveMessage entries on a pool of 2 to 3 threads, using the message's
 * voice file hash as the key. downloadScript checks paths and storage, calls beforeDownload,
 * records the listener under the hash and queues a task. The task streams the file into savePath
 * plus .tmp, renames it on success, removes the hash and posts finishDownload or onError through
 * mHandler. isLoading reads the same map, so a hash counts as loading from the moment it is queued
 * until its task ends.
 */
package cn.norbelix.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.norbelix.entity.LeaveMessage;
import cn.norbelix.http.AbstractRequestPackage;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.ui.widgets.ToastUtil;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.utils.FileUtil;
import com.wangpai.framework.utils.SDCardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;

public class AsyncVoiceFileLoader {
	/**
	 * The singleton is built eagerly, so its Handler binds to the Looper of the thread that first
	 * uses this class, and that thread must have one.
	 */
	private static AsyncVoiceFileLoader mLoader = new AsyncVoiceFileLoader();
	/** Changed on the UI thread and by the pool's workers, so every access is synchronized. */
	private Map<String, OnVoiceFileLoadListener> mLoadingTasks = Collections
			.synchronizedMap(new LinkedHashMap<String, OnVoiceFileLoadListener>());
	/**
	 * When all workers are busy and the 10-slot queue is full, the oldest queued download is
	 * dropped and its hash forgotten without any onError. The new task is then queued, or
	 * forgotten too if the offer fails.
	 */
	private RejectedExecutionHandler mRejectedExecutionHandler = new RejectedExecutionHandler() {
		@SuppressWarnings("unchecked")
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			if (!executor.isShutdown()) {

				BlockingQueue<Runnable> queue = executor.getQueue();
				Runnable cancleRunnable = queue.poll();
				if (cancleRunnable instanceof ThreadPoolTask) {
					String oldHash = ((ThreadPoolTask) cancleRunnable).sInfo
							.getVoiceFileHash();
					mLoadingTasks.remove(oldHash);

					if (!queue.offer(r)) {
						String newHash = ((ThreadPoolTask) r).sInfo
								.getVoiceFileHash();
						mLoadingTasks.remove(newHash);
					}
				}
			}
		}
	};
	private Handler mHandler = new Handler();

	private ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(2,
			3, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10),
			mRejectedExecutionHandler);

	public static AsyncVoiceFileLoader getInstance() {
		return mLoader;
	}

	private AsyncVoiceFileLoader() {

	}

	/**
	 * If the hash is already loading, the call does nothing, so a second caller's listener gets
	 * neither beforeDownload nor any later event. beforeDownload runs on the caller's thread
	 * before the task is queued.
	 */
	public void downloadScript(Context context, LeaveMessage info,
			OnVoiceFileLoadListener callBack) {
		String savePath = info.getSavePath();
		String loadurl = info.getVoiceFileDownloadUrl();
		if (TextUtils.isEmpty(savePath) || TextUtils.isEmpty(loadurl)) {
			Toast.makeText(context, "下载路径出错", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!SDCardUtil.hasSDCard()) {
			Toast.makeText(context, "SD卡未挂载", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!SDCardUtil.hasEnoughSpace(1048576)) {
			Toast.makeText(context, "SD卡空间已满，无法加载更多内容", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (!mLoadingTasks.containsKey(info.getVoiceFileHash())) {
			if (callBack != null) {
				callBack.beforeDownload(info);
			}
			addToDownloadPool(info, loadurl, savePath, callBack);
		}

	}

	/**
	 * Returns true from queueing until the task removes the hash, including while the task waits
	 * in the queue.
	 */
	public boolean isLoading(String scriptFileHash) {
		if (mLoadingTasks != null) {
			return mLoadingTasks.containsKey(scriptFileHash);
		}
		return false;
	}

	/**
	 * The listener is stored before execute because run reads it back from the map when it starts.
	 */
	private void addToDownloadPool(LeaveMessage info, String loadurl,
			String savePath, OnVoiceFileLoadListener callback) {
		mLoadingTasks.put(info.getVoiceFileHash(), callback);
		ThreadPoolTask threadPoolTask = new ThreadPoolTask(loadurl, savePath,
				info);
		mThreadPoolExecutor.execute(threadPoolTask);
	}

	private class ThreadPoolTask implements Runnable {

		String loadUrl;
		String savePath;
		private LeaveMessage sInfo;
		OnVoiceFileLoadListener mCallBack;

		public ThreadPoolTask(String loadurl, String savepath, LeaveMessage info) {
			this.sInfo = info;
			this.loadUrl = loadurl;
			this.savePath = savepath;
		}

		@Override
		public void run() {
			String key = sInfo.getVoiceFileHash();
			String tempSavePath = savePath + ".tmp";
			// The listener is read from the map rather than passed in, so it is the one registered
			// by the first request for this hash.
			mCallBack = mLoadingTasks.get(key);
			ScriptRequestPackage req = new ScriptRequestPackage(loadUrl);
			VoiceFileDownloadListener listener = new VoiceFileDownloadListener(
					tempSavePath);
			try {
				McHttpClient.download(req, listener);
			} catch (AppException e) {
				listener.close();
				ToastUtil.showMsg("下载失败！");
				mLoadingTasks.remove(key);
				FileUtil.deleteFile(tempSavePath);
				if (mCallBack != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mCallBack.onError(sInfo);
							mCallBack = null;
						}
					});
				}
				e.printStackTrace();
				return;
			}
			// The file is closed before it is renamed or deleted.
			listener.close();
			// A write or close failure inside the listener shows up here even though download
			// returned normally.
			if (listener.isError()) {
				mLoadingTasks.remove(key);
				FileUtil.deleteFile(tempSavePath);
				ToastUtil.showMsg("下载失败！");
				if (mCallBack != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mCallBack.onError(sInfo);
							mCallBack = null;
						}
					});
				}
			} else {
				// The hash is removed only after the rename, so isLoading stays true until the
				// file is in place at savePath.
				FileUtil.rename(tempSavePath, savePath);
				mLoadingTasks.remove(key);
				if (mCallBack != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mCallBack.finishDownload(sInfo);
							mCallBack = null;
						}
					});
				}
			}
		}

	}

	public interface OnVoiceFileLoadListener {

		void finishDownload(LeaveMessage info);

		void beforeDownload(LeaveMessage info);

		void onError(LeaveMessage info);
	}

	/**
	 * The file, with any missing parent directories, is created on the first chunk. Any exception,
	 * including a failed close, marks the whole download as failed.
	 */
	static class VoiceFileDownloadListener implements McHttpClient.IDownloadListener {
		private String savePath;
		private FileOutputStream fos;
		private boolean isError;

		VoiceFileDownloadListener(String savePath) {
			this.savePath = savePath;
		}

		@Override
		public void onProgressChanged(byte[] data, int offset, int count,
				int progress) {
			try {

				if (fos == null) {
					File file = new File(savePath);
					if (!file.exists()) {
						File parent = file.getParentFile();
						if (!parent.exists()) {
							parent.mkdirs();
						}
						file.createNewFile();
					}

					fos = new FileOutputStream(file);
				}

				fos.write(data, offset, count);
			} catch (Exception e) {
				isError = true;
				e.printStackTrace();
			}
		}

		boolean isError() {
			return isError;
		}

		void close() {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				isError = true;
				e.printStackTrace();
			}
		}
	}

	/**
	 * A GET of a single URL with no parameters and no body.
	 */
	static class ScriptRequestPackage extends AbstractRequestPackage {

		private String reqUrl;

		public ScriptRequestPackage(String reqUrl) {
			this.reqUrl = reqUrl;
		}

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getGetRequestParams() {
			return "";
		}

		@Override
		public String getUrl() {
			return reqUrl;
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

}
