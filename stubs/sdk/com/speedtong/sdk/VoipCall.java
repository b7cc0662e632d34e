// Stand-in for the cloopen "speedtong" VoIP SDK (com.speedtong.sdk): one call event.
package com.speedtong.sdk;

import com.speedtong.sdk.core.ECCallState;

/**
 * 一次呼叫事件：状态和原因（ECDevice.Reason 的 status，无原因时为 0）
 */
public class VoipCall {
	private final ECCallState ecCallState;
	private final int reason;

	VoipCall(ECCallState ecCallState, int reason) {
		this.ecCallState = ecCallState;
		this.reason = reason;
	}

	public ECCallState getEcCallState() {
		return ecCallState;
	}

	public int getReason() {
		return reason;
	}
}
