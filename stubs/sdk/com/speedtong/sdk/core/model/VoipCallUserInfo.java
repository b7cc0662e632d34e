// Stand-in for the cloopen "speedtong" VoIP SDK (com.speedtong.sdk): the caller's display data. The
// stand-in shows no caller name, so the nickname is only kept.
package com.speedtong.sdk.core.model;

public class VoipCallUserInfo {
	private String nickName;

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
