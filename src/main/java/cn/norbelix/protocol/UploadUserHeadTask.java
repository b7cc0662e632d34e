/*
 * Uploads a user head image as a multipart POST and returns a response holding the server's status
 * code. request puts the File into a parameter table under "file". HttpRequestPackage reads it
 * back when the client asks for the POST entity and wraps it as a "photo" part. McHttpClient sends
 * the request and fills HttpResponsePackage, whose handleResponse parses status_code into the
 * ModifyUserHeadResponse handed to getResponseData.
 */
package cn.norbelix.protocol;

import cn.norbelix.base.BaseRequestPackage;
import cn.norbelix.base.BaseResponsePackage;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.ResponsePackage;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.io.File;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传用户头像
 * */
public class UploadUserHeadTask {
	
	public ModifyUserHeadResponse request(File head) throws AppException{
		Hashtable<String, Object> paramsTable = new Hashtable<String, Object>();
		paramsTable.put("file", head);
		
		HttpRequestPackage hrp = new HttpRequestPackage();
		ResponsePackage response = new HttpResponsePackage();
		ModifyUserHeadResponse result = new ModifyUserHeadResponse();
		hrp.setParams(paramsTable);
		// The response package goes to the client first, and only then is it asked to fill result.
		// This order must hold so the parsed data exists before it is copied.
		McHttpClient.request(hrp, response);
		response.getResponseData(result);
		return result;
	}
	
	private class HttpResponsePackage extends BaseResponsePackage<ModifyUserHeadResponse>{

		@Override
		protected void handleResponse(ModifyUserHeadResponse responseObj, String jsonStr) {
			// Reads status_code from the JSON body; result is not set here. setOk(true) is skipped
			// when parsing throws.
			LogUtil.e(this.getClass().getSimpleName(), "jsonStr：" + jsonStr);
			try {
				responseObj.setStatusCode(new JSONObject(jsonStr).getInt("status_code"));
				responseObj.setOk(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static class ModifyUserHeadResponse extends HttpResponse {

		/**
		 * Nothing in this file writes result, so it keeps its default false unless a caller sets
		 * it.
		 */
		private boolean result;
		
		public void setResult(boolean result) {
			this.result = result;
		}
		public boolean getResult() {
			return result;
		}
	}
	
	private class HttpRequestPackage extends BaseRequestPackage{

		@Override
		public String getUrl() {
			return "";
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public HttpEntity getPostRequestEntity() {
			Hashtable<String, Object> params = this.getParams();
			MultipartEntity mulEntity = null;
			// A null or empty table leaves the entity null, so the POST is made with no body.
			if(params != null && params.size() > 0){
				try {
					// A value stored under "file" that is not a File throws ClassCastException
					// here, and the catch below turns it into a null entity.
					File head = (File)params.get("file");
					mulEntity = new MultipartEntity(); // 文件传输
					// The server sees the part name "photo"; "file" is only the key shared with
					// request().
					mulEntity.addPart("photo", new FileBody(head));
				} catch (Exception e) {
					e.printStackTrace();
					mulEntity = null;
				}	
			}
			return mulEntity;
		}
		
		@Override
		public int getRequestType() {
			return TYPE_POST;
		}
		
	}
}
