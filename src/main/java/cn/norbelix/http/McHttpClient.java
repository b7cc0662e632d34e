/*
 * Sends HTTP requests described by a RequestPackage through HttpURLConnection. request and
 * requestWithoutCheck read the whole body into memory and pass it to a ResponsePackage, while
 * download streams the body to a listener in chunks. All three go through open, which builds the
 * URL, may point it at the host from the norbelix.server property, applies timeouts and headers,
 * sends any POST body and rejects every status other than 200. Each connection is disconnected in
 * a finally block.
 */
package cn.norbelix.http;

import android.text.TextUtils;

import cn.norbelix.app.MCApplication;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;
import com.wangpai.framework.utils.NetWorkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * 发送RequestPackage描述的请求：GET为getUrl()+getGetRequestParams()，POST提交getPostRequestEntity()。
 * 设置了系统属性norbelix.server（如http://127.0.0.1:8080）时，请求改发到该地址，保留原URL的路径和查询串。
 */
public class McHttpClient {

	private static final String TAG = "McHttpClient";
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Used when the package returns no settings table, or a table without an Integer for a key.
	 */
	private static final int DEFAULT_TIMEOUT = 1000 * 16;

	/**
	 * 下载进度回调，data[offset, offset+count)为本次读到的数据，progress为0-100（长度未知时为0）。
	 */
	public interface IDownloadListener {
		void onProgressChanged(byte[] data, int offset, int count, int progress);
	}

	/**
	 * 检查网络后发送请求，应答内容交给response.setContext。
	 * 
	 * @throws AppException 网络不可用、连接失败或应答不是200
	 */
	@SuppressWarnings("rawtypes")
	public static void request(RequestPackage request, ResponsePackage response) throws AppException {
		if (!NetWorkUtil.isNetworkAvailable(MCApplication.getContext())) {
			throw new AppException("network unavailable");
		}
		// Passes throwError as true, so any failure from here reaches the caller as an
		// AppException and never as a null context.
		requestWithoutCheck(request, response, true);
	}

	/**
	 * 不检查网络直接发送请求。
	 * 
	 * @param throwError 失败时是否抛出AppException；为false时改为response.setContext(null)
	 */
	@SuppressWarnings("rawtypes")
	public static void requestWithoutCheck(RequestPackage request, ResponsePackage response, boolean throwError)
			throws AppException {
		byte[] data;
		try {
			HttpURLConnection conn = open(request);
			try {
				// Only a connection that already answered 200 reaches this read; disconnect runs
				// even when the read throws.
				data = readAll(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "request failed: " + e);
			if (throwError) {
				throw new AppException(e);
			}
			// With throwError false the caller sees no exception, so the ResponsePackage must
			// handle a null context as the failure signal.
			response.setContext(null);
			return;
		}
		response.setContext(data);
	}

	/**
	 * 下载，读到的数据分块交给listener。
	 * 
	 * @throws AppException 连接失败、读取中断或应答不是200
	 */
	public static void download(RequestPackage request, IDownloadListener listener) throws AppException {
		try {
			HttpURLConnection conn = open(request);
			try {
				// getContentLength gives -1 when the server sends no length, which keeps progress
				// at 0 for the whole download.
				long length = conn.getContentLength();
				InputStream in = conn.getInputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				long total = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					total += count;
					// total * 100 is computed as a long so large files cannot overflow; for
					// example 50000 of 200000 bytes gives 25. If the body is longer than the
					// stated length, the value can go above 100.
					int progress = length > 0 ? (int) (total * 100 / length) : 0;
					// The same buffer is reused for each chunk, so the listener must copy or write
					// the bytes before it returns.
					listener.onProgressChanged(buffer, 0, count, progress);
				}
				in.close();
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "download failed: " + e);
			throw new AppException(e);
		}
	}

	/**
	 * 建立连接并发出请求，应答码不是200时抛出IOException。
	 */
	private static HttpURLConnection open(RequestPackage request) throws IOException {
		boolean post = request.getRequestType() == RequestPackage.TYPE_POST;
		String url = request.getUrl();
		if (!post) {
			String params = request.getGetRequestParams();
			// Parameters are appended as they are, so getGetRequestParams must start with its own
			// "?" and be encoded already; "/api" plus "?a=1" becomes "/api?a=1".
			if (params != null) {
				url = url + params;
			}
		}
		// The property is read on every request, so setting or clearing it at run time takes
		// effect on the next call.
		String server = System.getProperty("norbelix.server");
		HttpURLConnection conn;
		if (TextUtils.isEmpty(server)) {
			conn = (HttpURLConnection) new URL(url).openConnection();
		} else {
			// 改发到norbelix.server，直连，不走http.proxyHost代理
			url = redirect(server, url);
			conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		}
		LogUtil.d(TAG, (post ? "POST " : "GET ") + url);

		int connTimeout = DEFAULT_TIMEOUT;
		int socketTimeout = DEFAULT_TIMEOUT;
		Hashtable<String, Object> settings = request.getSettings();
		if (settings != null) {
			// A value of any other type, such as a Long or a String, is ignored and the 16-second
			// default stays.
			if (settings.get(AbstractRequestPackage.SETTING_CONN_TIMEOUT) instanceof Integer) {
				connTimeout = (Integer) settings.get(AbstractRequestPackage.SETTING_CONN_TIMEOUT);
			}
			if (settings.get(AbstractRequestPackage.SETTING_SOCKET_TIMEOUT) instanceof Integer) {
				socketTimeout = (Integer) settings.get(AbstractRequestPackage.SETTING_SOCKET_TIMEOUT);
			}
		}
		conn.setConnectTimeout(connTimeout);
		conn.setReadTimeout(socketTimeout);

		Hashtable<String, String> headers = request.getRequestHeaders();
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// Headers must be set here, before getOutputStream or getResponseCode opens the
				// connection, because they cannot be changed after that.
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}

		if (post) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			HttpEntity entity = request.getPostRequestEntity();
			// The Content-Type header comes from the entity, so a POST entity without a content
			// type is sent without that header.
			if (entity != null && entity.getContentType() != null) {
				conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			}
			OutputStream out = conn.getOutputStream();
			if (entity != null) {
				entity.writeTo(out);
			}
			out.close();
		} else {
			conn.setRequestMethod("GET");
		}

		// Any code other than 200, including other 2xx codes such as 204, becomes an IOException,
		// so callers cannot tell it apart from a network failure except by the message.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return conn;
	}

	/**
	 * 把URL的协议和主机换成server（如http://127.0.0.1:8080），保留路径和查询串。
	 */
	private static String redirect(String server, String url) throws IOException {
		// getFile keeps the path and query and drops the scheme, host, port and fragment; for a
		// URL with path and query "/api/x?y=1" the result is server + "/api/x?y=1". A URL with no
		// path gives an empty file, which is replaced by "/".
		String file = new URL(url).getFile();
		if (TextUtils.isEmpty(file)) {
			file = "/";
		}
		// The trailing slash is removed so that server plus a file starting with "/" does not give
		// a double slash.
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + file;
	}

	/**
	 * Reads until end of stream into a growing buffer, so the whole body is held in memory at
	 * once.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
