/*
 * Requests an Alipay order string for a price and returns it in a GetAlipayOrderResponse. request
 * sends price, open_id and secret_code through McHttpClient, and the response package parses the
 * reply into the response object passed to getResponseData. The server's result field is
 * URL-decoded before it is stored.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取支付宝订单信息
 *
 */
public class GetAlipayOrderInfoTask {
	public GetAlipayOrderResponse request(String openId, String secretCode,
			String price) throws AppException {
		// Hashtable throws NullPointerException on a null value, so all three arguments must be
		// non-null.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("price", price);
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new GetAlipayOrderResponsePackage();
		GetAlipayOrderResponse responseObj = new GetAlipayOrderResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}
	
	private class GetAlipayOrderResponsePackage extends
			BaseResponsePackage<GetAlipayOrderResponse> {
		@Override
		protected void handleResponse(GetAlipayOrderResponse responseObj,
				String jsonStr) {
			LogUtil.e(GetAlipayOrderInfoTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				// Only status_code and result are read; msg is not copied into this response.
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 设置返回状态
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 设置返回数据
				String encodedOrder = jsonObj.getString("result");
				// A decoding failure is caught here on its own, so parsing still reaches
				// setOk(true) with order left null.
				try {
					// UTF-8 decoding turns "a%3D1%26b%3D2" into "a=1&b=2".
					responseObj.setOrder( URLDecoder.decode
							(encodedOrder,"utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Carries the decoded order; order stays null until parsing sets it.
	 */
	public static class GetAlipayOrderResponse extends HttpResponse {
		
		private static final long serialVersionUID = 3946402448890080750L;

		private String order;

		public String getOrder() {
			return order;
		}
		public void setOrder(String order) {
			this.order = order;
		}

	
	}
	private class HttpRequestPackage extends BaseRequestPackage {
		@Override
		public String getUrl() {
			return "https://app.service.example/alipay/alipayto?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

}
