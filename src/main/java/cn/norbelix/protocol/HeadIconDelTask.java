/*
 * Asks the server, by GET, to delete a user's head image identified by a bucket name and a picture
 * URL, and returns a plain HttpResponse holding the status code and message. request builds the
 * parameters, McHttpClient sends them through HttpRequestPackage, and DelHeadIconResponsePackage
 * parses the reply into the object that request returns.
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
 * 删除头像
 */
public class HeadIconDelTask {
	public HttpResponse request(String openId, String secretCode, String bucketName, String picUrl)
			throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// All four values go into a Hashtable, so any null argument throws NullPointerException
		// before the request is sent.
		params.put("bucketName", bucketName);
		params.put("picUrl", picUrl);
		params.put("open_id", openId);
		params.put("secret_code", secretCode);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new DelHeadIconResponsePackage();
		HttpResponse responseObj = new HttpResponse();

		requestPackage.setParams(params);

		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);

		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.callapp.example/qiniu/delUserHeader?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

	private class DelHeadIconResponsePackage extends BaseResponsePackage<HttpResponse> {

		@Override
		protected void handleResponse(HttpResponse responseObj, String jsonStr) {
			LogUtil.e(HeadIconDelTask.class.getSimpleName(), "jsonStr：" + jsonStr);

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// setOk(true) runs only when both status_code and msg parse. ok therefore means
				// the reply was readable, not that the server's status_code signals success.
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
