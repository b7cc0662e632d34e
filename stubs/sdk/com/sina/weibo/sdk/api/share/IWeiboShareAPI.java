// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): the app's handle on the Weibo app for sharing.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {
	boolean registerApp();

	/** 微博客户端支持的分享接口版本 */
	int getWeiboAppSupportAPI();

	boolean sendRequest(Activity activity, BaseRequest request);
}
