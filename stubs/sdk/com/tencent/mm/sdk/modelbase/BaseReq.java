// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	/** 请求的唯一标识，原样带回响应 */
	public String transaction;
}
