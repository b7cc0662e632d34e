// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): result listener of an open API call.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
	/** response 是接口返回的 JSON 文本 */
	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
