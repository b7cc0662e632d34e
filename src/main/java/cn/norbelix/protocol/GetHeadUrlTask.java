/*
 * Fetches the user's header images and stores them on the current user held by UserManager, not in
 * the returned HttpResponse. Each thumb entry becomes a User whose id is the trimmed loadTime
 * number and whose default header photo URL is the entry's url. sort orders these by id, largest
 * first, and keeps only the URLs, which replace the current user's picture URL list when at least
 * one entry was parsed.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获得用户的头像信息
 * 
 */
public class GetHeadUrlTask {

	public HttpResponse request(String openId, String secretCode, String bucketName) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		params.put("bucketName", bucketName);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new GetHeadUrlResponsePackage();
		HttpResponse responseObj = new HttpResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class GetHeadUrlResponsePackage extends BaseResponsePackage<HttpResponse> {
		@Override
		protected void handleResponse(HttpResponse responseObj, String jsonStr) {
			LogUtil.e(GetHeadUrlTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 设置返回状态
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 设置msg
				responseObj.setMsg(jsonObj.getString("msg"));
				// thumb is optional; without it only the status and message are set.
				if (new JSONObject(jsonStr).has("thumb")) {
					// 设置返回数据
					JSONArray jsonArray = new JSONObject(jsonStr).getJSONArray("thumb");
					List<User> list = new ArrayList<User>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						User user = new User();
						// The last three characters of loadTime are dropped before parsing, so
						// "12345678" gives id 12345; loadTime needs at least three characters with
						// digits before them, otherwise an unchecked exception escapes the
						// JSONException handler.
						user.setId(Long.parseLong(json.getString("loadTime").substring(0, json.getString("loadTime").length() - 3)));
						user.setDefaultHeaderPhotoUrl(json.getString("url"));
						list.add(user);
					}
					// An empty thumb array leaves the current user's existing list untouched.
					if (list.isEmpty() == false) {
						User user = UserManager.getInstance().getCurrentUser();
						user.setPicUrlList(sort(list));
						UserManager.getInstance().setCurrentUser(user);
					}
				}
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private ArrayList<String> sort(List<User> list) {
		Comparator<User> newestFirst = new Comparator<User>() {
			@Override
			public int compare(User object1, User object2) {
				// Descending by id: for ids 10 and 30, compare(10, 30) returns 20, so 30 sorts
				// first; the long difference is cast to int, so this order holds only while ids
				// differ by less than 2^31.
				return (int) (object2.getId() - object1.getId());
			}
		};
		// Sorts the caller's list in place before the URLs are copied out.
		Collections.sort(list, newestFirst);
		ArrayList<String> urls = new ArrayList<String>();
		for (User user : list) {
			urls.add(user.getDefaultHeaderPhotoUrl());
		}
		return urls;
	}

	private class HttpRequestPackage extends BaseRequestPackage {
		@Override
		public String getUrl() {
			return "https://app.service.example/qiniu/getUserHeaders?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}
}
