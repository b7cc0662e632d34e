/*
 * Sends the user's feedback text to the server as a GET through McHttpClient. The inner response
 * package records the reply's status code and message on a plain HttpResponse and marks it ok.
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

public class FeedBackTask {

	/**
	 * 问题反馈 <返回包>
	 * @param message
	 *            反馈信息
	 */
	public HttpResponse request(String openId, String secretcode, String message) throws AppException {

		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		// The text is sent under the key "suguestion" exactly as spelled; a null message would
		// make Hashtable.put throw NullPointerException.
		hashtable.put("suguestion", message);
		hashtable.put("open_id", openId);
		hashtable.put("secret_code", secretcode);
		
		HttpRequestPackage httpRequestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new FeedBackResponsePackage();
		// The caller gets only status, message and the ok flag back; there is no other payload.
		HttpResponse helpResponse = new HttpResponse();

		httpRequestPackage.setParams(hashtable);
		McHttpClient.request(httpRequestPackage, responsePackage);
		responsePackage.getResponseData(helpResponse);

		return helpResponse;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/suguest/submitSuguest?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

	private class FeedBackResponsePackage extends
			BaseResponsePackage<HttpResponse> {

		@Override
		protected void handleResponse(HttpResponse response, String jsonStr) {
			LogUtil.e(FeedBackTask.class.getSimpleName(), "jsonStr：" + jsonStr);

			try {
				JSONObject json = new JSONObject(jsonStr);
				// A reply lacking "status_code" or "msg" throws JSONException, so setOk(true) is
				// skipped and only the stack trace is printed.
				response.setStatusCode(json.getInt("status_code"));
				response.setMsg(json.getString("msg"));
				response.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
