/*
 * Resets a password using a verification code and, when the server reports success, builds a
 * logged-in User from the reply. request collects the phone, code, new password, device id, client
 * id and version fields into a Hashtable. It sends them as a GET through McHttpClient to the
 * address given by the private request package. The private response package then fills a
 * SetNewPasswordResponse with the status code, the message and, on success, the parsed User.
 */
package cn.norbelix.protocol;

import android.content.Context;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PreferenceUtils;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.text.ParseException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置新密码
 *
 */
public class SetNewPasswordTask {
	/**
	 * 设置新密码
	 */
	public SetNewPasswordResponse request(Context context, String phone, String identifyingCode, String newPassword, String imei) throws AppException  {
		// Hashtable rejects null values, so a null phone, code, password or imei throws
		// NullPointerException here, before any network call; the same holds if readClientId
		// returns null.
		Hashtable<String, Object> params = new Hashtable<>();
		params.put("phone", phone);
		params.put("code", identifyingCode);
		params.put("newPassword", newPassword);
		params.put("imei", imei);
		params.put("imei", imei);
		params.put("clientId", PreferenceUtils.readClientId(context));
		// putVersionParam adds its fields to this same table, and it runs before setParams so
		// those fields are present when the table is handed to the request package.
		AppUtil.putVersionParam(params, context);
		
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new HttpResponsePackage();
		SetNewPasswordResponse responseObj = new SetNewPasswordResponse();
		
		requestPackage.setParams(params);
		// The steps run in this order: params are set, the call is made with both packages, then
		// getResponseData fills responseObj. handleResponse in HttpResponsePackage is the override
		// that turns the reply body into fields.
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
			return "https://app.backend.example/user/setNewPassword?";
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
	private class HttpResponsePackage extends BaseResponsePackage<SetNewPasswordResponse> {
		@Override
		protected void handleResponse(SetNewPasswordResponse responseObj, String jsonStr) {
			// 响应中含有 secret_code，不记录原文
			LogUtil.e(getClass().getSimpleName(), "jsonStr received");
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				//编码
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				//信息
				responseObj.setMsg(jsonObj.getString("msg"));
				// A status_code of 0 is the only value that leads to building a User. For any
				// other code, only the code and message are set and the user field stays null.
				if(responseObj.getStatusCode() == 0){
					// 若业务成功，则解析用户信息
					User user = new User();
					// open_id and secret_code sit at the top level of the reply, beside the nested
					// user object. They are stored on the User first, and parseJson then reads the
					// nested object into the same instance.
					user.setOwnOpenid(jsonObj.getString("open_id"));
					user.setSecretCode(jsonObj.getString("secret_code"));
					JSONObject  userJson = jsonObj.getJSONObject("user");
					User.parseJson(user, userJson);
					responseObj.setUser(user);
				}
				// ok is set whatever the status code, so it only means the reply parsed; callers
				// check getStatusCode for the business result. A missing key throws before this
				// line, and ok is then not set by this method.
				responseObj.setOk(true);
			}catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
				
		}
	}
	
	//****************************************************************************************
	//******************************* 响应结果封装 *********************************************
	//****************************************************************************************
	public static class SetNewPasswordResponse extends HttpResponse{
		private static final long serialVersionUID = 7311480781568867484L;
		/**
		 * Filled only when status_code is 0; otherwise it stays null.
		 */
		private User user;
		public User getUser() {
			return user;
		}
		public void setUser(User user) {
			this.user = user;
		}

	}
}
