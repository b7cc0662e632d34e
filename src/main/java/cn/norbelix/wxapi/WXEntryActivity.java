/*
 * Receives WeChat SDK callbacks through handleIntent, called in both onCreate and onNewIntent, and
 * sorts them in onResp. A successful authorization sends its code to the background thread. That
 * thread trades the code for a token, fetches the profile, copies the token fields onto it, and
 * broadcasts the outcome within this package, then finishes the activity on the UI thread. A
 * cancelled login only dismisses LoginActivity's progress dialog, and other login errors broadcast
 * a failure. Any other response goes to the static share listener when one is set.
 */
package cn.norbelix.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import cn.norbelix.entity.User;
import cn.norbelix.protocol.RequestWxTokenTask;
import cn.norbelix.protocol.RequestWxUserInfoTask;
import cn.norbelix.ui.activity.LoginActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.BaseWorkerFragmentActivity;

/**
 * 微信回调界面：微信登录授权和分享的结果都交到这里。
 * 登录：用授权码换 token，再取用户信息，以广播 cn.norbelix.action_wx_login_code（isSuccess、user）交给 LoginActivity。
 * 分享：结果交给 listener。
 */
public class WXEntryActivity extends BaseWorkerFragmentActivity implements IWXAPIEventHandler {
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
	private final int MSG_BACK_GET_USERINFO = 1;
	private final int MSG_FINISH = 2;

	public interface OnShareListener {
		void onSuccess();

		void onFail();

		void onCancel();
	}

	/** 分享结果的监听，由发起分享的一方设置 */
	public static OnShareListener listener;

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest callback intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			// The activity stays open on success; it finishes from handleUiMessage once the
			// background lookup is done.
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				Message msg = new Message();
				msg.what = MSG_BACK_GET_USERINFO;
				msg.obj = ((SendAuth.Resp) resp).code;
				sendBackgroundMessage(msg);
				return;
			}
			if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				if (LoginActivity.loginInstance != null) {
					LoginActivity.loginInstance.dismissProgressDialog();
				}
			} else {
				// Any error other than cancellation is reported as a failed login with a null
				// user.
				sendLoginResult(null);
			}
		} else if (listener != null) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				listener.onSuccess();
			} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				listener.onCancel();
			} else {
				listener.onFail();
			}
		}
		// Every path except a successful authorization, which returned above, reaches this line.
		finish();
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case MSG_BACK_GET_USERINFO:
			// user stays null unless both requests succeed, so a failed response or an
			// AppException is broadcast as a failed login.
			User user = null;
			try {
				RequestWxTokenTask.GetWXTokenResponse tokenResponse = new RequestWxTokenTask()
						.request(APP_ID, APP_SECRET, (String) msg.obj, "authorization_code");
				if (tokenResponse != null && tokenResponse.isOk()) {
					User token = tokenResponse.getUserInfo();
					RequestWxUserInfoTask.GetWXUserInfoResponse infoResponse = new RequestWxUserInfoTask()
							.request(token.getAccessToken(), token.getOpenid());
					if (infoResponse != null && infoResponse.isOk()) {
						user = infoResponse.getUserInfo();
						// The profile holds only user data, so the token fields from the first
						// response are copied onto it.
						user.setAccessToken(token.getAccessToken());
						user.setExpiresIn(token.getExpiresIn());
						user.setRefreshToken(token.getRefreshToken());
						user.setScope(token.getScope());
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			sendLoginResult(user);
			// finish must run on the main thread, so it is posted as a UI message from this
			// background thread.
			sendEmptyUiMessage(MSG_FINISH);
			break;
		default:
			break;
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		if (msg.what == MSG_FINISH) {
			finish();
		}
	}

	/**
	 * 把微信登录结果广播给 LoginActivity，user 为 null 表示失败
	 */
	private void sendLoginResult(User user) {
		Intent intent = new Intent("cn.norbelix.action_wx_login_code");
		// Delivery is limited to receivers in this app.
		intent.setPackage(getPackageName());
		intent.putExtra("isSuccess", user != null);
		if (user != null) {
			intent.putExtra("user", user);
		}
		sendBroadcast(intent);
	}
}
