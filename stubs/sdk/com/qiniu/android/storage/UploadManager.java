// Replacement for the Qiniu Android SDK (com.qiniu.android), whose real upload dials Qiniu's public hosts.
// put() uploads the file bytes to the replacement server (system property norbelix.server):
// POST {norbelix.server}/qiniu/upload?token=T&key=K, and reports the server's HTTP status.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

public class UploadManager {

	/**
	 * 在后台线程上传文件，完成后在主线程调用 handler.complete(key, info, response)
	 * @param options 未使用
	 */
	public void put(final String filePath, final String key, final String token,
			final UpCompletionHandler handler, Object options) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status;
				JSONObject response = null;
				try {
					String server = System.getProperty("norbelix.server");
					if (server == null) {
						throw new IOException("norbelix.server is not set");
					}
					URL url = new URL(server + "/qiniu/upload?token=" + URLEncoder.encode(token, "UTF-8")
							+ "&key=" + URLEncoder.encode(key, "UTF-8"));
					// Unlike the Qiniu SDK, which posts a multipart form to Qiniu's upload hosts,
					// this sends the file as one raw octet-stream body to the server named in
					// norbelix.server.
					HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					OutputStream out = conn.getOutputStream();
					InputStream file = new FileInputStream(filePath);
					copy(file, out);
					file.close();
					out.close();
					status = conn.getResponseCode();
					InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					if (in != null) {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						copy(in, body);
						in.close();
						try {
							response = new JSONObject(body.toString("UTF-8"));
						} catch (JSONException e) {
							// 不是 JSON，response 留空
						}
					}
					conn.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					status = -1;
				}
				final ResponseInfo info = new ResponseInfo(status);
				final JSONObject json = response;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.complete(key, info, json);
					}
				});
			}
		}).start();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
