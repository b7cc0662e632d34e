/*
 * File helpers: deleteFile returns false when the file is missing, and rename deletes an existing
 * target before moving the source onto it.
 */
package com.wangpai.framework.utils;

import java.io.File;

public class FileUtil {

	/**
	 * 删除文件，不存在时什么也不做。
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		return file.exists() && file.delete();
	}

	/**
	 * 重命名文件，目标已存在时先删除。
	 */
	public static boolean rename(String from, String to) {
		File dest = new File(to);
		if (dest.exists()) {
			dest.delete();
		}
		return new File(from).renameTo(dest);
	}
}
