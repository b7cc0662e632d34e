/*
 * Saves a user's ability choices and their prices along with a user name. request packs open_id,
 * secret_code, the name and the id and price lists, and sends them as a GET through McHttpClient.
 * The private response package reads back the status code and message into a plain HttpResponse.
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
 * 更新超能力
 * 
 */
public class SuperAbilityUpdateTask {
	/**
	 * 更新超能力类型
	 */
	public HttpResponse request(String open_id, String secret_code, String userName, String idList, String priceList) throws AppException {
		Hashtable<String, Object> params = new Hashtable<>();
		params.put("open_id", open_id);
		// idList and priceList are sent exactly as given. This method does not split, count or
		// match them.
		params.put("idList", idList);
		params.put("priceList", priceList);
		// The name goes under the key uName, the same key ShowUserInfoTask reads the name from in
		// its reply.
		params.put("uName", userName);
		params.put("secret_code", secret_code);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new SuperAbilityResponsePackage();
		HttpResponse responseObj = new HttpResponse();

		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	// *********************************************************************************
	// ******************************* 请求信息配置 *************************************
	// *********************************************************************************
	/**
	 * 请求地址配置
	 */
	private class HttpRequestPackage extends BaseRequestPackage {
		@Override
		public String getUrl() {
			return "https://app.backend.example/superAbilityPerson/updateUserSuperAbility?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

	// ****************************************************************************************
	// ********************************* 响应结果解析配置 **************************************
	// ****************************************************************************************
	private class SuperAbilityResponsePackage extends BaseResponsePackage<HttpResponse> {
		@Override
		protected void handleResponse(HttpResponse responseObj, String jsonStr) {
			LogUtil.e(SuperAbilityUpdateTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 编码
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 信息
				responseObj.setMsg(jsonObj.getString("msg"));
				// ok is reached only if both keys parsed; otherwise the printed JSONException
				// leaves it unset.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
