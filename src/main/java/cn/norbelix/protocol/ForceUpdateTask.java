/*
 * Asks the server for version information for a platform and version, and turns the JSON reply
 * into a ForcheUpdateResponse that may carry a CheckVersion. request puts the four query values
 * into a Hashtable, hands the request package and a response package to McHttpClient.request, then
 * calls getResponseData with a fresh response object, which the handleResponse override fills from
 * the reply text. The nested HttpRequestPackage supplies the endpoint and the GET method; all
 * parsing happens in the response package.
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查版本更新请求
 * 
 */
public class ForceUpdateTask {
	public ForcheUpdateResponse request( int platform_id,String versionNum,String openId, String secretCode)
			throws AppException {
		// Hashtable rejects null values, so a null openId, secretCode or versionNum throws
		// NullPointerException here before any request is sent; platform_id is boxed to an
		// Integer.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("open_id", openId);
		params.put("secret_code", secretCode);
		params.put("platform_id", platform_id);
		params.put("versionNum", versionNum);
		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new CharmValueResponsePackage();
		ForcheUpdateResponse responseObj = new ForcheUpdateResponse();
		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class CharmValueResponsePackage extends
			BaseResponsePackage<ForcheUpdateResponse> {
		@Override
		protected void handleResponse(ForcheUpdateResponse responseObj,
				String jsonStr) {
			LogUtil.e(ForceUpdateTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				// status_code and msg are required: if either is missing, the JSONException is
				// caught below and setOk(true) is skipped, while a status code already set stays
				// set.
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 设置返回状态
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 设置msg
				responseObj.setMsg(jsonObj.getString("msg"));
				// 设置返回数据
				if (jsonObj.has("result")) {
					// Every key inside result is required; one missing key aborts before
					// setCheckVersion, so checkVersion stays null.
					JSONObject json = jsonObj.getJSONObject("result");
					CheckVersion checkVersion = new CheckVersion();
					// The description arrives URL-encoded, so "a%20b+c" decodes to "a b c".
					checkVersion
							.setDescription(URLDecoder.decode(
									json.getString("versionDescription"),"UTF-8"));
					checkVersion.setTitle(json.getString("versionTitle"));
					checkVersion.setVersion(json.getString("versionNum"));
					checkVersion.setVersionUrl(json.getString("versionSrc"));
					checkVersion.setId(json.getInt("versionId"));
					checkVersion.setIsForceUpdate(json.getInt("isForceUpdate"));
					checkVersion.setVersionLastModifyTime(json.getString("versionLastModifyTime"));
					responseObj.setCheckVersion(checkVersion);
				}
				// Marks that parsing finished, whatever status_code the server sent.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

	}

	public static class ForcheUpdateResponse extends HttpResponse {
		private static final long serialVersionUID = 3946402448890080750L;

		private CheckVersion checkVersion;

		public CheckVersion getCheckVersion() {
			return checkVersion;
		}

		public void setCheckVersion(CheckVersion checkVersion) {
			this.checkVersion = checkVersion;
		}
	}

	private class HttpRequestPackage extends BaseRequestPackage {

		@Override
		public String getUrl() {
			return "https://app.service.example/update/getVersionInfo?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}

	}
}
