// Stand-in for the Mob SMS verification SDK (cn.smssdk). getVerificationCode asks the replacement server
// (system property norbelix.server) to text a code to the phone: POST {norbelix.server}/sms/send?phone=P.
// The code lands in that phone's inbox on the server; the server checks it later.
package cn.smssdk;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;

	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

	/** 此替身不需要应用的 key 和 secret */
	public static void initSDK(Context context, String appKey, String appSecret) {
	}

	public static void registerEventHandler(EventHandler handler) {
		handlers.add(handler);
	}

	public static void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	/** 在后台线程请求发送验证码，结果经 EventHandler.afterEvent(EVENT_GET_VERIFICATION_CODE, ...) 返回 */
	public static void getVerificationCode(String country, final String phone) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = RESULT_COMPLETE;
				Object data = null;
				try {
					String server = System.getProperty("norbelix.server");
					if (server == null) {
						throw new IOException("norbelix.server is not set");
					}
					URL url = new URL(server + "/sms/send?phone=" + URLEncoder.encode(phone, "UTF-8"));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.getOutputStream().close();
					int status = conn.getResponseCode();
					if (status != 200) {
						result = RESULT_ERROR;
						data = error(status, "HTTP " + status);
					}
					conn.disconnect();
				} catch (IOException e) {
					result = RESULT_ERROR;
					data = error(-1, e.toString());
				}
				for (EventHandler handler : handlers) {
					handler.afterEvent(EVENT_GET_VERIFICATION_CODE, result, data);
				}
			}
		}).start();
	}

	private static Throwable error(int status, String detail) {
		JSONObject json = new JSONObject();
		try {
			json.put("status", status);
			json.put("detail", detail);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new Throwable(json.toString());
	}
}
