/*
 * Fetches the signed-in user's profile with a GET carrying open_id and secret_code, and writes the
 * reply into the shared current User held by UserManager. request builds the parameters and runs
 * McHttpClient.request with the request package and ShowUserInfoResponsePackage. It then hands a
 * new ShowUserInfoResponse to getResponseData. handleResponse updates the existing User object in
 * place instead of creating one, so every holder of that current user sees the new values.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取个人信息
 */
public class RequestPersonInfoTask {

	/**
	 * 获取个人信息
	 * @throws AppException
	 */
	public ShowUserInfoResponse request(String open_id, String secret_code) throws AppException {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new ShowUserInfoResponsePackage();
		ShowUserInfoResponse responseObj = new ShowUserInfoResponse();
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
			return TYPE_GET;
		}
	}

	public static class ShowUserInfoResponse extends HttpResponse {

		private static final long serialVersionUID = 1L;
		private User user;

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}
	}

	private class ShowUserInfoResponsePackage extends BaseResponsePackage<ShowUserInfoResponse> {

		@Override
		protected void handleResponse(ShowUserInfoResponse responseObj, String jsonStr) {
			LogUtil.e(RequestPersonInfoTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				// result is read whatever status_code says; if the key is absent, the
				// JSONException ends parsing and ok stays unset.
				JSONObject json = jsonObj.getJSONObject("result");
				User user = UserManager.getInstance().getCurrentUser();
				// uLastLoginTime must be a four-digit year, month and day, then 24-hour time to
				// the second. The parsed Date is stored as epoch milliseconds, read in the
				// device's default time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				user.setLastLoginTime(sdf.parse(json.getString("uLastLoginTime")).getTime());
				// The setters run one after another, so a missing key stops the sequence with the
				// fields before it already changed on the current user.
				user.setGender(json.getInt("uSex"));
				user.setDefaultHeaderPhotoUrl(json.getString("uPicUrl"));
				user.setForceNum(json.getString("uForceNum"));
				user.setUserName(json.getString("uName"));
				user.setTalkPrice(json.getInt("uTalkPrice"));
				user.setFlag(json.getString("uFlag"));
				user.setAge(json.getInt("age"));
				user.setRecord(json.getString("uRecord"));
				user.setFansNum(json.getString("uFansNum"));
				user.setCity(json.getString("uCityName"));
				// The response holds the same object as UserManager's current user, not a copy.
				responseObj.setUser(user);
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
}
