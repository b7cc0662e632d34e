/*
 * Changes the user's sex on the server. request sends open_id, secret_code and the new value as a
 * GET through McHttpClient. The private response package then fills an UpdateSexResponse with the
 * status code and message. UpdateSexResponse adds no fields of its own, so it carries only what
 * HttpResponse holds.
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
 * 修改性别
 *
 */
public class UpdateSexTask {
	/**
	 * 修改性别
	 */
	public UpdateSexResponse request(String open_id, String secretCode, int newSex) throws AppException  {
		Hashtable<String, Object> params = new Hashtable<>();
		params.put("open_id", open_id);
		params.put("secret_code", secretCode);
		// newSex is boxed to Integer and sent as is; no range check is made here, so any int goes
		// to the server.
		params.put("newSex", newSex);
		
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new UpdateSexResponsePackage();
		UpdateSexResponse responseObj = new UpdateSexResponse();
		
		requestPackage.setParams(params);
		// The call is made with the params already set, and getResponseData runs after it, so
		// responseObj holds the parsed reply when returned.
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
			return "https://app.backend.example/user/updateUsex?";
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
	private class UpdateSexResponsePackage extends BaseResponsePackage<UpdateSexResponse> {
		@Override
		protected void handleResponse(UpdateSexResponse responseObj, String jsonStr) {
			LogUtil.e(UpdateSexTask.class.getSimpleName(), "jsonStr："+jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				//编码
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				//信息
				responseObj.setMsg(jsonObj.getString("msg"));
				// ok means status_code and msg both parsed, whatever the code's value. Callers
				// check getStatusCode for the outcome.
				responseObj.setOk(true);
			}catch (JSONException e) {
				e.printStackTrace();
			}
				
		}
	}
	
	//****************************************************************************************
	//******************************* 响应结果封装 *********************************************
	//****************************************************************************************
	public static class UpdateSexResponse extends HttpResponse{
		/**
		 * Fixed serial id for a subclass with no fields beyond those of HttpResponse.
		 */
		private static final long serialVersionUID = 1L;
	}
}
