/*
 * Holds a request's parameters in a Hashtable and turns them into a URL query string or a UTF-8
 * form body, depending on which getter the request code calls. getRequestType returns GET unless a
 * subclass overrides it.
 */
package cn.norbelix.base;

import cn.norbelix.http.AbstractRequestPackage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 接口请求的基类：参数放在Hashtable中（值为String、Integer或Long），
 * GET时拼成URL查询串，POST时作为表单提交，均为UTF-8编码。默认GET。
 */
public abstract class BaseRequestPackage extends AbstractRequestPackage {

	/**
	 * Hashtable rejects null keys and values, so every entry has a real value and String.valueOf
	 * never yields "null" here.
	 */
	private Hashtable<String, Object> mParams;

	public Hashtable<String, Object> getParams() {
		return mParams;
	}

	public void setParams(Hashtable<String, Object> params) {
		this.mParams = params;
	}

	@Override
	public int getRequestType() {
		return TYPE_GET;
	}

	/**
	 * key=value&...，键和值按UTF-8做URL编码；没有参数时为""。
	 */
	@Override
	public String getGetRequestParams() {
		if (mParams == null || mParams.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			// Hashtable iteration order is unspecified, so parameters may not keep insertion
			// order. For example, {name="a b", age=3} can give "name=a+b&age=3" or the reverse,
			// since URLEncoder writes a space as '+'.
			for (Map.Entry<String, Object> entry : mParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java runtime must support, so this conversion to an
			// unchecked exception is not reached in practice.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * UTF-8表单实体；没有参数时为null。
	 */
	@Override
	public HttpEntity getPostRequestEntity() {
		if (mParams == null || mParams.isEmpty()) {
			// With no parameters this returns null, not an empty entity, and the caller has to
			// handle that.
			return null;
		}
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, Object> entry : mParams.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
		}
		try {
			return new UrlEncodedFormEntity(pairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
