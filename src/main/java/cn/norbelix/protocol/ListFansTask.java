/*
 * Fetches one page of a user's followers by GET and parses the JSON result into Attention objects
 * carried by the FansResponse that request returns. request puts uName, the page size, the page
 * count, open_id and secret_code into the parameters, McHttpClient sends them through
 * HttpRequestPackage, and FansResponsePackage does the parsing.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.Attention;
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
 * 粉丝列表
 */
public class ListFansTask {

	/**
	 * pageSize and pageCount are boxed Integers. Passing null for either of them, or for any
	 * String argument, makes Hashtable.put throw NullPointerException.
	 */
	public FansResponse request(String openId, String secretCode, String userName, Integer pageSize, Integer pageCount)
			throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("uName", userName);
		params.put("pageCount", pageCount);
		params.put("pageSize", pageSize);
		params.put("open_id", openId);
		params.put("secret_code", secretCode);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new FansResponsePackage();
		FansResponse responseObj = new FansResponse();

		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);

		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.callapp.example/userRelationship/getAllFansName?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

	private class FansResponsePackage extends BaseResponsePackage<FansResponse> {

		@Override
		protected void handleResponse(FansResponse responseObj, String jsonStr) {
			LogUtil.e(ListFansTask.class.getSimpleName(), "jsonStr：" + jsonStr);

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				List<Attention> list = new ArrayList<Attention>();
				// isNull treats a missing result and a JSON null result alike, so both give an
				// empty list with ok set, unlike the has check in ListBlackTask.
				if (!(new JSONObject(jsonStr).isNull("result"))) {
					JSONArray array = new JSONObject(jsonStr).getJSONArray("result");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						Attention attention = new Attention();

						attention.setName(json.getString("uName"));
						// uPicUrl, uCityName and uDescription are optional and stay unset when
						// absent. uName, age, uOpenId, uSex and uLastLoginTime are required, and
						// one missing value in any element throws and drops the whole list. For
						// example, if result holds three fans and the second lacks uLastLoginTime,
						// status and msg are set, fanList stays unset and ok is not marked.
						if (json.has("uPicUrl")) {
							attention.setPicUrl(json.getString("uPicUrl"));
						}
						attention.setAge(json.getInt("age"));
						if (json.has("uCityName")) {
							attention.setCity(json.getString("uCityName"));
						}
						if (json.has("uDescription")) {
							attention.setDecription(json.getString("uDescription"));
						}
						attention.setOpenId(json.getString("uOpenId"));
						attention.setSex(json.getInt("uSex"));
						attention.setLastLoginTime(json.getString("uLastLoginTime"));
						list.add(attention);
					}
				}
				responseObj.setFanList(list);
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static class FansResponse extends HttpResponse {
		private List<Attention> fanList;

		private static final long serialVersionUID = 3946402448890080750L;

		public List<Attention> getFanList() {
			return fanList;
		}

		public void setFanList(List<Attention> fanList) {
			this.fanList = fanList;
		}

	}
}
