/*
 * Sets the user's call price on the server with a GET of open_id, price and secret_code, and
 * returns a plain HttpResponse. request builds the parameters and runs McHttpClient.request with
 * CallPriceResponsePackage, then hands the response to getResponseData. handleResponse records
 * only status_code and msg.
 */
package cn.norbelix.protocol;

import android.text.TextUtils;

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
 * 设置通话价格协议
 * 
 */
public class SetCallPriceTask {

	public HttpResponse request(String openId, String secretCode, String price) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		// "免费"为0
		params.put("price", TextUtils.equals("免费", price) ? 0 : price);
		params.put("secret_code", secretCode);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new CallPriceResponsePackage();
		HttpResponse responseObj = new HttpResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.chatapp.example/user/setBaseCallPrice?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

	/**
	 * 设置通话价格返回包
	 */
	private class CallPriceResponsePackage extends BaseResponsePackage<HttpResponse> {
		@Override
		protected void handleResponse(HttpResponse responseObj, String jsonStr) {
			LogUtil.e(SetCallPriceTask.class.getSimpleName(), "jsonStr："+jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				// Ok only means the reply parsed; callers must check the status code for the
				// server's result.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
