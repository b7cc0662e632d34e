// Stand-in for the cloopen "speedtong" VoIP SDK (com.speedtong.sdk): the call event listener.
package com.speedtong.sdk.core.voip.listener;

import com.speedtong.sdk.ECDevice;
import com.speedtong.sdk.VoipCall;

/**
 * 呼叫事件回调。此替身只会调用 onCallEvents，其余方法是接口的一部分
 */
public interface OnVoipListener {
	void onSwitchCallMediaTypeResponse(String callId, ECDevice.CallType callType);

	void onSwitchCallMediaTypeRequest(String callId, ECDevice.CallType callType);

	void onFirewallPolicyEnabled();

	void onDtmfReceived(String callId, char dtmf);

	void onCallVideoRatioChanged(String callId, int width, int height);

	void onCallMediaInitFailed(String callId, int reason);

	void onCallEvents(VoipCall call);
}
