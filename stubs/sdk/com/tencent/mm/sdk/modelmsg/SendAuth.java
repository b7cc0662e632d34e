// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): the sign-in (authorisation) request and answer.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		/** 授权码，应用拿它换 access_token */
		public String code;
		public String state;
	}
}
