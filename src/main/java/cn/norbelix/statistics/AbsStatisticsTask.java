/*
 * Base for one-shot statistics reports whose instance acts as both the request package and the
 * response package for McHttpClient. execute checks network availability and canSend, lets the
 * subclass fill mParams through initParams, and rejects an empty URL. It then sends the object
 * through McHttpClient.requestWithoutCheck, and each failing step reports a reason to onFaile.
 * Response bytes come back through setContext, which passes non-null data on to doWithResult and
 * then handleResponse, and sends null to onFaile. getRequestHeaders rebuilds mHeaders on every
 * call, and toString prints headers only once that has happened.
 */
package cn.norbelix.statistics;

import android.content.Context;
import android.text.TextUtils;

import cn.norbelix.app.MCApplication;
import cn.norbelix.http.McHttpClient;
import cn.norbelix.http.RequestPackage;
import cn.norbelix.http.ResponsePackage;
import cn.norbelix.utils.AppUtil;

import com.wangpai.framework.base.LogUtil;
import com.wangpai.framework.utils.NetWorkUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 这是专门用来统计App各种数值的Task, 都是一次性发完
 */
public abstract class AbsStatisticsTask implements ResponsePackage, RequestPackage{
	public static final String TAG = AbsStatisticsTask.class.getSimpleName();
	
	protected Hashtable<String, Object> mParams;
	private Hashtable<String, String> mHeaders;
	protected Context mContext;
	
	public AbsStatisticsTask(Context context) {
		super();
		mContext = context;
	}
	
	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> getParams() {
		return mParams;
	}
	@SuppressWarnings("unchecked")
	public void setParams(Hashtable<String, Object> requestParams) {
		this.mParams = requestParams;
	}
	
	@Override
	public Hashtable<String, String> getRequestHeaders() {
		// A fresh table is built on each call, so mHeaders stays null until the client first asks
		// for headers.
		mHeaders = new Hashtable<String, String>();
		mHeaders.put("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
		mHeaders.put("Content-Type", "application/x-www-form-urlencoded");

		int versionCode = AppUtil.getVersionCode(mContext);
		String channelId = AppUtil.getChannelId(mContext);
		
		// Version code and channel id are sent as headers on every statistics request.
		mHeaders.put("VERSIONCODE", String.valueOf(versionCode));
		mHeaders.put("CHANNELID", channelId);
		return mHeaders;
	}
	@Override
	public String getGetRequestParams() {
		if(mParams != null && mParams.size() > 0){
			
			StringBuilder paramsStr = new StringBuilder();
			Set<String> ks = mParams.keySet();
			for (String key : ks) {
				// Values are appended through their toString as they are, in Hashtable key order.
				// For example, {a=1, b=2} gives "a=1&b=2&" here, and the next line trims it to
				// "a=1&b=2".
				paramsStr.append(key).append("=").append(mParams.get(key)).append("&");
			}
			paramsStr.deleteCharAt(paramsStr.length() - 1);
			return paramsStr.toString();
		}
		return "";
	}
	@Override
	public HttpEntity getPostRequestEntity() {
		Hashtable<String, Object> params = this.getParams();
		UrlEncodedFormEntity urlEntity = null;
		if(params != null && params.size() > 0){
			ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
			Set<String> ks = params.keySet();
			for (String key : ks) {
				// Each value must be a String; any other type throws ClassCastException, which
				// this method does not catch.
				BasicNameValuePair basicNameValuePair = new BasicNameValuePair(key, (String)params.get(key));
				postParams.add(basicNameValuePair);
			}
			try {
				urlEntity = new UrlEncodedFormEntity(postParams, "utf-8");
			} catch (UnsupportedEncodingException e) {
				// An unsupported encoding leaves urlEntity null, so the POST has no body.
				return urlEntity;
			}
		}
		return urlEntity;
	}
	
	@Override
	public String getUrl() {
		return "";
	}
	@Override
	public int getRequestType() {
		return TYPE_POST;
	}
	
	@Override
	public Hashtable<String, Object> getSettings() {
		Hashtable<String, Object> setting = new Hashtable<String, Object>();
		String networkType = NetWorkUtil.getNetworkType(MCApplication.getContext());
		// On wifi both timeouts are 10000 ms; on any other network type they are 16000 ms. The
		// network type is read from the application context, not mContext.
		if("wifi".equals(networkType)){
			setting.put("conn-timeout", 1000 * 10);
			setting.put("socket-timeout", 1000 * 10);
		} else {
			setting.put("conn-timeout", 1000 * 16);
			setting.put("socket-timeout", 1000 * 16);
		}
		return setting;
	}
	
	@Override
	public void getResponseData(Object t) {
		// 此处不用实现
	}
	@Override
	public void setContext(byte[] responseContext) {
		// Null means no response was received and is reported as "server error". An empty array
		// passes this check, but doWithResult then ignores it without calling onFaile.
		if(responseContext != null)
			doWithResult(responseContext);
		else
			onFaile("server error");
	}
	public void doWithResult(byte[] responseContext) {
		if(responseContext != null && responseContext.length > 0){
			// Decodes the bytes with the platform default charset.
			String jsonStr = new String(responseContext);
			try {
				LogUtil.d("response", jsonStr);
				// Any exception from handleResponse is logged with the raw body and swallowed, and
				// onFaile is not called for it.
				handleResponse(jsonStr);
			} catch (Exception e) {
				LogUtil.d("response", "error_source:" + jsonStr);
				e.printStackTrace();
			}
		}
	}
	/**
	 * 解析服务端返回的数据
	 */
	public abstract void handleResponse(String jsonStr);
	/**
	 * Empty by default; subclasses override it to learn why execute or setContext gave up.
	 */
	public void onFaile(String reason){ };
	
	@Override
	public String toString() {
		StringBuilder paramsStr = new StringBuilder();
		paramsStr.append(this.getClass().getSimpleName());
		paramsStr.append("(");
		paramsStr.append("params-> ");
		paramsStr.append(this.getGetRequestParams());
		paramsStr.append("。 ");
		if(mHeaders != null && mHeaders.size() > 0){
			Set<String> ks = mHeaders.keySet();
			paramsStr.append("headers-> ");
			for (String key : ks) {
				paramsStr.append(key);
				paramsStr.append(":");
				paramsStr.append(mHeaders.get(key));
				paramsStr.append("; ");
			}
			// Drops the trailing space left by the last "; " separator.
			paramsStr.deleteCharAt(paramsStr.length() - 1);
		}
		paramsStr.append(")");
		return paramsStr.toString();
	}

	public void execute(){
		if(!NetWorkUtil.isNetworkAvailable(mContext)){
			onFaile("network error");
		} else if(!canSend()){
			onFaile("can't send");
		} else {
			// initParams receives the current mParams reference, which is null unless setParams
			// ran earlier. A subclass that builds a new table must store it with setParams, or it
			// is not sent.
			initParams(mParams);
			try {
				// The base getUrl returns an empty string, so a subclass must override it, or
				// execute stops here with "url illegal".
				if(TextUtils.isEmpty(getUrl())){
					onFaile("url illegal");
				} else  {
					LogUtil.d(TAG, toString());
					// The same object is passed as both request and response, so its overrides
					// supply the URL, headers and body and also receive the reply in setContext.
					McHttpClient.requestWithoutCheck(this, this, false);
				}
			} catch (Exception e) {
				// Any exception from getUrl or the send is reported as "server error".
				onFaile("server error");
			}
		}
	}
	
	/**
	 * 发送前调用, 填充服务端要的内容
	 *  @param params 当前的mParams
	 */
	public abstract void initParams(Hashtable<String, Object> params);
	
	/**
	 * 是否可以发送过去
	 */
	public boolean canSend(){
		// The default allows every send; subclasses override it to skip reports.
		return true;
	}
}
