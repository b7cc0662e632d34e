/*
 * Records a voice message aimed at another user. request sends the voice URL, its duration, the
 * caller's open_id and secret_code, and a second user id, a_open_id, as a GET through
 * McHttpClient. The reply is parsed into an AttentionListTask.AttentionResponse, which is returned
 * as an HttpResponse.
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
 * 录留言
 * 
 */
public class UploadStayVoiceTask {
	/** 录留言 */
	public HttpResponse request(String open_id, String secret_code, long voiceTime, String voiceUrl, String a_open_id) throws AppException {
		Hashtable<String, Object> params = new Hashtable<>();
		params.put("voiceUrl", voiceUrl);
		// voiceTime is a long and is boxed to Long in the table. This code does not fix its unit.
		params.put("voiceTime", voiceTime);
		params.put("open_id", open_id);
		params.put("secret_code", secret_code);
		// a_open_id is a second user id sent alongside the caller's open_id; a null value here
		// throws NullPointerException like the others.
		params.put("a_open_id", a_open_id);

		HttpRequestPackage requestPackage = new HttpRequestPackage();
		ResponsePackage responsePackage = new AttentionToResponsePackage();
		// The response object comes from AttentionListTask. Because this package is typed to
		// HttpResponse, only the status code, message and ok are filled, and any fields
		// AttentionResponse adds are left untouched by this parser.
		AttentionListTask.AttentionResponse responseObj = new AttentionListTask.AttentionResponse();

		requestPackage.setParams(params);
		McHttpClient.request(requestPackage, responsePackage);
		responsePackage.getResponseData(responseObj);
		return responseObj;
	}

	private class AttentionToResponsePackage extends BaseResponsePackage<HttpResponse> {
		@Override
		protected void handleResponse(HttpResponse responseObj, String jsonStr) {
			LogUtil.e(UploadStayVoiceTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// 编码
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				// 信息
				responseObj.setMsg(jsonObj.getString("msg"));
				// ok is reached only when both keys parsed; a JSONException is printed and leaves
				// ok unset.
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
			return "https://app.backend.example/qiniu/uploadStayVoice?";
		}

		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
	}
}
