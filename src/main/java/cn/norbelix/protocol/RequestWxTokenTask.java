/*
 * Exchanges an authorization code for WeChat OAuth tokens with a GET carrying appid, secret, code
 * and grant_type. request builds the parameters, runs McHttpClient.request, then passes a new
 * GetWXTokenResponse to getResponseData. handleResponse copies the returned token fields into a
 * new User, stored as the response's userInfo. status_code and msg are never read; the reply is
 * parsed directly for its token fields.
 */
package cn.norbelix.protocol;

import android.text.TextUtils;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求获取微信token
 */
public class RequestWxTokenTask {

	/**
	 * 
	 * @param appid 微信id
	 * @param secret secret
	 * @param code 用户授权的code
	 * @param grant_type authorization_code
	 * @throws AppException
	 */
	public GetWXTokenResponse request(String appid, String secret, String code, String grant_type) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("appid", appid);
		params.put("secret", secret);
		params.put("code", code);
		params.put("grant_type", grant_type);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new HttpResponsePackage();
		GetWXTokenResponse responseObj = new GetWXTokenResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.weixin.qq.com/sns/oauth2/access_token?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

	private class HttpResponsePackage extends BaseResponsePackage<GetWXTokenResponse> {

		@Override
		protected void handleResponse(GetWXTokenResponse responseObj, String jsonStr) {
			LogUtil.e(RequestWxTokenTask.class.getSimpleName(), "微信登陆返回信息");
			// An empty or null body returns before parsing, leaving userInfo null and ok unset.
			if (TextUtils.isEmpty(jsonStr)) {
				return;
			}
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// All five keys are required. If any one is missing, such as scope, getString
				// throws, no User is stored and ok stays unset.
				String access_token = jsonObj.getString("access_token");
				String openid = jsonObj.getString("openid");
				// expires_in is read and stored as a String, not converted to a number.
				String expires_in = jsonObj.getString("expires_in");
				String refresh_token = jsonObj.getString("refresh_token");
				String scope = jsonObj.getString("scope");
				User info = new User();
				info.setAccessToken(access_token);
				info.setOpenid(openid);
				info.setExpiresIn(expires_in);
				info.setRefreshToken(refresh_token);
				info.setScope(scope);
				LogUtil.e("RequestWxTokenTask", "openid:" + openid);
				responseObj.setUserInfo(info);
				// Ok here means all five token fields were read and stored.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class GetWXTokenResponse extends HttpResponse {
		private static final long serialVersionUID = 6973299361256156132L;
		/** 用户信息对象 */
		private User userInfo;

		public User getUserInfo() {
			return userInfo;
		}

		public void setUserInfo(User userInfo) {
			this.userInfo = userInfo;
		}
	}
}
