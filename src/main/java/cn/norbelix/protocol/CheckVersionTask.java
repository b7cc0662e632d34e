/*
 * Asks the server whether a newer app version exists and turns its JSON reply into a
 * CheckVersionResponse. request builds the query parameters and sends them through McHttpClient as
 * a GET with the inner request package. It then has the inner response package fill a fresh
 * CheckVersionResponse. When the reply has a "result" object, a CheckVersion built from it is
 * attached to the response.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.entity.CheckVersion;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONObject;

public class CheckVersionTask {
	
	/**
	 * @param curVersion
	 *            当前版本号,如:1.3
	 *            
	 */
	public CheckVersionResponse request(String openId,String secret_code,String curVersion) throws AppException {
		// 请求参数
		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
		// The platform id is always sent as the constant 1. curVersion is sent as given and must
		// not be null, because Hashtable.put throws NullPointerException on a null value; that is
		// why the two ids below are added only when present.
		hashtable.put("platform_id", 1);
		hashtable.put("version", curVersion);
		if (openId != null) {
			hashtable.put("open_id", openId);
		}
		if (secret_code != null) {
			hashtable.put("secret_code", secret_code);
		}

		HttpRequestPackage httpRequestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new CheckVersionResponsePackage();
		CheckVersionResponse helpResponse = new CheckVersionResponse();

		// The parameters are attached before McHttpClient.request runs, and getResponseData is
		// called only after that call returns.
		httpRequestPackage.setParams(hashtable);
		McHttpClient.request(httpRequestPackage, responsePackage);
		responsePackage.getResponseData(helpResponse);

		return helpResponse;
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/update/checkUpdate?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}

	private class CheckVersionResponsePackage extends
			BaseResponsePackage<CheckVersionResponse> {

		@Override
		protected void handleResponse(CheckVersionResponse response,
				String jsonStr) {
			LogUtil.e(CheckVersionTask.class.getSimpleName(), "jsonStr：" + jsonStr);

			try {
				JSONObject json = new JSONObject(jsonStr);
				// Status code and message are stored before anything else is read, so a later
				// parse failure still leaves them set on the response.
				response.setStatusCode(json.getInt("status_code"));
				response.setMsg(json.getString("msg"));
				// "result" is optional: without it no CheckVersion is attached, yet the response
				// is still marked ok.
				if(json.has("result")){
					JSONObject jsonObj = json.getJSONObject("result");
					CheckVersion version = new CheckVersion();
					// The description is URL-decoded as UTF-8, so "a%20b" or "a+b" becomes "a b".
					// decode can throw UnsupportedEncodingException, which is why the catch below
					// takes any Exception.
					version.setDescription(URLDecoder.decode(jsonObj.getString("version_description"),"UTF-8"));
					version.setTitle(jsonObj.getString("version_title"));
					version.setVersion(jsonObj.getString("version_number"));
					version.setVersionUrl(jsonObj.getString("version_src"));
					version.setIsForceUpdate(jsonObj.getInt("is_force_update"));
					response.setCheckVersion(version);
				}
				// Reached only when every read above succeeded; any exception skips this and only
				// prints its stack trace.
				response.setOk(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public static class CheckVersionResponse extends HttpResponse {
		private static final long serialVersionUID = 3946402448890080750L;
		
		private CheckVersion checkVersion;

		

		public CheckVersion getCheckVersion() {
			return checkVersion;
		}

		public void setCheckVersion(CheckVersion checkVersion) {
			this.checkVersion = checkVersion;
		}
		
		
	}

}
