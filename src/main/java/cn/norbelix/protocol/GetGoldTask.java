/*
 * Reads the user's gold coin count from the server into a MoneyResponse. request sends open_id and
 * secret_code through McHttpClient. The response package then parses status_code, msg and the
 * nested result object, and stores result.goldCoins as money on the object passed to
 * getResponseData.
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

public class GetGoldTask {
	public MoneyResponse request(String openId, String secretCode)
			throws AppException {
		// A null openId or secretCode makes Hashtable.put throw NullPointerException.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new MoneyResponsePackage();
		MoneyResponse responseObj = new MoneyResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class MoneyResponsePackage extends
			BaseResponsePackage<MoneyResponse> {
		@Override
		protected void handleResponse(MoneyResponse responseObj,
				String jsonStr) {
			LogUtil.e(GetGoldTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 设置返回状态
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 设置msg
				responseObj.setMsg(jsonObj.getString("msg"));
				// 设置返回数据
				JSONObject json = jsonObj.getJSONObject("result");
				// goldCoins is read from inside result; if result or goldCoins is missing, money
				// stays 0 and setOk(true) is not reached.
				responseObj.setMoney(json.getInt("goldCoins"));
				// ok is set after money, so ok being true means the count was parsed; it says
				// nothing about the value of status_code.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static class MoneyResponse extends HttpResponse {

		private static final long serialVersionUID = 3946402448890080750L;

		/**
		 * getInt also accepts a numeric string, so "12" in the reply gives 12.
		 */
		private int money;

		public int getMoney() {
			return money;
		}

		public void setMoney(int money) {
			this.money = money;
		}

	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/user/getUserGoldCoins?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}
}
