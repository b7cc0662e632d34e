/*
 * Fetches one page of users for the home list. request builds the query parameters, hands a
 * request package and a response package to McHttpClient.request, then passes a new
 * HomeUserListResponse to getResponseData. HttpResponsePackage.handleResponse turns the reply text
 * into that object: it reads status_code and msg, and only when the status is 0 does it build one
 * User per element of result. The request package overrides only the endpoint and keeps the base
 * class's request type.
 */
package cn.norbelix.protocol;

import android.text.TextUtils;
import android.util.Log;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页列表
 */
public class RequestHomeListTask {

	/**
	 * 首页列表
	 * 
	 * @param open_id
	 * @param sex
	 * @param location 地理位置（地点有可能为空）
	 * @throws AppException
	 */
	public HomeUserListResponse request(String open_id, String secret_code, int sex, String location, Integer p_page, Integer p_pageSize, String start_time) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);
		// Only 0 and 1 add the uSex filter; any other value, such as 2 or -1, sends no sex
		// condition at all.
		boolean isConditionSex= (sex==0||sex==1)?true:false;//添加性別限制條件
		if(isConditionSex)
			params.put("uSex", sex);
		// A null or empty location leaves city out of the query rather than sending an empty
		// value.
		if(!TextUtils.isEmpty(location))
			params.put("city", location);
		// Hashtable throws NullPointerException on null values, so p_pageSize, p_page and
		// start_time must all be non-null.
		params.put("pageSize",p_pageSize);
		params.put("pageCount", p_page);
		params.put("startTime", start_time);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new HttpResponsePackage();
		HomeUserListResponse responseObj = new HomeUserListResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.chatapp.example/user/getIndexUsers?";
		}
	}

	private class HttpResponsePackage extends BaseResponsePackage<HomeUserListResponse> {
		@Override
		protected void handleResponse(HomeUserListResponse responseObj, String jsonStr) {
			Log.e("Log", "jsonStr："+jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				// A non-zero status leaves users null, while status 0 with an empty result array
				// gives an empty list.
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
				// Ok is set whenever the JSON parsed, even for a non-zero status. A JSONException,
				// or a ParseException from User.parseJson, skips this line.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public static class HomeUserListResponse extends HttpResponse {
		private static final long serialVersionUID = -4163676404849848454L;
		private ArrayList<User> users;

		public ArrayList<User> getUsers() {
			return users;
		}

		public void setUsers(ArrayList<User> users) {
			this.users = users;
		}
	}

}
