// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): the app key, redirect URL and scope of a sign-in.
// The stand-in signs in without them.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
