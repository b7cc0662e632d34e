/*
 * Fetches a user's blacklist by GET with uName, open_id and secret_code, and parses the JSON
 * result array into User objects held by the BlackBookResponse that request returns. request
 * builds the parameters, McHttpClient sends them through HttpRequestPackage, and
 * BlackBookResponsePackage does the parsing.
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 黑名单
 */
public class ListBlackTask {

	public BlackBookResponse request(String openId, String secretCode, String userName) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// userName must also be non-null, because Hashtable.put rejects null values with
		// NullPointerException.
		params.put("uName", userName);
		params.put("open_id", openId);
		params.put("secret_code", secretCode);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new BlackBookResponsePackage();
		BlackBookResponse responseObj = new BlackBookResponse();

		requestPackage.setParams(params);

		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);

		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.callapp.example/userRelationship/getAllBlackListName?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

	private class BlackBookResponsePackage extends BaseResponsePackage<BlackBookResponse> {

		@Override
		protected void handleResponse(BlackBookResponse responseObj, String jsonStr) {
			LogUtil.e(ListBlackTask.class.getSimpleName(), "jsonStr：" + jsonStr);

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				List<User> list = new ArrayList<User>();
				// A missing result key gives an empty list and ok. A result holding JSON null
				// passes has, and then getJSONArray throws, so no list is set.
				if (new JSONObject(jsonStr).has("result")) {
					JSONArray array = new JSONObject(jsonStr).getJSONArray("result");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						User user = new User();
						user.setUserName(json.getString("uName"));
						user.setOpenid(json.getString("uOpenId"));
						// uPicUrl is the only optional field in each entry. A missing uName,
						// uOpenId, uCityName, uSex or age throws and discards the whole list.
						if (json.has("uPicUrl")) {
							user.setDefaultHeaderPhotoUrl(json.getString("uPicUrl"));
						}
						user.setCity(json.getString("uCityName"));
						// uSex and age must be numeric for getInt, and uSex is stored as the
						// user's gender.
						user.setGender(json.getInt("uSex"));
						user.setAge(json.getInt("age"));
						list.add(user);
					}
				}
				// The list is attached only after the loop finishes, so the response never carries
				// a partly built list.
				responseObj.setUserList(list);
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static class BlackBookResponse extends HttpResponse {
		private List<User> userList;

		private static final long serialVersionUID = 3946402448890080750L;

		public List<User> getUserList() {
			return userList;
		}

		public void setUserList(List<User> userList) {
			this.userList = userList;
		}
	}

}
