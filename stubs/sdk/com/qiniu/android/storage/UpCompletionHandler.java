// Replacement for the Qiniu Android SDK (com.qiniu.android): upload completion callback.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
	/** 在主线程上调用；response 是服务器返回的 JSON，没有或不是 JSON 时为 null */
	void complete(String key, ResponseInfo info, JSONObject response);
}
