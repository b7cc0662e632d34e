// Stand-in for the Tencent QQ open SDK: reads the signed-in QQ user's profile. Here the profile is that
// of the account signed in to QQ on this device (system property norbelix.sso.account, default "tester"):
// nickname = the account, gender "男", no photo.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/** onComplete 收到 JSONObject：ret、nickname、gender（"男"/"女"）、figureurl_qq_2 */
	public void getUserInfo(final IUiListener listener) {
		final JSONObject info = new JSONObject();
		try {
			info.put("ret", 0);
			info.put("nickname", System.getProperty("norbelix.sso.account", "tester"));
			info.put("gender", "男");
			info.put("figureurl_qq_2", "");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(info);
			}
		});
	}
}
