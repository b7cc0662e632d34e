// Stand-in for the cloopen "speedtong" VoIP SDK (com.speedtong.sdk): the login parameters.
package com.speedtong.sdk;

import android.app.PendingIntent;

import com.speedtong.sdk.core.model.VoipCallUserInfo;
import com.speedtong.sdk.core.voip.listener.OnVoipListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录参数，全部存放在 getInitializeParams() 这张表里；表被清空后参数即失效。
 * sid 是本机登录的 VoIP 账号，别人呼叫的就是这个账号。
 */
public class ECInitialize {
	private final Map<String, Object> params = new HashMap<String, Object>();

	public Map<String, Object> getInitializeParams() {
		return params;
	}

	/** 本次登录的 VoIP 账号 */
	public String getVoip() {
		return (String) params.get("sid");
	}

	public void setServerIP(String serverIP) {
		params.put("serverIP", serverIP);
	}

	public void setServerPort(int serverPort) {
		params.put("serverPort", serverPort);
	}

	public void setSid(String sid) {
		params.put("sid", sid);
	}

	public void setSidToken(String sidToken) {
		params.put("sidToken", sidToken);
	}

	public void setSubId(String subId) {
		params.put("subId", subId);
	}

	public void setSubToken(String subToken) {
		params.put("subToken", subToken);
	}

	public void setOnECDeviceConnectListener(ECDevice.OnECDeviceConnectListener listener) {
		params.put("connectListener", listener);
	}

	public void setVoipCallUserInfo(VoipCallUserInfo userInfo) {
		params.put("userInfo", userInfo);
	}

	public void setPendingIntent(PendingIntent pendingIntent) {
		params.put("pendingIntent", pendingIntent);
	}

	public void setOnECVoipListener(OnVoipListener listener) {
		params.put("voipListener", listener);
	}

	ECDevice.OnECDeviceConnectListener getConnectListener() {
		return (ECDevice.OnECDeviceConnectListener) params.get("connectListener");
	}

	PendingIntent getPendingIntent() {
		return (PendingIntent) params.get("pendingIntent");
	}

	OnVoipListener getVoipListener() {
		return (OnVoipListener) params.get("voipListener");
	}
}
