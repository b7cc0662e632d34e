// Replacement for the Qiniu Android SDK (com.qiniu.android): the outcome of an upload.
package com.qiniu.android.http;

public class ResponseInfo {
	/** 服务器的 HTTP 状态码；网络或文件读写失败为 -1 */
	public final int statusCode;

	public ResponseInfo(int statusCode) {
		this.statusCode = statusCode;
	}
}
