/*
 * Reports that a user shared the app through a given channel. request puts open_id, secret_code
 * and the channel number into a Hashtable and sends them as a GET through McHttpClient to the
 * address in HttpRequestPackage. ShareSucResponsePackage then reads only the status code and
 * message back into a plain HttpResponse.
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

public class ShareSuc {
	public HttpResponse request(String open_id,String secret_code,int way) throws AppException{
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		Log.e("Log", "察看每个分享平台是否分享过:request");
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);
		// way is boxed to Integer when stored; a null open_id or secret_code makes Hashtable.put
		// throw NullPointerException before this line.
		params.put("way", way);
		
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new ShareSucResponsePackage();
		HttpResponse responseObj = new HttpResponse();
		
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}
	
	private class ShareSucResponsePackage extends BaseResponsePackage<HttpResponse>{

		@Override
		protected void handleResponse(HttpResponse responseObj, String jsonStr) {
			LogUtil.e(ShareSuc.class.getSimpleName(), "jsonStr："+ jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 返回响应的响应状态码
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				// ok is reached only when both status_code and msg parsed. A missing key throws
				// JSONException, which is printed, and ok is skipped.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
	}
	
	private class HttpRequestPackage extends BaseRequestPackage {
		@Override
		public String getUrl() {
			return "https://app.backend.example/consumeRecord/shareApp?";
		}
		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}
}
