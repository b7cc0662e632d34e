// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	/** 把请求交给微信；微信处理完后启动本应用的 .wxapi.WXEntryActivity，带回响应 */
	boolean sendReq(BaseReq req);

	/** 取出 intent 中的微信响应交给 handler；不是微信的 intent 返回 false */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
