/*
 * Fetches a WeChat user's profile for an access token and openid with a GET. request builds the
 * two parameters, runs McHttpClient.request, and passes a new GetWXUserInfoResponse to
 * getResponseData. handleResponse maps the reply's fields onto a new User kept as userInfo,
 * translating the sex value into the app's own gender coding along the way.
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
 * 微信获取用户信息
 */
public class RequestWxUserInfoTask {

	/**
	 * 微信获取用户信息
	 * @param access_token
	 * @param openid
	 * @throws AppException 
	 */
	public GetWXUserInfoResponse request(String access_token, String openid) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("access_token", access_token);
		params.put("openid", openid);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new HttpResponsePackage();
		GetWXUserInfoResponse responseObj = new GetWXUserInfoResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.weixin.qq.com/sns/userinfo?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

	private class HttpResponsePackage extends BaseResponsePackage<GetWXUserInfoResponse> {

		@Override
		protected void handleResponse(GetWXUserInfoResponse responseObj, String jsonStr) {
			LogUtil.e(RequestWxUserInfoTask.class.getSimpleName(), "微信登陆获取到的用户信息：" + jsonStr);
			// An empty or null body returns early, so userInfo stays null and ok stays unset.
			if (TextUtils.isEmpty(jsonStr)) {
				return;
			}
			try {
				// Every key read below is required; if one is missing, such as headimgurl, a
				// JSONException is thrown and nothing is stored.
				JSONObject jsonObj = new JSONObject(jsonStr);
				User info = new User();
				info.setOpenid(jsonObj.getString("openid"));
				info.setUserName(jsonObj.getString("nickname"));
				// 1为男性；2为女性
				int sex = jsonObj.getInt("sex");
				// Only 1 maps to 0 and every other value maps to 1, so 2 becomes 1 and 0 also
				// becomes 1.
				info.setGender(sex == 1 ? 0 : 1);
				info.setProvince(jsonObj.getString("province"));
				info.setCity(jsonObj.getString("city"));
				info.setCountry(jsonObj.getString("country"));
				info.setDefaultHeaderPhotoUrl(jsonObj.getString("headimgurl"));
				responseObj.setUserInfo(info);
				// Ok is reached only after all seven fields were copied.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class GetWXUserInfoResponse extends HttpResponse {
		private static final long serialVersionUID = -8634015139631724440L;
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
