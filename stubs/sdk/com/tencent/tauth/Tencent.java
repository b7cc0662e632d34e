// Stand-in for the Tencent QQ open SDK (com.tencent.tauth): sign-in and QZone share. Here it also plays
// the QQ app: sign-in succeeds for the account signed in to QQ on this device (system property
// norbelix.sso.account, default "tester"): openid "qq_" + account, access token "qqtoken_" + account;
// a share succeeds. Results arrive asynchronously on the main looper. The user's answer on the QQ sign-in
// screen is the system property norbelix.sso.answer: "ok" (default), "cancel" or "deny".
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private QQToken token;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** onComplete 收到 JSONObject：ret、openid、access_token、expires_in（秒） */
	public int login(Activity activity, String scope, final IUiListener listener) {
		String account = System.getProperty("norbelix.sso.account", "tester");
		token = new QQToken("qq_" + account, "qqtoken_" + account);
		final JSONObject result = new JSONObject();
		try {
			result.put("ret", 0);
			result.put("openid", token.getOpenId());
			result.put("access_token", token.getAccessToken());
			result.put("expires_in", "7776000");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		final String answer = System.getProperty("norbelix.sso.answer", "ok");
		post(new Runnable() {
			@Override
			public void run() {
				if ("cancel".equals(answer)) {
					listener.onCancel();
				} else if ("deny".equals(answer)) {
					listener.onError(new UiError());
				} else {
					listener.onComplete(result);
				}
			}
		});
		return 0;
	}

	public QQToken getQQToken() {
		return token;
	}

	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new JSONObject());
			}
		});
	}

	/** QQ 经 onActivityResult 带回的结果交给 listener；此替身直接回调 listener，这里没有结果可取 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
