/*
 * Fetches one page of the user's charm value records and returns them in a CharmRecordResponse.
 * request sends open_id, secret_code and the paging parameters as a GET through McHttpClient. The
 * response package then parses the JSON reply, turning each element of result into a CharmRecord,
 * and marks the response ok once every field has been read.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.CharmRecord;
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
 * 魅力值记录
 */
public class CharmRecordTask {

	/**
	 * pageSize and pageCount are sent as given, so the caller owns the paging.
	 */
	public CharmRecordResponse request(String openId, String secretCode,
			int pageSize, int pageCount) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		params.put("pageSize", pageSize);
		params.put("pageCount", pageCount);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new CharmRecordResponsePackage();
		CharmRecordResponse responseObj = new CharmRecordResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/charm/getCharmRecordList?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

	private class CharmRecordResponsePackage extends
			BaseResponsePackage<CharmRecordResponse> {

		@Override
		protected void handleResponse(CharmRecordResponse responseObj,
				String jsonStr) {
			LogUtil.e(CharmRecordTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				List<CharmRecord> list = new ArrayList<CharmRecord>();
				// Without a result key the response still gets an empty list, so
				// getCharmRecordList is non-null after a successful parse.
				if (jsonObj.has("result")) {
					JSONArray array = jsonObj.getJSONArray("result");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						CharmRecord record = new CharmRecord();
						record.setId(obj.getInt("id"));
						// 1为减少
						record.setAction(obj.getInt("action"));
						record.setCharmNum(obj.getInt("charmNum"));
						record.setDescrition(obj.getString("description"));
						// createTime is kept as the server's string, and no date parsing is done
						// here.
						record.setCreateTime(obj.getString("createTime"));
						list.add(record);
					}
				}
				responseObj.setCharmRecordList(list);
				responseObj.setOk(true);
			} catch (JSONException e) {
				// A missing key or wrong type anywhere in the reply, even in one record, drops the
				// whole list. Status and msg may already be set, but the list stays null and ok is
				// not set.
				e.printStackTrace();
			}
		}
	}

	public static class CharmRecordResponse extends HttpResponse {

		private static final long serialVersionUID = 3946402448890080750L;

		private List<CharmRecord> charmRecordList;

		public List<CharmRecord> getCharmRecordList() {
			return charmRecordList;
		}

		public void setCharmRecordList(List<CharmRecord> charmRecordList) {
			this.charmRecordList = charmRecordList;
		}
	}
}
