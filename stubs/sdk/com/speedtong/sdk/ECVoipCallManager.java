// Stand-in for the cloopen "speedtong" VoIP SDK (com.speedtong.sdk): the call manager of ECDevice.
package com.speedtong.sdk;

/**
 * 本机账号的呼叫操作，全部交给 VoipNetwork；结果经双方的 OnVoipListener 上报
 */
public class ECVoipCallManager {

	/** 呼叫 voipAccount，返回呼叫 id；随后上报 Proceeding、Alerting（对方不在线则 Failed） */
	public String makeCall(ECDevice.CallType callType, String voipAccount) {
		return VoipNetwork.call(ECDevice.getAccount(), voipAccount);
	}

	public void acceptCall(String callId) {
		VoipNetwork.accept(callId);
	}

	public void rejectCall(String callId, int reason) {
		VoipNetwork.reject(callId, reason);
	}

	public void releaseCall(String callId) {
		VoipNetwork.release(callId);
	}
}
