/*
 * Checks the user's share rewards and returns four per-channel integer amounts in a
 * ShareMoneyResponse. request sends open_id and secret_code via McHttpClient. The response package
 * logs the raw reply twice, then reads status_code and a msg object whose FriendZone, WeChat,
 * Weibo and QQZone values fill the four fields of the object passed to getResponseData.
 */
package cn.norbelix.protocol;

import android.util.Log;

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
 * 查用户分享，是否触发奖励
 * 
 * 
 */
public class GetShareGoldTask {
	public ShareMoneyResponse request(String openId, String secretCode)
			throws AppException {
		// Hashtable throws NullPointerException if either argument is null.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new ShareMoneyResponsePackage();
		ShareMoneyResponse responseObj = new ShareMoneyResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class ShareMoneyResponsePackage extends
			BaseResponsePackage<ShareMoneyResponse> {
		@Override
		protected void handleResponse(ShareMoneyResponse responseObj,
				String jsonStr) {
			LogUtil.e(GetShareGoldTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			// Logs the reply a second time through Android's Log, under the tag "GOLD".
			Log.e("GOLD", jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 设置返回状态
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 设置返回数据
				JSONObject json = jsonObj.getJSONObject("msg");
				// Keys are read in this order; if Weibo is missing, the two WeChat amounts are
				// set, sina and qq stay 0, and setOk(true) is skipped.
				responseObj.setWechatCircleMoney(json.getInt("FriendZone"));
				responseObj.setWechatMoney(json.getInt("WeChat"));
				responseObj.setSinaMoney(json.getInt("Weibo"));
				responseObj.setQqMoney(json.getInt("QQZone"));

				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static class ShareMoneyResponse extends HttpResponse {

		private static final long serialVersionUID = 3946402448890080750L;

		/**
		 * wechatCircleMoney comes from FriendZone, wechatMoney from WeChat, sinaMoney from Weibo
		 * and qqMoney from QQZone.
		 */
		private int wechatMoney;
		private int wechatCircleMoney;
		private int sinaMoney;
		private int qqMoney;

		public int getWechatMoney() {
			return wechatMoney;
		}

		public void setWechatMoney(int wechatMoney) {
			this.wechatMoney = wechatMoney;
		}

		public int getWechatCircleMoney() {
			return wechatCircleMoney;
		}

		public void setWechatCircleMoney(int wechatCircleMoney) {
			this.wechatCircleMoney = wechatCircleMoney;
		}

		public int getSinaMoney() {
			return sinaMoney;
		}

		public void setSinaMoney(int sinaMoney) {
			this.sinaMoney = sinaMoney;
		}

		public int getQqMoney() {
			return qqMoney;
		}

		public void setQqMoney(int qqMoney) {
			this.qqMoney = qqMoney;
		}
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/consumeRecord/checkUserShare?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}
}
