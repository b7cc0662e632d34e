/*
 * Reports a call hang-up by POSTing the caller, the callee, the two prices and the talk time, and
 * reads back only a status code and a message. request fills the parameter table, McHttpClient
 * sends it through HttpRequestPackage, and AttentionToResponsePackage fills the response object.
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
 * 挂断
 */
public class HangingUpTask {
	public HttpResponse request(String sourceOpenId, String targetOpenId, int basePrice, int superAbilityPrice,
			int talkTime, String secretCode) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", sourceOpenId);
		// Here sourceOpenId is both open_id and call_table_open_id, and targetOpenId is
		// be_call_open_id.
		params.put("call_table_open_id", sourceOpenId);
		params.put("be_call_open_id", targetOpenId);
		params.put("basePrice", basePrice);
		params.put("superAbilityPrice", superAbilityPrice);
		params.put("talkTime", talkTime);
		params.put("secret_code", secretCode);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new AttentionToResponsePackage();
		// The result object is an AttentionListTask.AttentionResponse, but callers only see it as
		// HttpResponse, and handleResponse sets only status, msg and ok on it.
		AttentionListTask.AttentionResponse responseObj = new AttentionListTask.AttentionResponse();

		requestPackage.setParams(params);

		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);

		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.callapp.example/record/hangingUp?";
		}

		@Override
		public int getRequestType() {
			return TYPE_POST;
		}

	}

	private class AttentionToResponsePackage extends BaseResponsePackage<HttpResponse> {

		@Override
		protected void handleResponse(HttpResponse responseObj, String jsonStr) {
			LogUtil.e(HangingUpTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// A missing status_code or msg throws JSONException, which is printed and
				// swallowed. setOk(true) is then skipped, and the error does not reach the caller.
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
