/*
 * Asks the server to remove a user's voice introduction by its URL, sent as a GET. request fills
 * the parameter table, and AppUtil adds its own entries from the Android context before the table
 * goes to McHttpClient. The inner response package then writes the server's status and message
 * into a DeleteVoiceResponse.
 */
package cn.norbelix.protocol;

import android.content.Context;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;
import cn.norbelix.utils.AppUtil;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteVoiceTask {

	/**
	 * 删除语音介绍
	 * 
	 */
	public DeleteVoiceResponse request(Context context,String openId,String secretcode, String voiceUrl) throws AppException {
		// 请求参数
		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		// voiceUrl, openId and secretcode must be non-null, because Hashtable refuses null values.
		hashtable.put("voiceUrl", voiceUrl);
		hashtable.put("open_id", openId);
		hashtable.put("secret_code", secretcode);
		// AppUtil must add its entries before setParams below, so that they are part of the
		// parameters sent.
		AppUtil.putVersionParam(hashtable, context);

		HttpRequestPackage httpRequestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new DeleteVoiceResponsePackage();
		DeleteVoiceResponse helpResponse = new DeleteVoiceResponse();

		httpRequestPackage.setParams(hashtable);
		McHttpClient.request(httpRequestPackage, responsePackage);
		responsePackage.getResponseData(helpResponse);

		return helpResponse;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/user/deleteVoiceIntroduce?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

	private class DeleteVoiceResponsePackage extends
			BaseResponsePackage<DeleteVoiceResponse> {

		@Override
		protected void handleResponse(DeleteVoiceResponse response,
				String jsonStr) {
			LogUtil.e(DeleteVoiceTask.class.getSimpleName(), "jsonStr：" + jsonStr);

			try {
				JSONObject json = new JSONObject(jsonStr);
				// Only status, message and ok are filled here; a JSONException skips the remaining
				// setters and prints the stack trace.
				response.setStatusCode(json.getInt("status_code"));
				response.setMsg(json.getString("msg"));
				response.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Result type returned by request; its url field is not touched by the handler above.
	 */
	public static class DeleteVoiceResponse extends
			HttpResponse {
		private static final long serialVersionUID = -5385801069008813538L;

		private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		
	}
}
