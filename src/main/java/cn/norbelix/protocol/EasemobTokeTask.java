/*
 * Posts a fixed parameter table to the Easemob token endpoint through McHttpClient. The reply is
 * checked only for being valid JSON. Valid JSON marks the EasemobTokenResponse ok; nothing is read
 * out of it.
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

public class EasemobTokeTask {

	public EasemobTokenResponse request() throws AppException {

		// 请求参数
		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		// The only parameter sent is "open_id" with the fixed string "11"; the method takes no
		// arguments.
		hashtable.put("open_id", "11");
		
		HttpRequestPackage httpRequestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new EasemobTokenResponsePackage();
		EasemobTokenResponse helpResponse = new EasemobTokenResponse();

		httpRequestPackage.setParams(hashtable);
		McHttpClient.request(httpRequestPackage, responsePackage);
		responsePackage.getResponseData(helpResponse);

		return helpResponse;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			// Unlike the other tasks here, this URL has no trailing question mark and points at
			// the Easemob host.
			return "https://a1.easemob.com/ORG_NAME/APP_NAME/token";
		}

		@Override
		public int getRequestType() {
			return TYPE_POST;
		}

	}

	private class EasemobTokenResponsePackage extends BaseResponsePackage<EasemobTokenResponse> {

		@Override
		protected void handleResponse(EasemobTokenResponse response, String jsonStr) {

			LogUtil.e(EasemobTokeTask.class.getSimpleName(),"jsonStr：" + jsonStr);
			
			try {
				// only checks that the response is valid JSON
				new JSONObject(jsonStr);
				// Any syntactically valid JSON body, even one reporting an error, marks the
				// response ok. A parse failure leaves the flag untouched.
				response.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	public static class EasemobTokenResponse extends HttpResponse {
		private static final long serialVersionUID = 3946402448890080750L;

		private String token;

		
	}

}
