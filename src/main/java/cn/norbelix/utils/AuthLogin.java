/*
 * AuthLogin starts one of three third-party sign-ins for the activity it was given. For QQ and
 * Weibo, a first SDK call authorizes the user and a nested call then fetches the profile; one User
 * is built across both steps and reported through the single OnAuthListener. WeChat only sends the
 * request from here. The hosting activity must forward its onActivityResult, which uses the QQ
 * listener and SSO handler that qqLogin and sinaLogin store.
 */
package cn.norbelix.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.norbelix.entity.User;
import cn.norbelix.wxapi.WXEntryActivity;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录：微信、QQ、新浪微博。
 * QQ 和微博的结果经 OnAuthListener 返回，User 带上 loginType（QQ 2，微博 3）、openid、accessToken、
 * 昵称、性别和头像；微信的结果由 WXEntryActivity 以广播 cn.norbelix.action_wx_login_code 交给 LoginActivity。
 */
public class AuthLogin {
	private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";

	/**
	 * onSucess is called only after both the authorization and the profile request succeed; a
	 * failure or cancel at either step reports onFail or onCancel instead.
	 */
	public interface OnAuthListener {
		void onSucess(User user);

		void onCancel();

		void onFail();
	}

	private Activity activity;
	private OnAuthListener listener;
	/**
	 * These three fields stay null until the matching login starts, so onActivityResult skips any
	 * SDK not in use; another login call replaces them.
	 */
	private Tencent tencent;
	private IUiListener qqLoginListener;
	private SsoHandler ssoHandler;

	public AuthLogin(Activity activity, OnAuthListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * 微信登录：拉起微信授权，授权码交到 WXEntryActivity
	 */
	public void wechatLogin() {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, WXEntryActivity.APP_ID, false);
		SendAuth.Req req = new SendAuth.Req();
		// snsapi_userinfo asks for profile access rather than only the openid.
		req.scope = "snsapi_userinfo";
		req.state = "norbelix_login";
		api.sendReq(req);
	}

	/**
	 * QQ 登录：授权得到 openid 和 token，再取昵称、性别、头像
	 */
	public void qqLogin() {
		tencent = Tencent.createInstance(Constants.QQ_APP_ID, activity);
		qqLoginListener = new IUiListener() {
			@Override
			public void onComplete(Object response) {
				JSONObject json = (JSONObject) response;
				// Kept final so the nested profile callback fills the same User that the token
				// response began.
				final User user = new User();
				user.setLoginType(2);
				user.setOpenid(json.optString("openid"));
				user.setAccessToken(json.optString("access_token"));
				user.setExpiresIn(json.optString("expires_in"));
				// The profile request uses the token held by the Tencent instance, so it can only
				// run after the login above completes.
				new UserInfo(activity, tencent.getQQToken()).getUserInfo(new IUiListener() {
					@Override
					public void onComplete(Object response) {
						JSONObject info = (JSONObject) response;
						user.setUserName(info.optString("nickname"));
						// Any gender other than "女", including an empty value, maps to 0, so
						// female is 1 and everything else is 0.
						user.setGender("女".equals(info.optString("gender")) ? 1 : 0);
						user.setDefaultHeaderPhotoUrl(info.optString("figureurl_qq_2"));
						listener.onSucess(user);
					}

					@Override
					public void onError(UiError error) {
						listener.onFail();
					}

					@Override
					public void onCancel() {
						listener.onCancel();
					}
				});
			}

			@Override
			public void onError(UiError error) {
				listener.onFail();
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		};
		tencent.login(activity, "all", qqLoginListener);
	}

	/**
	 * 新浪微博登录：SSO 授权得到 uid 和 token，再取昵称、性别、头像
	 */
	public void sinaLogin() {
		ssoHandler = new SsoHandler(activity, new AuthInfo(activity, WEIBO_APP_KEY, "http://app.example", "all"));
		ssoHandler.authorizeClientSso(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				final Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
				// An empty or expired token fails here, before any profile request is made.
				if (!token.isSessionValid()) {
					listener.onFail();
					return;
				}
				// The uid comes back as a string and is parsed to a long for the users/show
				// request.
				new UsersAPI(activity, WEIBO_APP_KEY, token).show(Long.parseLong(token.getUid()), new RequestListener() {
					@Override
					public void onComplete(String response) {
						try {
							JSONObject json = new JSONObject(response);
							User user = new User();
							user.setLoginType(3);
							user.setOpenid(token.getUid());
							user.setAccessToken(token.getToken());
							user.setUserName(json.optString("screen_name"));
							// Weibo reports gender as "f" or "m"; it is mapped to the same 1/0
							// encoding used for QQ.
							user.setGender("f".equals(json.optString("gender")) ? 1 : 0);
							user.setDefaultHeaderPhotoUrl(json.optString("avatar_large"));
							listener.onSucess(user);
						} catch (JSONException e) {
							e.printStackTrace();
							listener.onFail();
						}
					}

					@Override
					public void onWeiboException(WeiboException e) {
						listener.onFail();
					}
				});
			}

			@Override
			public void onWeiboException(WeiboException e) {
				listener.onFail();
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	/**
	 * QQ 和微博客户端经 onActivityResult 带回授权结果，交给各自的 SDK
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both SDKs are handed every result that arrives, whatever its requestCode, once their
		// login has started.
		if (qqLoginListener != null) {
			Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
		}
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
