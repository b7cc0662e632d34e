/*
 * Fetches the current user's latest profile and writes it into the user held by UserManager.
 * request sends open_id and secret_code as a GET through McHttpClient. ShowUserInfoResponsePackage
 * copies the fields of the reply's result object onto UserManager's current user and stores that
 * user back. The returned HttpResponse holds only the status code, message and ok flag; callers
 * reach the profile itself through UserManager.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获得用户信息
 *
 */
public class ShowUserInfoTask {
	
	/**
	 * 获取当前用户的最新资料
	 */
	public HttpResponse request(String open_id, String secret_code) throws AppException  {
		// Hashtable rejects nulls, so a null open_id or secret_code throws NullPointerException
		// before the request is built.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);
		
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new ShowUserInfoResponsePackage();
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
			return "https://app.backend.example/user/showUserInfo?";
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
	private class ShowUserInfoResponsePackage extends BaseResponsePackage<HttpResponse> {
		@Override
		protected void handleResponse(HttpResponse responseObj, String jsonStr) {
			LogUtil.e(ShowUserInfoTask.class.getSimpleName(), "jsonStr："+jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				//编码
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				//信息
				responseObj.setMsg(jsonObj.getString("msg"));
				//获取最新用户资料
				JSONObject json = jsonObj.getJSONObject("result"); 
				// No new User is created here; the fields are written onto the object
				// getCurrentUser returns. result is read without checking status_code first, so a
				// reply without result throws JSONException after the code and message are already
				// set.
				User user = UserManager.getInstance().getCurrentUser();
				// Fields are written one by one in this order. If a later key such as uCityName is
				// missing, the setters before it have already run on that user, while
				// setCurrentUser and setOk are skipped. uTalkPrice is read as an int and the rest
				// as strings.
				user.setForceNum(json.getString("uForceNum"));
				user.setUserName(json.getString("uName"));
				user.setTalkPrice(json.getInt("uTalkPrice"));
				user.setFlag(json.getString("uFlag"));
				user.setRecord(json.getString("uRecord"));
				user.setFansNum(json.getString("uFansNum"));
				user.setCity(json.getString("uCityName"));
				user.setDescription(json.getString("uDescription"));
				user.setBirthday(json.getString("uBirthday"));
				user.setVoiceIntroduceSrc(json.getString("uVoiceIntroduceSrc"));
				// The user is stored back only after every field has parsed.
				UserManager.getInstance().setCurrentUser(user);
				responseObj.setOk(true);
				
			}catch (JSONException e) {
				e.printStackTrace();
			}
				
		}

		
	}
}
