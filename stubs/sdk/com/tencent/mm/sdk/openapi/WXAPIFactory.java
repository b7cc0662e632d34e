// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): creates the IWXAPI. Here it also plays the
// WeChat app: every request is accepted and answered ERR_OK by starting <package>.wxapi.WXEntryActivity
// with the answer in the intent, as WeChat does. A sign-in answers the code "wxcode_" + the account signed
// in to WeChat on this device (system property norbelix.sso.account, default "tester"). The user's answer on
// the WeChat screen is the system property norbelix.sso.answer: "ok" (default), "cancel" or "deny".
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context.getApplicationContext());
	}

	private static class WXApi implements IWXAPI {
		private final Context context;

		WXApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			final Intent intent = new Intent();
			intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("wx_transaction", req.transaction);
			String answer = System.getProperty("norbelix.sso.answer", "ok");
			// -4 is WeChat's ERR_AUTH_DENIED
			intent.putExtra("wx_errcode", "cancel".equals(answer) ? BaseResp.ErrCode.ERR_USER_CANCEL
					: "deny".equals(answer) ? -4 : BaseResp.ErrCode.ERR_OK);
			if (req instanceof SendAuth.Req) {
				intent.putExtra("wx_type", "auth");
				intent.putExtra("wx_code", "wxcode_" + System.getProperty("norbelix.sso.account", "tester"));
				intent.putExtra("wx_state", ((SendAuth.Req) req).state);
			} else {
				intent.putExtra("wx_type", "share");
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					context.startActivity(intent);
				}
			});
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			String type = intent.getStringExtra("wx_type");
			BaseResp resp;
			if ("auth".equals(type)) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra("wx_code");
				auth.state = intent.getStringExtra("wx_state");
				resp = auth;
			} else if ("share".equals(type)) {
				resp = new SendMessageToWX.Resp();
			} else {
				return false;
			}
			resp.errCode = intent.getIntExtra("wx_errcode", BaseResp.ErrCode.ERR_OK);
			resp.transaction = intent.getStringExtra("wx_transaction");
			handler.onResp(resp);
			return true;
		}
	}
}
