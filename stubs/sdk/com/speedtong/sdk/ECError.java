// Stand-in for the cloopen "speedtong" VoIP SDK (com.speedtong.sdk): the error handed to onDisconnect.
package com.speedtong.sdk;

public class ECError {
	public String errorCode;
	public String errorMsg;

	public ECError(String errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}
}
