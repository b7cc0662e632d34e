/*
 * Updates one profile field, named by key, to value on the server. request sends key, value,
 * open_id and secret_code as a GET through McHttpClient. The private response package reads back
 * only status_code, and the plain HttpResponse is returned.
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
 * 修改用户资料
 *
 */
public class UpdateUserInfoTask {
	
	/**
	 * 更新用户资料
	 */
	public HttpResponse request(String open_id, String secret_code,String key, String value) throws AppException  {
		Hashtable<String, Object> params = new Hashtable<>();
		// Each call changes a single key, so updating several fields takes one request per key. A
		// null key or value makes put throw NullPointerException.
		params.put("key", key);
		params.put("value", value);
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);
		
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new HttpResponsePackage();
		HttpResponse responseObj = new HttpResponse();
		
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}
	//*********************************************************************************
	//******************************* 请求信息配置 *************************************
	//*********************************************************************************
	/**
	 * 请求地址配置
	 */
	private class HttpRequestPackage extends BaseRequestPackage {
		@Override
		public String getUrl() {
			return "https://app.backend.example/user/updateUserInfo?";
		}
		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}
	
	//****************************************************************************************
	//********************************* 响应结果解析配置 **************************************
	//****************************************************************************************
	/**
	 * 自定义响应包，重写其处理响应方法，以便处理该业务的支持的响应结果
	 */
	private class HttpResponsePackage extends BaseResponsePackage<HttpResponse> {
		@Override
		protected void handleResponse(HttpResponse responseObj, String jsonStr) {
			LogUtil.e(UpdateUserInfoTask.class.getSimpleName(), "jsonStr："+jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				//编码
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// Unlike the other tasks here, msg is not read, so this parser never sets the
				// message. ok only means status_code parsed.
				responseObj.setOk(true);
			}catch (JSONException e) {
				e.printStackTrace();
			}
				
		}
	}
}
