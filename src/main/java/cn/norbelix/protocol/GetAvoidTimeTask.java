/*
 * Fetches a user's start and end time values from the server and returns them in an
 * AvoidTimeResponse. request puts open_id and secret_code into the query and McHttpClient sends
 * the GET request. The response package's handleResponse then copies status_code, msg, startTime
 * and endTime from the top level of the reply into the object given to getResponseData.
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
 * 获得用户不被接收的时间
 */
public class GetAvoidTimeTask {
	public AvoidTimeResponse request(String openId, String secretCode)
			throws AppException {
		// Neither argument may be null, since Hashtable rejects null values with
		// NullPointerException.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new AvoidTimeResponsePackage();
		AvoidTimeResponse responseObj = new AvoidTimeResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class AvoidTimeResponsePackage extends
			BaseResponsePackage<AvoidTimeResponse> {
		@Override
		protected void handleResponse(AvoidTimeResponse responseObj,
				String jsonStr) {
			LogUtil.e(GetAvoidTimeTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 设置返回状态
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 设置msg
				responseObj.setMsg(jsonObj.getString("msg"));
				// 设置返回数据
				responseObj.setStart(jsonObj.getInt("startTime"));
				// Keys are read in order, so if endTime is missing, start is already set but end
				// stays 0 and setOk(true) is skipped.
				responseObj.setEnd(jsonObj.getInt("endTime"));
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static class AvoidTimeResponse extends HttpResponse {

		private static final long serialVersionUID = 3946402448890080750L;

		/**
		 * Both fields stay 0 until the matching key is parsed.
		 */
		private int start;
		private int end;

		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}

	}

	private class HttpRequestPackage extends BaseRequestPackage {
		@Override
		public String getUrl() {
			return "https://app.service.example/user/getUserUdndId?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

}
