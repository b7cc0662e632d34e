/*
 * Fetches one page of the user's cash list entries from the server and returns them in a
 * CashListResponse. request builds the query parameters and hands a request package and a response
 * package to McHttpClient. The response package then fills a new response object, and its
 * handleResponse turns each element of the JSON result array into a CashList.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.CashList;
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
 * 积分清单
 */
public class CashListTask {

	/**
	 * pageSize and pageCount go to the server unchanged as the paging parameters, with no range
	 * check here.
	 */
	public CashListResponse request(String openId, String secretCode,
			int pageSize, int pageCount) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		params.put("pageSize", pageSize);
		params.put("pageCount", pageCount);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new CashListResponsePackage();
		CashListResponse responseObj = new CashListResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		// The response object is filled only after the HTTP call, and handleResponse sets its ok
		// flag only once the whole reply has parsed.
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/credit/getCashList?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

	private class CashListResponsePackage extends
			BaseResponsePackage<CashListResponse> {

		@Override
		protected void handleResponse(CashListResponse responseObj,
				String jsonStr) {
			LogUtil.e(CashListTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				List<CashList> list = new ArrayList<CashList>();
				// A reply without a result array still yields an empty, non-null list.
				if (jsonObj.has("result")) {
					JSONArray array = jsonObj.getJSONArray("result");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						CashList cash = new CashList();
						cash.setId(obj.getInt("id"));
						// -1为支出
						cash.setAction(obj.getInt("action"));
						cash.setNum(obj.getInt("num"));
						cash.setDescription(obj.getString("description"));
						// time is read as a long, unlike the other numeric fields, which are ints.
						cash.setTime(obj.getLong("time"));
						list.add(cash);
					}
				}
				responseObj.setCashList(list);
				responseObj.setOk(true);
			} catch (JSONException e) {
				// A missing key or wrong type stops parsing here: status and msg may already be
				// set, but the list is not stored and setOk(true) is skipped.
				e.printStackTrace();
			}
		}
	}

	public static class CashListResponse extends HttpResponse {

		private static final long serialVersionUID = 3946402448890080750L;

		private List<CashList> cashList;

		public List<CashList> getCashList() {
			return cashList;
		}

		public void setCashList(List<CashList> cashList) {
			this.cashList = cashList;
		}
	}
}
