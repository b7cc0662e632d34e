// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): sign-in through the Weibo app. Here it also plays
// the Weibo app: sign-in succeeds for the account signed in to Weibo on this device (system property
// norbelix.sso.account, default "tester"): uid = a number derived from the account, access token
// "wbtoken_" + account. The result arrives asynchronously on the main looper. The user's answer on the Weibo
// sign-in screen is the system property norbelix.sso.answer: "ok" (default), "cancel" or "deny".
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorizeClientSso(final WeiboAuthListener listener) {
		String account = System.getProperty("norbelix.sso.account", "tester");
		final Bundle values = new Bundle();
		values.putString("uid", uidOf(account));
		values.putString("access_token", "wbtoken_" + account);
		values.putString("expires_in", "2592000");
		final String answer = System.getProperty("norbelix.sso.answer", "ok");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ("cancel".equals(answer)) {
					listener.onCancel();
				} else if ("deny".equals(answer)) {
					listener.onWeiboException(new WeiboException("denied"));
				} else {
					listener.onComplete(values);
				}
			}
		});
	}

	/** 微博客户端经 onActivityResult 带回的授权结果；此替身直接回调监听，这里没有结果可取 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	/** 账号对应的微博 uid（数字串） */
	private static String uidOf(String account) {
		return String.valueOf(account.hashCode() & 0x7fffffffL);
	}
}
