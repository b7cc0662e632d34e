/*
 * Base for response handlers: it keeps the raw body bytes given through setContext and, in
 * getResponseData, decodes them to text and passes them to the subclass's handleResponse. First it
 * reads the JSON status_code; 100 or 101 clears the stored login, relaunches the app and kills the
 * current process.
 */
package cn.norbelix.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.norbelix.app.MCApplication;
import cn.norbelix.http.ResponsePackage;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PreferenceUtils;

import com.wangpai.framework.base.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponsePackage<T> implements ResponsePackage<T> {

	private byte[] mData;

	@Override
	public void getResponseData(T uiHandler) {
		// Null or empty bodies skip handleResponse; exceptions from it are caught and logged with
		// the body.
		if (mData != null && mData.length > 0) {
			String source = new String(mData);
			try {
				String jsonStr = new String(mData);
				LogUtil.d("response", jsonStr);

				if (checkTokenEffective(jsonStr)) {
					handleResponse(uiHandler, jsonStr);
				} else {
					handleResponse(uiHandler, "需要重新登录");
				}

			} catch (Exception e) {
				LogUtil.d("response", "error_source:" + source);
				e.printStackTrace();
			}
		}

	}

	/**
	 * 检测口令是否有效
	 */
	private boolean checkTokenEffective(String jsonStr) {
		boolean valid = true;

		try {
			// A body that is not JSON or lacks status_code throws here and counts as valid, so it
			// reaches handleResponse unchanged.
			JSONObject json = new JSONObject(jsonStr);
			int statusCode = json.getInt("status_code");
			if (statusCode == 100 || statusCode == 101) {
				// 需要重新启动
				reStart(statusCode);

				valid = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}

		return valid;
	}

	private void reStart(int statusCode) {
		PreferenceUtils.writeUserInfo(MCApplication.getContext(), "");
		PreferenceUtils.writeUserSecretCode(MCApplication.getContext(), "");
		AppUtil.gc();

		restartApp(statusCode);

		int myPid = android.os.Process.myPid();
		android.os.Process.killProcess(myPid);
	}

	private void restartApp(int statusCode) {
		Context context = MCApplication.getContext();
		PreferenceUtils.writeShowAuthLogin(context, true);
		
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
		intent.putExtra("code", statusCode);
		// Needed because the application context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void setContext(byte[] data) {
		this.mData = data;
	}

	protected abstract void handleResponse(T uiHandler, String jsonStr);

}
