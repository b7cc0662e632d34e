/*
 * Fetches the voice messages left for a user. request sends open_id and secret_code by GET, and
 * LeaveMessageResponsePackage turns the JSON result array into LeaveMessage objects on the
 * LeaveMessageResponse that request returns. Parsing sets status and message first, then builds
 * the whole list before attaching it, so a reply that fails partway never exposes half a list.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.LeaveMessage;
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
 * 查看留言
 */

public class LeaveMessageTask {

	public LeaveMessageResponse request(String openId, String secretCode) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new LeaveMessageResponsePackage();
		LeaveMessageResponse responseObj = new LeaveMessageResponse();

		requestPackage.setParams(params);

		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);

		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.callapp.example/stayVoiceList/listStayVoiceByAcceptId?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

	private class LeaveMessageResponsePackage extends BaseResponsePackage<LeaveMessageResponse> {

		@Override
		protected void handleResponse(LeaveMessageResponse responseObj, String jsonStr) {
			LogUtil.e(LeaveMessageTask.class.getSimpleName(), "jsonStr：" + jsonStr);

			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				// The list is built locally and set on the response only after every element has
				// parsed. A reply with no result key yields an empty list and is still marked ok.
				List<LeaveMessage> list = new ArrayList<LeaveMessage>();
				// has is true even when result holds JSON null. getJSONArray then throws, so the
				// list is not set and ok is not marked.
				if (new JSONObject(jsonStr).has("result")) {
					JSONArray array = new JSONObject(jsonStr).getJSONArray("result");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						LeaveMessage leaveMessage = new LeaveMessage();

						// All ten keys are required. One missing key in any element throws
						// JSONException and drops the whole list, not just that element. The reply
						// keys differ from the setter names: voiceSendDate goes to voiceSendTime,
						// uPicUrl to headIconUrl, and voiceTime to voiceLength.
						leaveMessage.setVoiceUrl(json.getString("voiceUrl"));
						leaveMessage.setVoiceId(json.getInt("voiceId"));
						leaveMessage.setVoiceSendTime(json.getString("voiceSendDate"));
						leaveMessage.setAge(json.getInt("age"));
						leaveMessage.setOpenId(json.getString("uOpenId"));
						leaveMessage.setSex(json.getInt("uSex"));
						leaveMessage.setHeadIconUrl(json.getString("uPicUrl"));
						leaveMessage.setStatus(json.getInt("voiceStatus"));
						leaveMessage.setName(json.getString("uName"));
						leaveMessage.setVoiceLength(json.getInt("voiceTime"));
						list.add(leaveMessage);
					}
				}
				responseObj.setLeaveMessageList(list);
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public static class LeaveMessageResponse extends HttpResponse {
		private List<LeaveMessage> leaveMessageList;

		private static final long serialVersionUID = 3946402448890080750L;

		public List<LeaveMessage> getLeaveMessageList() {
			return leaveMessageList;
		}

		public void setLeaveMessageList(List<LeaveMessage> leaveMessageList) {
			this.leaveMessageList = leaveMessageList;
		}

	}

}
