/*
 * Asks the server for the user's current charm value. request sends open_id and secret_code as a
 * GET through McHttpClient, and the response package copies status_code, msg and value from the
 * JSON reply into a CharmValueResponse.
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
 * 获取魅力值
 */
public class CharmValueTask {

	public CharmValueResponse request(String openId, String secretCode)
			throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new CharmValueResponsePackage();
		CharmValueResponse responseObj = new CharmValueResponse();
		requestPackage.setParams(params);
		// request catches no AppException, so any thrown by these calls reaches the caller.
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/charm/getCharmValue?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

	private class CharmValueResponsePackage extends
			BaseResponsePackage<CharmValueResponse> {

		@Override
		protected void handleResponse(CharmValueResponse responseObj,
				String jsonStr) {
			LogUtil.e(CharmValueTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				// value is optional in the reply. When it is absent, getValue returns 0, the int
				// default, which cannot be told apart from a real value of 0.
				if (jsonObj.has("value")) {
					responseObj.setValue(jsonObj.getInt("value"));
				}
				responseObj.setOk(true);
			} catch (JSONException e) {
				// If the reply is malformed, or lacks status_code or msg, setOk(true) is never
				// reached.
				e.printStackTrace();
			}
		}
	}

	public static class CharmValueResponse extends HttpResponse {

		private static final long serialVersionUID = 3946402448890080750L;

		private int value;

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}
}
