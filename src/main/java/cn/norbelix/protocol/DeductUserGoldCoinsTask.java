/*
 * Asks the server to charge gold coins from one user on behalf of a call to another, as a POST.
 * request sends both user ids, the two coin amounts and the secret code through McHttpClient. The
 * inner response package then records the server's status and message. No coin values are read
 * back from the reply.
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

public class DeductUserGoldCoinsTask {
	
	public HttpResponse request( String sourceOpenId, String targetOpenId, int baseCoins,int superAbilityCoins, String secret_code) throws AppException {

		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		// sourceOpenId is sent twice, under "uid" and "open_id". The two int amounts are boxed,
		// and the String arguments must be non-null because Hashtable rejects null values.
		hashtable.put("uid", sourceOpenId);
		hashtable.put("basePrice", baseCoins);
		hashtable.put("superAbilityPrice", superAbilityCoins);
		hashtable.put("open_id", sourceOpenId);
		hashtable.put("secret_code", secret_code);
		hashtable.put("be_call_open_id", targetOpenId);//被叫open_id
		HttpRequestPackage httpRequestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new AttentionToResponsePackage();
		// The AttentionListTask.AttentionResponse instance is returned as a plain HttpResponse,
		// carrying only the status fields set below.
		AttentionListTask.AttentionResponse helpResponse = new AttentionListTask.AttentionResponse();

		httpRequestPackage.setParams(hashtable);
		McHttpClient.request(httpRequestPackage, responsePackage);
		responsePackage.getResponseData(helpResponse);

		return helpResponse;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/record/deductUserGoldCoins?";
		}

		@Override
		public int getRequestType() {
			return TYPE_POST;
		}

	}

	/**
	 * 解析返回包
	 */
	private class AttentionToResponsePackage extends BaseResponsePackage<HttpResponse> {

		@Override
		protected void handleResponse(HttpResponse response, String jsonStr) {
			LogUtil.e(DeductUserGoldCoinsTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			
			try {
				JSONObject json = new JSONObject(jsonStr);
				
				// If "status_code" or "msg" is missing, the JSONException skips setOk(true) and
				// only prints the stack trace.
				response.setStatusCode(json.getInt("status_code"));
				response.setMsg(json.getString("msg"));
				response.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
}
