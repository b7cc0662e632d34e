/*
 * On an incoming call, looks up the caller by VoIP account and returns their profile and, if
 * present, the ability they picked. request POSTs open_id, secret_code and voipAccount through
 * McHttpClient. The response package fills a User with User.parseJson from result and builds a
 * SuperAbility from the ability object.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.SuperAbility;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.text.ParseException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 来电时根据对方的VoIP账号查询呼叫方的资料和所选的超能力
 */
public class CheckAnswerCallTask {

	public CheckCallResponse request(String openId, String secretCode,
			String voipAccount) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		params.put("voipAccount", voipAccount);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new CheckCallResponsePackage();
		CheckCallResponse responseObj = new CheckCallResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://api.callapp.example/record/checkAnswerCall?";
		}

		@Override
		public int getRequestType() {
			// Unlike the other task classes in this package, this lookup is sent as a POST.
			return TYPE_POST;
		}
	}

	private class CheckCallResponsePackage extends
			BaseResponsePackage<CheckCallResponse> {

		@Override
		protected void handleResponse(CheckCallResponse responseObj,
				String jsonStr) {
			LogUtil.e(CheckAnswerCallTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				// 呼叫方资料
				if (jsonObj.has("result")) {
					User user = new User();
					// User.parseJson can throw ParseException, so the handler catches that as well
					// as JSONException.
					User.parseJson(user, jsonObj.getJSONObject("result"));
					responseObj.setUser(user);
				}
				// 呼叫方选的超能力，普通聊天时没有
				if (jsonObj.has("ability")) {
					// ability needs id, name and price. If any is missing, parsing stops after the
					// user has already been set.
					JSONObject json = jsonObj.getJSONObject("ability");
					SuperAbility ability = new SuperAbility();
					ability.setId(json.getInt("id"));
					ability.setName(json.getString("name"));
					ability.setPrice(json.getInt("price"));
					responseObj.setAbility(ability);
				}
				// Reached only when both optional blocks parsed. An absent result or ability
				// leaves that getter null rather than causing an error.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				// Either exception leaves ok unset, and any fields parsed before the failure stay
				// on the response.
				e.printStackTrace();
			}
		}
	}

	public static class CheckCallResponse extends HttpResponse {

		private static final long serialVersionUID = 3946402448890080750L;

		private User user;
		private SuperAbility ability;

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

		public SuperAbility getAbility() {
			return ability;
		}

		public void setAbility(SuperAbility ability) {
			this.ability = ability;
		}
	}
}
