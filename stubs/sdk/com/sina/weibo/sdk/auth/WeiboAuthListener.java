// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): sign-in (authorisation) result listener.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	/** values：uid、access_token、expires_in（秒），交给 Oauth2AccessToken.parseAccessToken */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
