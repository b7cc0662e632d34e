// Stand-in for the cloopen "speedtong" VoIP SDK (com.speedtong.sdk): the call states it reports.
package com.speedtong.sdk.core;

/**
 * 通话状态，随 OnVoipListener.onCallEvents 上报
 */
public enum ECCallState {
	ECallProceeding, ECallAlerting, ECallAnswered, ECallFailed, ECallReleased
}
