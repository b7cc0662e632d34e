/*
 * Requests a voice upload signature with a GET carrying the voice URL, open_id, secret_code and
 * version parameters. request builds the parameter table, HttpRequestPackage supplies the endpoint
 * and the GET type, and McHttpClient.request executes it and feeds AttentionToResponsePackage.
 * That package's handleResponse parses status_code and msg into the VoiceSignResponse returned to
 * the caller. The parsing shown here never writes the response's url field.
 */
package cn.norbelix.protocol;

import android.content.Context;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;
import cn.norbelix.utils.AppUtil;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 七牛上传录音
 * 获得音频签名
 */
public class VoiceSignTask {
	
	public VoiceSignResponse request(Context context, String open_id, String secret_code, String voiceUrl) throws AppException {
		Hashtable<String, Object> paramsTable = new Hashtable<String, Object>();
		paramsTable.put("voiceUrl", voiceUrl);
		paramsTable.put("open_id", open_id);
		paramsTable.put("secret_code", secret_code);
        // AppUtil adds its entries to the same table before it is attached to hrp, so they are
        // sent with the other parameters.
        AppUtil.putVersionParam(paramsTable, context);
		
		HttpRequestPackage hrp = new HttpRequestPackage();
		ResponsePackage response = new AttentionToResponsePackage();
		VoiceSignResponse result = new VoiceSignResponse();
		hrp.setParams(paramsTable);
		McHttpClient.request(hrp, response);
		response.getResponseData(result);
		return result;
	}
	
	private class AttentionToResponsePackage extends BaseResponsePackage<VoiceSignResponse>{

		@Override
		protected void handleResponse(VoiceSignResponse responseObj, String jsonStr) {
			LogUtil.e(VoiceSignTask.class.getSimpleName(), "jsonStr：" + jsonStr);
			try {
				// Both status_code and msg must be present; if either is missing, getInt or
				// getString throws JSONException and setOk(true) is not reached.
				JSONObject jsonObj = new JSONObject(jsonStr);
				
				responseObj.setStatusCode(jsonObj.getInt("status_code"));
				responseObj.setMsg(jsonObj.getString("msg"));
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static class VoiceSignResponse extends HttpResponse {
		/**
		 * Pins the serialization version of this response type.
		 */
		private static final long serialVersionUID = -8634015139631724440L;
		private String url;

		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
	}
	
	private class HttpRequestPackage extends BaseRequestPackage{

		@Override
		public String getUrl() {
			return "https://app.voiceapp.example/qiniu/uploadVoiceSignature?";
		}
		
		@Override
		public int getRequestType() {
			return TYPE_GET;
		}
		
	}
}
