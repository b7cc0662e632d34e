/*
 * Requests an upload token for a Qiniu bucket before registration, when no open_id or secret_code
 * exists yet, and returns it with a prefix in a RegisterForTokenResponse. request sends only
 * bucketName. The response package parses status_code and msg, and on status 0 also token and
 * prefix, into the object passed to getResponseData.
 */
package cn.norbelix.protocol;

import android.content.Context;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取七牛云的token 注册之前
 */
public class GetTokenForRegister {
	public RegisterForTokenResponse request(Context context, String bucketName) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// bucketName must be non-null, since Hashtable rejects null values.
		params.put("bucketName", bucketName);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new HttpResponsePackage();
		RegisterForTokenResponse responseObj = new RegisterForTokenResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpResponsePackage extends BaseResponsePackage<RegisterForTokenResponse> {
		@Override
		protected void handleResponse(RegisterForTokenResponse responseObj, String jsonStr) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 设置返回状态
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 设置msg
				responseObj.setMsg(jsonObj.getString("msg"));
				// 设置返回数据
				if (responseObj.getStatusCode() == 0) {
					responseObj.setToken(jsonObj.getString("token"));
					// The server's prefix field is stored as openId; token is read first, so a
					// reply with token but no prefix leaves token set, openId null and ok unset.
					responseObj.setOpenId(jsonObj.getString("prefix"));
				}
				// ok only records that parsing finished; callers still need status_code to tell a
				// token reply from a non-zero status.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class RegisterForTokenResponse extends HttpResponse {

		private static final long serialVersionUID = 2494950827968201527L;
		private String token;
		private String openId;

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public String getOpenId() {
			return openId;
		}

		public void setOpenId(String openId) {
			this.openId = openId;
		}

	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/qiniu/getUploadTokenAndOpenid?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}
}
