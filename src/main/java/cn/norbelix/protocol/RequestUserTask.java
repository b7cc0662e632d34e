/*
 * Loads another user's profile, identified by a_open_id, together with whether each side has
 * blocked the other. request sends open_id, secret_code, a_open_id and whatever
 * AppUtil.putVersionParam adds as a POST, then hands a new RequestUserResponse to getResponseData.
 * handleResponse builds a new User from result, adds the optional voice introduction and picture
 * URLs, and reads the two block flags into the response. Unlike the own-profile task that uses the
 * same path, this task never touches the current user.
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

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUserTask {

	/**
	 * 得到用户信息
	 * 
	 * @param open_id
	 * @param a_open_id
	 * @throws AppException
	 */
	public RequestUserResponse request(Context context, String open_id, String secret_code, String a_open_id) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);
		params.put("a_open_id", a_open_id);
		AppUtil.putVersionParam(params, context);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new HttpResponsePackage();
		RequestUserResponse responseObj = new RequestUserResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.chatapp.example/user/showUserInfo?";
		}

		@Override
		public int getRequestType() {
			return TYPE_POST;
		}
	}

	public static class RequestUserResponse extends HttpResponse {
		private static final long serialVersionUID = 8505802239596871964L;
		private User user;
		/**
		 * Set from isBlack: true only when the server sends 1.
		 */
		private boolean isInBlackBook;
		/**
		 * Set from isOtherBlack, with the same rule that only 1 means true.
		 */
		private boolean isInHisBlackBook;

		public boolean isInHisBlackBook() {
			return isInHisBlackBook;
		}

		public void setInHisBlackBook(boolean isInHisBlackBook) {
			this.isInHisBlackBook = isInHisBlackBook;
		}

		public void setInBlackBook(boolean black) {
			this.isInBlackBook = black;
		}

		public boolean isInBlackBook() {
			return isInBlackBook;
		}

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}
	}

	private class HttpResponsePackage extends BaseResponsePackage<RequestUserResponse> {

		@Override
		protected void handleResponse(RequestUserResponse responseObj, String jsonStr) {
			LogUtil.e(getClass().getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				if (responseObj.getStatusCode() == 0) {
					User user = new User();
					JSONObject userJson = jsonObj.getJSONObject("result");
					User.parseJson(user, userJson);
					// The key is optional; when it is absent, the User keeps whatever parseJson
					// set for the voice source.
					if (userJson.has("uVoiceIntroduceSrc"))
						user.setVoiceIntroduceSrc(userJson.getString("uVoiceIntroduceSrc"));
					if (userJson.has("headerUrls")) {
						JSONArray arr = userJson.getJSONArray("headerUrls");
						// An empty headerUrls array leaves the picture list unset. Otherwise each
						// element must be an object with a url string, so two objects give a
						// two-entry list in array order.
						if(arr != null && arr.length() > 0) {
							ArrayList<String> list = new ArrayList<String>();
							for(int i = 0; i < arr.length(); ++i) {
								list.add(arr.getJSONObject(i).getString("url"));
							}
							user.setPicUrlList(list);
						}
					}
					// Both flags are required ints, and any value other than 1, such as 0 or 2,
					// counts as not blocked. A missing key throws before setUser, so the response
					// then has no user and ok stays unset.
					int isBlack = userJson.getInt("isBlack");
					responseObj.setInBlackBook(isBlack == 1);
					isBlack = userJson.getInt("isOtherBlack");
					responseObj.setInHisBlackBook(isBlack == 1);
					responseObj.setUser(user);
				}
				// Ok is set for any parsed reply; with a non-zero status the user stays null and
				// both flags keep their default false.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

}
