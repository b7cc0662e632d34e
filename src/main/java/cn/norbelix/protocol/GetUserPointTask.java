/*
 * Fetches a user's point balance. request builds the open_id and secret_code parameters,
 * McHttpClient sends them as a GET through HttpRequestPackage, and PointResponsePackage parses the
 * JSON reply into the PointResponse that request returns. Each call creates its own request
 * package, response package and response object, so calls share no state.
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

public class GetUserPointTask {
	public PointResponse request(String openId, String secretCode) throws AppException {
		// Hashtable rejects null values, so a null openId or secretCode throws
		// NullPointerException here, before any request is sent.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new PointResponsePackage();
		PointResponse responseObj = new PointResponse();

		requestPackage.setParams(params);

		McHttpClient.request(requestPackage, responsePackage);
		// The response package fills responseObj in place after the request has run, and request
		// returns that same instance.
		responsePackage.getResponseData(responseObj);

		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.callapp.example/user/getUserCredit?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

	private class PointResponsePackage extends BaseResponsePackage<PointResponse> {

		@Override
		protected void handleResponse(PointResponse responseObj, String jsonStr) {
			LogUtil.e(GetUserPointTask.class.getSimpleName(), "jsonStr：" + jsonStr);

			try {
				// status_code, msg and creditRecord are all required. If any of them is missing or
				// of the wrong type, the JSONException skips the remaining setters and
				// setOk(true), but fields already set stay set.
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				responseObj.setPoint(jsonObj.getInt("creditRecord"));
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static class PointResponse extends HttpResponse {
		private static final long serialVersionUID = 3946402448890080750L;
		private int point;

		public int getPoint() {
			return point;
		}

		public void setPoint(int point) {
			this.point = point;
		}

	}
}
