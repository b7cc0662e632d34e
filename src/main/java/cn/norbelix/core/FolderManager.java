/*
 * Creates and measures the app's folders on external storage and empties the cache folder. Every
 * path is fixed at class load from the external storage root. getCacheSize and clearCache walk the
 * cache tree recursively through getSize and delete. getShareImagePath renders a logo drawable to
 * a PNG once and reuses that file on later calls.
 */
package cn.norbelix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import cn.norbelix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 应用在SD卡上的目录。缓存（语音、图片、下载的安装包）都在CACHE_FOLDER下，清空缓存即清空该目录。
 */
public class FolderManager {

	/**
	 * Computed once when the class loads; every other path constant is built from it.
	 */
	public static final String ROOT_FOLDER = Environment.getExternalStorageDirectory().getPath()
			+ "/norbelix/";
	public static final String CACHE_FOLDER = ROOT_FOLDER + "cache/";
	/** 语音和图片缓存 */
	public static final String IMAGE_VOICE_CACHE_FOLDER = CACHE_FOLDER + "media/";
	/** 下载的新版本安装包 */
	public static final String APK = CACHE_FOLDER + "norbelix.apk";
	/** 分享用的图片 */
	private static final String SHARE_IMAGE = ROOT_FOLDER + "share.png";
	/** 分享图片没有固有尺寸时的边长 */
	private static final int SHARE_IMAGE_SIZE = 200;

	/**
	 * 建立应用目录
	 */
	public static void initSystemFolder() {
		new File(ROOT_FOLDER).mkdirs();
		new File(CACHE_FOLDER).mkdirs();
		new File(IMAGE_VOICE_CACHE_FOLDER).mkdirs();
	}

	/**
	 * 缓存大小，如"0B"、"12.50KB"、"3.20MB"
	 */
	public static String getCacheSize() {
		long size = getSize(new File(CACHE_FOLDER));
		DecimalFormat format = new DecimalFormat("0.00");
		// For example, 512 bytes gives "512B", 1536 gives 1536/1024 = "1.50KB", and 3145728 gives
		// 3145728/1048576 = "3.00MB". Sizes of 1024 MB and above are still shown in MB.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024.0) + "KB";
		}
		return format.format(size / (1024.0 * 1024.0)) + "MB";
	}

	/**
	 * 删除缓存目录下的所有内容，目录本身保留
	 */
	public static void clearCache() {
		File[] files = new File(CACHE_FOLDER).listFiles();
		if (files != null) {
			for (File file : files) {
				delete(file);
			}
		}
		// Deleting the children also removed the media folder, so the folders are rebuilt for
		// later cache writes.
		initSystemFolder();
	}

	/**
	 * 分享用图片（应用的分享logo）的路径，文件不存在时先生成
	 */
	public static String getShareImagePath(Context context) {
		File file = new File(SHARE_IMAGE);
		// A zero-length file is treated as missing and drawn again.
		if (!file.exists() || file.length() == 0) {
			// Makes sure ROOT_FOLDER exists before FileOutputStream opens the file inside it.
			initSystemFolder();
			Drawable drawable = context.getResources().getDrawable(R.drawable.img_logo_share);
			// A drawable without an intrinsic size reports -1 here, so a 200×200 bitmap is used
			// instead.
			int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : SHARE_IMAGE_SIZE;
			int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : SHARE_IMAGE_SIZE;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// A drawable's bounds start as an empty rectangle, so without this call nothing would
			// be drawn.
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Frees the bitmap's pixel memory right after the PNG is written, since only the file
			// is kept.
			bitmap.recycle();
		}
		return SHARE_IMAGE;
	}

	private static long getSize(File file) {
		if (file.isDirectory()) {
			long size = 0;
			// listFiles returns null for a directory it cannot read, and such a directory counts
			// as 0 bytes.
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					size += getSize(child);
				}
			}
			return size;
		}
		return file.length();
	}

	private static void delete(File file) {
		// Children are deleted first because File.delete fails on a non-empty directory.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					delete(child);
				}
			}
		}
		file.delete();
	}
}
