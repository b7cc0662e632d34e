// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): creates the share API. Here it also plays the
// Weibo app: it supports multi-content messages and accepts every share.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public int getWeiboAppSupportAPI() {
				return 10351;
			}

			@Override
			public boolean sendRequest(Activity activity, BaseRequest request) {
				return true;
			}
		};
	}
}
