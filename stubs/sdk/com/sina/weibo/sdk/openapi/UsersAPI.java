// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): the users open API. Here show() answers the
// profile of the account signed in to Weibo on this device (system property norbelix.sso.account,
// default "tester"): screen_name = the account, gender "m", no photo.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
	}

	/** onComplete 收到用户 JSON：id、screen_name、gender（"m"/"f"）、avatar_large */
	public void show(long uid, final RequestListener listener) {
		final JSONObject user = new JSONObject();
		try {
			user.put("id", uid);
			user.put("screen_name", System.getProperty("norbelix.sso.account", "tester"));
			user.put("gender", "m");
			user.put("avatar_large", "");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(user.toString());
			}
		});
	}
}
