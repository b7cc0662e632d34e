/*
 * Loads bitmaps for keyed requests from three places in turn: an in-memory map of soft references
 * keyed by image URL, an existing file at the caller's save path, and an HTTP download written to
 * a temporary file and renamed into place. A call either returns a cached bitmap at once or
 * registers the caller's callback under the key and queues a ThreadPoolTask on a pool of 2 to 3
 * threads. The worker decodes or downloads, caches the bitmap and sends it to MyHandler, which
 * looks up the callback by key, runs it and removes it. The loader must be created on a thread
 * with a Looper, because MyHandler uses the no-argument Handler constructor.
 */
package cn.norbelix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.norbelix.app.MCApplication;
import cn.norbelix.http.AbstractRequestPackage;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.ui.widgets.ToastUtil;

import com.wangpai.framework.base.LogUtil;
import com.wangpai.framework.utils.BitmapUtil;
import com.wangpai.framework.utils.FileUtil;
import com.wangpai.framework.utils.NetWorkUtil;
import com.wangpai.framework.utils.SDCardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;

/**
 * 异步加载图片util。
 */
public class AsyncImageLoader {
	private final static String TAG = "AsyncImageLoader";
	private final static int MAX_CACHE_SIZE = 20;

	private OnImageLoadFailedListener onImageLoadFailedListener;
	/**
	 * Soft references to bitmaps, keyed by image URL rather than by task key. The true flag makes
	 * iteration follow access order, and MAX_CACHE_SIZE is only the initial capacity. Entries
	 * leave only on clearCache or when a lookup finds the bitmap collected or recycled.
	 */
	private HashMap<String, SoftReference<Bitmap>> mBitmapCache = new LinkedHashMap<String, SoftReference<Bitmap>>(
			MAX_CACHE_SIZE, 0.75f, true);
	/**
	 * Maps each pending task key to the callback for its result; a key being present is what stops
	 * a second download of it. MyHandler removes the entry on delivery, the failure runnable
	 * removes it, and the rejection handler removes it when a task is dropped.
	 */
	private LinkedHashMap<String, ImageCallback> mImageLoadingTasks = new LinkedHashMap<String, ImageCallback>(
			0);
	/**
	 * Runs when all 3 threads are busy and the 10-slot queue is full. It drops the oldest queued
	 * task and forgets its key, then queues the new task, forgetting that key too if the offer
	 * fails, so a dropped request can be asked for again. For example, an eleventh waiting request
	 * pushes out the first one queued.
	 */
	private RejectedExecutionHandler mRejectedExecutionHandler = new RejectedExecutionHandler() {

		@SuppressWarnings("unchecked")
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			if (!executor.isShutdown()) {
				BlockingQueue<Runnable> queue = executor.getQueue();
				Runnable cancleRunnable = queue.poll();
				if (cancleRunnable instanceof ThreadPoolTask) {
					String key = ((ThreadPoolTask) cancleRunnable).key;
					mImageLoadingTasks.remove(key);
					if (!queue.offer(r)) {
						String newKey = ((ThreadPoolTask) r).key;
						mImageLoadingTasks.remove(newKey);
					}
				}
			}
		}
	};
	private IHandleNetBitmap mHandleBitmap;
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * The weak reference lets the loader be collected while messages are pending; once it is gone,
	 * incoming messages are ignored.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<AsyncImageLoader> mImageLoaderReference;
		public MyHandler(AsyncImageLoader imageLoader) {
			mImageLoaderReference = new WeakReference<AsyncImageLoader>(imageLoader);
		}
		@Override
		public void handleMessage(Message message) {
			if (mImageLoaderReference.get() == null) {
				return;
			}
			
			Bitmap bitmap = message.obj == null ? null : (Bitmap) message.obj;
			// The key travels in the Bundle because obj holds the bitmap. A null bitmap is passed
			// to the callback unchanged, and removing the entry afterwards means each callback
			// runs at most once.
			String key = message.getData().getString("key");
			ImageCallback imageCallback = mImageLoaderReference.get().mImageLoadingTasks.get(key);
			if (imageCallback != null) {
				imageCallback.imageLoaded(bitmap, key);
			}
			
			mImageLoaderReference.get().mImageLoadingTasks.remove(key);
		}
	}
	
	// 线程池
	private ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(2,
			3, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10),
			mRejectedExecutionHandler);

	/**
	 * Recycles every cached bitmap that is still reachable but leaves the map entries in place.
	 * Later lookups see isRecycled, drop those entries and load the image again.
	 */
	public void clearBitmap() {
		synchronized (mBitmapCache) {
			Iterator<Map.Entry<String, SoftReference<Bitmap>>> iter = mBitmapCache
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SoftReference<Bitmap>> entry = iter.next();
				SoftReference<Bitmap> softBitmap = entry.getValue();
				if (softBitmap != null) {
					Bitmap bitmap = softBitmap.get();
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
		}
		System.gc();
	}

	public Bitmap loadImage(Context context, String key, String imageurl,
			String savePath, ImageCallback imageCallback) {
		return loadImage(context, key, imageurl, savePath, imageCallback, -1, -1);
	}
	
	/**
	 * A width and height of -1 from the shorter overload, or any non-positive size, means the file
	 * is decoded at full size.
	 */
	public Bitmap loadImage(Context context, String key, String imageurl,
			String savePath, ImageCallback imageCallback, int width, int height) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		return loadImageWithoutCheck(context, key, imageurl, savePath, imageCallback, width, height);
	}

	/**
	 * 本方法中没有对网络环境做检查。
	 */
	public Bitmap loadImageWithoutCheck(Context context, String key, String imageurl,
			String savePath, ImageCallback imageCallback, int width, int height) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}

		// The cache is looked up by URL, so two keys with the same URL share one bitmap. A null
		// result while a task is queued means the bitmap will arrive later through the callback.
		Bitmap bitmap = getBitmapFromCache(imageurl);
		if (bitmap != null) {
			return bitmap;
		}

		// With no save path there is nowhere to keep the download, so only a cached bitmap can
		// ever be returned.
		if (TextUtils.isEmpty(savePath)) {
			return null;
		}
		
		if (!SDCardUtil.hasSDCard()) {
			ToastUtil.showMsg("SD卡未挂载");
			return null;
		}
		
		if (!SDCardUtil.hasEnoughSpace(1048576)) {
			ToastUtil.showMsg("SD卡空间已满，无法加载更多内容");
			return null;
		}

		// For a key that is already pending the call only logs: the first callback stays
		// registered, and this call's callback is never used.
		if (!mImageLoadingTasks.containsKey(key)) {
			addToDownloadPool(key, imageurl, savePath, imageCallback, width, height);
		} else {
			LogUtil.d(TAG, "loading:" + key);
		}

		return null;
	}

	/**
	 * Returns true for any network type other than wifi, including an unknown one.
	 */
	private boolean isHidePictures() {
		String networkType = NetWorkUtil.getNetworkType(MCApplication
				.getContext());
		if ("wifi".equals(networkType)) {
			return false;
		}
		return true;
	}

	/**
	 * An empty key or URL queues nothing, so the caller gets null and no callback is ever made.
	 */
	private synchronized void addToDownloadPool(String key, String imageurl,
			String savePath, ImageCallback imageCallback, int width, int height) {
		if(!TextUtils.isEmpty(key)
				&& !TextUtils.isEmpty(imageurl)
				) {
			// The callback is registered before execute so that even a very fast task finds it
			// when its message is handled.
			mImageLoadingTasks.put(key, imageCallback);
			ThreadPoolTask threadPoolTask = new ThreadPoolTask(key, imageurl,
					savePath, width, height);
			Log.d("count", "" + mThreadPoolExecutor.getTaskCount());
			mThreadPoolExecutor.execute(threadPoolTask);
		}
	}

	/**
	 * shutdownNow cannot be undone. After it the executor rejects every task and the rejection
	 * handler ignores them because isShutdown is true, so this instance stops loading anything not
	 * already cached.
	 */
	public void clearCache() {
		clearBitmap();
		mThreadPoolExecutor.shutdownNow();
		mBitmapCache.clear();
		mImageLoadingTasks.clear();
	}

	/**
	 * Moves delivery off the pool thread: the callback runs on the handler's thread.
	 */
	private void refreshUi(String key, Bitmap bitmap) {
		Message message = mHandler.obtainMessage();
		message.obj = bitmap;
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	/**
	 * Removing and then putting a hit moves it to the end of the iteration order. A collected or
	 * recycled entry is dropped so that the caller falls back to disk or network.
	 */
	private Bitmap getBitmapFromCache(String imageurl) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> bitmapReference = null;
		synchronized (mBitmapCache) {
			bitmapReference = mBitmapCache.get(imageurl);
			if (bitmapReference != null) {
				bitmap = bitmapReference.get();
				if (bitmap != null && !bitmap.isRecycled()) {
					LogUtil.d(TAG, "getBitmapFromCache.");
					mBitmapCache.remove(imageurl);
					mBitmapCache.put(imageurl, bitmapReference);
					
					return bitmap;
				} else {
					mBitmapCache.remove(imageurl);
				}
			}
		}
		
		return null;
	}

	private void addBitmapToCache(String imageurl, Bitmap bitmap) {
		synchronized (mBitmapCache) {
			mBitmapCache.put(imageurl, new SoftReference<Bitmap>(bitmap));
		}
	}

	/**
	 * Downloads into savePath plus .tmp and renames the file only on success, so a partly written
	 * file never sits at savePath, where ThreadPoolTask would take it for a finished copy. On an
	 * exception or write error the temp file is deleted and null is returned. Otherwise the bitmap
	 * comes from mHandleBitmap if one is set (given a null bitmap and the path), or else from
	 * decoding, scaled when both sizes are positive.
	 */
	public Bitmap loadImageFromUrl(String url, String savePath, int width, int height) {
		Bitmap bitmap = null;
		String tmpSavePath = savePath + ".tmp";
		ImageRequestPackage req = new ImageRequestPackage(url);
		ImageDownloadListener listener = new ImageDownloadListener(tmpSavePath);
		try {
			McHttpClient.download(req, listener);
		} catch (Exception e) {
			listener.close();
			FileUtil.deleteFile(tmpSavePath);
			return bitmap;
		}
		// The stream is closed before isError is read because a failed close also sets the error
		// flag.
		listener.close();
		
		if (listener.isError()) {
			FileUtil.deleteFile(tmpSavePath);
		} else {
			FileUtil.rename(tmpSavePath, savePath);
			if (mHandleBitmap != null) {
				bitmap = mHandleBitmap.doWithNetBitmap(null, savePath);
			} else {
				if (width > 0 && height > 0) {
					bitmap = BitmapUtil.decodeFile(savePath, width, height);
				} else {
					bitmap = BitmapUtil.decodeFile(savePath);
				}
				
			}
		}

		return bitmap;
	}

	/**
	 * 处理网络获取图片的处理handler
	 */
	public void setHandleNetBitmap(IHandleNetBitmap listener) {
		mHandleBitmap = listener;
	}

	/**
	 * The key is kept on the task so that the rejection handler can forget the right callback when
	 * it drops the task.
	 */
	private class ThreadPoolTask implements Runnable {
		String key;
		String imageurl;
		String savePath;
		int width, height;

		public ThreadPoolTask(String key, String imageurl, String savePath,
				int width, int height) {
			this.key = key;
			this.imageurl = imageurl;
			this.savePath = savePath;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			// This exact URL stands for the app's own icon, which is converted from a Drawable and
			// cached without using disk. If no icon is found, no callback is delivered.
			if ("pkg:com.syouquan".equals(imageurl)) { // 获取本地APK应用包的logo
				Context context = MCApplication.getContext();
				String packageName = context.getPackageName();
				Drawable drawbleLogo = AppUtil.getApplicationIcon(context,
						packageName);
				if (drawbleLogo != null) {
					Bitmap bitmap = AppUtil.drawableToBitmap(drawbleLogo);

					addBitmapToCache(imageurl, bitmap);
					refreshUi(key, bitmap);
				}
			} else {
				File file = new File(savePath);
				// A non-empty file at savePath is taken as a finished earlier download. If it
				// fails to decode, control falls through and the file is downloaded again.
				if (file.exists() && file.length() > 0) {
					Bitmap bitmap;
					if (width > 0 && height > 0) {
						bitmap = BitmapUtil.decodeFile(savePath, width, height);
					} else {
						bitmap = BitmapUtil.decodeFile(savePath);
					}
					if (bitmap != null) {
						LogUtil.d(TAG, "getBitmapFromSdcard.");
						addBitmapToCache(imageurl, bitmap);
						refreshUi(key, bitmap);
						return;
					}
				}

				Bitmap bitmap = loadImageFromUrl(imageurl, savePath, width, height);
				if (bitmap != null) {
					addBitmapToCache(imageurl, bitmap);
					refreshUi(key, bitmap);
					LogUtil.d(TAG, "loadImageFromUrl success.");
				} else {
					// Failure is reported on the handler's thread. Removing the key there lets the
					// same key be requested again, and the ImageCallback is not called.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (onImageLoadFailedListener != null) {
								onImageLoadFailedListener.onImageLoadFailed(key);
							}
							mImageLoadingTasks.remove(key);
							LogUtil.d(TAG, "loadImageFromUrl faile.");
						}
					});
				}
			}
		}

	}

	/**
	 * 异步加载图片回调函数
	 */
	public interface ImageCallback {

		/**
		 * 异步加载图片回调函数
		 * 
		 * @param bitmap
		 *            图片
		 * @param key
		 *            加载任务的key
		 */
		public void imageLoaded(Bitmap bitmap, String key);
	}

	public interface IHandleNetBitmap {
		/**
		 * 保存网络图片后的处理
		 * 
		 * @param imgSavePath
		 *            保存图片路径
		 */
		public Bitmap doWithNetBitmap(Bitmap bitmap, String imgSavePath);
	}

	/**
	 * Opens the target lazily on the first chunk, creating missing parent directories. Any failure
	 * sets isError permanently; later chunks are still attempted. close() shuts the file once the
	 * download has ended.
	 */
	static class ImageDownloadListener implements McHttpClient.IDownloadListener {
		private FileOutputStream fos;
		private String savePath;
		private boolean isError;

		ImageDownloadListener(String savePath) {
			this.savePath = savePath;
		}

		@Override
		public void onProgressChanged(byte[] data, int offset, int count, int progress) {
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
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					isError = true;
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A GET of a single URL with no parameters and no body.
	 */
	static class ImageRequestPackage extends AbstractRequestPackage {
		private String reqUrl;

		public ImageRequestPackage(String reqUrl) {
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

	public interface OnImageLoadFailedListener {

		void onImageLoadFailed(String key);
	}

	/**
	 * The listener is called on the handler's thread when a task produces no bitmap.
	 */
	public void setOnImageLoadFailedListener(
			OnImageLoadFailedListener onImageLoadFailedListener) {
		this.onImageLoadFailedListener = onImageLoadFailedListener;
	}
}
