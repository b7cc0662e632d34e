/*
 * Requests an upload token for a Qiniu bucket for a signed-in user and returns it in a
 * TokenResponse. request sends bucketName, open_id and secret_code through McHttpClient. The
 * response package copies status_code and msg, plus token when the status is 0, into the object
 * passed to getResponseData.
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
 * 获取七牛云的token
 */
public class GetToken {
	public TokenResponse request(Context context,String bucketName,String openId,
			String secretCode) throws AppException {
		// Hashtable throws NullPointerException if any of the three values is null; context is not
		// put into the request.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("bucketName", bucketName);
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new HttpResponsePackage();
		TokenResponse responseObj = new TokenResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpResponsePackage extends
			BaseResponsePackage<TokenResponse> {
		@Override
		protected void handleResponse(TokenResponse responseObj, String jsonStr) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 设置返回状态
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 设置msg
				responseObj.setMsg(jsonObj.getString("msg"));
				// 设置返回数据
				if (responseObj.getStatusCode()==0) {
					responseObj.setToken(jsonObj.getString("token"));
				}
				// Reached only when status_code and msg, and token on status 0, were all present.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class TokenResponse extends HttpResponse {

		private static final long serialVersionUID = 2494950827968201527L;
		private String token;

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/qiniu/getUploadToken?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}
}
