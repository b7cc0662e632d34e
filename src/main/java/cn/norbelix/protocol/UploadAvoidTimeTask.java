/*
 * Sends a do-not-disturb time window for the user. request puts the start and end times together
 * with open_id and secret_code into a Hashtable. It sends them as a GET through McHttpClient to
 * the address in HttpRequestPackage and reads the status code and message back into a plain
 * HttpResponse.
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
 * 设置免打扰
 * 
 */
public class UploadAvoidTimeTask {

	public HttpResponse request(String open_id, String secret_code, int startTime, int endTime) throws AppException {
		Hashtable<String, Object> params = new Hashtable<>();
		// startTime and endTime are boxed to Integer and sent unchanged. Their unit, and whether
		// start comes before end, are not checked here.
		params.put("startTime", startTime);
		params.put("endTime", endTime);
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new AvoidTimeResponsePackage();
		HttpResponse responseObj = new HttpResponse();

		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}
	private class AvoidTimeResponsePackage extends BaseResponsePackage<HttpResponse> {
		@Override
		protected void handleResponse(HttpResponse responseObj, String jsonStr) {
			LogUtil.e(UploadAvoidTimeTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 编码
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 信息
				responseObj.setMsg(jsonObj.getString("msg"));
				// ok is reached only when status_code and msg both parsed; a missing key is
				// printed and leaves ok unset.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// *********************************************************************************
	// ******************************* 请求信息配置 *************************************
	// *********************************************************************************
	/**
	 * 请求地址配置
	 */
	private class HttpRequestPackage extends BaseRequestPackage {
		@Override
		public String getUrl() {
			return "https://app.backend.example/user/setUserUdndId?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}
}
