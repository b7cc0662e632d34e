/*
 * Registers a new avatar for the user by sending a path string. request sends the path, open_id
 * and secret_code as a GET through McHttpClient. AttentionToResponsePackage fills an
 * UploadHeadIconResponse with the status code and message. The response subclass has no fields
 * beyond those of HttpResponse.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传头像
 * 
 */
public class UploadHeadIconTask {

	public UploadHeadIconResponse request(String open_id, String secret_code, String path) throws AppException {
		Hashtable<String, Object> params = new Hashtable<>();
		// Only the path string goes into the parameters; no file contents are read or sent by this
		// method. A null path makes put throw NullPointerException.
		params.put("path", path);
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new AttentionToResponsePackage();
		UploadHeadIconResponse responseObj = new UploadHeadIconResponse();

		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	/**
	 * Going by its code, this parser handles the avatar reply and sets only status_code, msg and
	 * ok.
	 */
	private class AttentionToResponsePackage extends BaseResponsePackage<UploadHeadIconResponse> {
		@Override
		protected void handleResponse(UploadHeadIconResponse responseObj, String jsonStr) {
			LogUtil.e(UploadHeadIconTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 编码
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 信息
				responseObj.setMsg(jsonObj.getString("msg"));
				// ok means the reply parsed, not that the avatar changed; the status code carries
				// that.
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// *********************************************************************************
	// ******************************* 请求信息配置 *************************************
	// *********************************************************************************
	/**
	 * 请求地址配置
	 */
	private class HttpRequestPackage extends BaseRequestPackage {
		@Override
		public String getUrl() {
			return "https://app.backend.example/qiniu/uploadNewHeader?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}

	// ****************************************************************************************
	// ******************************* 响应结果封装 *********************************************
	// ****************************************************************************************
	public static class UploadHeadIconResponse extends HttpResponse {
		/**
		 * Fixed serial id for a subclass that adds no fields.
		 */
		private static final long serialVersionUID = 1L;
	}

}
