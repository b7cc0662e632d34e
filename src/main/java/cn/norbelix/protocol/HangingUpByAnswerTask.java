/*
 * Reports that an answered call was hung up. It POSTs the two parties, the two prices and the talk
 * time, and reads back a status, a message and an optional call notice. request fills a parameter
 * table, McHttpClient sends it through HttpRequestPackage, and AttentionToResponsePackage parses
 * the JSON into the HangingUpByAnswerResponse that request returns. Each call builds its own
 * packages and response object.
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
 * 接听后挂断
 */
public class HangingUpByAnswerTask {

	public HangingUpByAnswerResponse request(String sourceOpenId, String targetOpenId, int basePrice,
			int superAbilityPrice, int talkTime, String secretCode) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// sourceOpenId is sent under uid, be_call_open_id and open_id, and targetOpenId under
		// call_table_open_id. HangingUpTask sends the source as call_table_open_id and the target
		// as be_call_open_id.
		params.put("uid", sourceOpenId);
		params.put("be_call_open_id", sourceOpenId);
		params.put("call_table_open_id", targetOpenId);
		// The int arguments are boxed to Integer and cannot be null, so only the String ids and
		// secretCode can trip Hashtable's null check.
		params.put("basePrice", basePrice);
		params.put("superAbilityPrice", superAbilityPrice);
		params.put("talkTime", talkTime);
		params.put("open_id", sourceOpenId);
		params.put("secret_code", secretCode);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new AttentionToResponsePackage();
		HangingUpByAnswerResponse responseObj = new HangingUpByAnswerResponse();

		requestPackage.setParams(params);

		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);

		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.callapp.example/record/hangingUpByAnswer?";
		}

		@Override
		public int getRequestType() {
			return TYPE_POST;
		}

	}

	private class AttentionToResponsePackage extends BaseResponsePackage<HangingUpByAnswerResponse> {

		@Override
		protected void handleResponse(HangingUpByAnswerResponse responseObj, String jsonStr) {
			LogUtil.e(HangingUpByAnswerTask.class.getSimpleName(), "jsonStr：" + jsonStr);

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				// isNull is true both when call_notice is absent and when it is JSON null. In
				// either case text stays null and the response is still marked ok.
				if (!jsonObj.isNull("call_notice")) {
					responseObj.setText(jsonObj.getString("call_notice"));
				}

				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static class HangingUpByAnswerResponse extends HttpResponse {
		private static final long serialVersionUID = 3946402448890080750L;
		private String text;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

	}
}
