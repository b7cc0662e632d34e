/*
 * Requests the recommended user list, sending only open_id and secret_code. request fills the
 * parameters and runs McHttpClient.request with the request package and HttpResponsePackage. It
 * then gives a new RecommendListResponse to getResponseData. handleResponse records status_code
 * and msg and, when the status is 0, builds one User per result element through User.parseJson.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求推荐列表
 */
public class RequestRecommendListTask {

	/**
	 * 请求推荐列表
	 * @param open_id
	 * @throws AppException 
	 */
	public RecommendListResponse request(String open_id, String secret_code) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new HttpResponsePackage();
		RecommendListResponse responseObj = new RecommendListResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.chatapp.example/user/getRecommendList?";
		}
	}

	private class HttpResponsePackage extends BaseResponsePackage<RecommendListResponse> {
		@Override
		protected void handleResponse(RecommendListResponse responseObj, String jsonStr) {
			LogUtil.e(getClass().getSimpleName(), "jsonStr："+jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				// Any non-zero status skips the list, so getUsers returns null; status 0 with an
				// empty result array returns an empty list instead.
				if (responseObj.getStatusCode() == 0) {
					JSONArray jsonArray = jsonObj.getJSONArray("result");
					ArrayList<User> users = new ArrayList<User>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject info = jsonArray.getJSONObject(i);
						User user = new User();
						User.parseJson(user, info);
						users.add(user);
					}
					responseObj.setUsers(users);
				}
				// Ok marks that the reply parsed, not that the server succeeded. A JSONException,
				// or a ParseException from User.parseJson, skips it and drops any partly built
				// list.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public static class RecommendListResponse extends HttpResponse {
		private static final long serialVersionUID = -1874410485568781465L;
		/**
		 * Stays null unless handleResponse saw status 0.
		 */
		private ArrayList<User> users;

		public ArrayList<User> getUsers() {
			return users;
		}

		public void setUsers(ArrayList<User> users) {
			this.users = users;
		}
	}

}
