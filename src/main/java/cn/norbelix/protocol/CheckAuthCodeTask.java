/*
 * Sends a phone number and SMS code to the server for checking, and returns the server's verdict
 * together with the ccd it hands back on success. request passes both as GET parameters through
 * McHttpClient. The response package reads status_code, msg and the optional ccd from the JSON
 * reply.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校验短信验证码，成功时返回注册要用的ccd
 */
public class CheckAuthCodeTask {

	/**
	 * phone and code are not checked here and are sent as given.
	 */
	public CheckAuthCodeResponse request(String phone, String code)
			throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("phone", phone);
		params.put("code", code);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new CheckAuthCodeResponsePackage();
		CheckAuthCodeResponse responseObj = new CheckAuthCodeResponse();
		requestPackage.setParams(params);
		// Any AppException from the call goes to the caller, since nothing is caught here.
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.voiceapp.example/user/checkAuthCode?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

	private class CheckAuthCodeResponsePackage extends
			BaseResponsePackage<CheckAuthCodeResponse> {

		@Override
		protected void handleResponse(CheckAuthCodeResponse responseObj,
				String jsonStr) {
			LogUtil.e(CheckAuthCodeTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 设置返回状态
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 设置msg
				responseObj.setMsg(jsonObj.getString("msg"));
				// 验证通过时才有ccd
				if (jsonObj.has("ccd")) {
					// getCcd stays null when the reply carries none. ok being true only means the
					// reply parsed, not that the code was accepted.
					responseObj.setCcd(jsonObj.getString("ccd"));
				}
				responseObj.setOk(true);
			} catch (JSONException e) {
				// A malformed reply, or one missing status_code or msg, leaves ok unset.
				e.printStackTrace();
			}
		}
	}

	public static class CheckAuthCodeResponse extends HttpResponse {

		private static final long serialVersionUID = 3946402448890080750L;

		private String ccd;

		public String getCcd() {
			return ccd;
		}

		public void setCcd(String ccd) {
			this.ccd = ccd;
		}
	}
}
