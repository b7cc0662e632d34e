/*
 * Singleton worker that initializes and logs in to the speedtong SDK (ECDevice) with the current
 * user's credentials, retrying every 10 s. connect() posts a background pass. If a user exists and
 * the SDK is uninitialized, the pass initializes it; on success it builds the login parameters,
 * listeners and incoming-call intent, then logs in. An init error or a platform disconnect
 * un-initializes the SDK and schedules a new pass. onVoipListener turns call state changes into
 * "cn.norbelix.callstate" broadcasts.
 */
package cn.norbelix.voice.mina;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import cn.norbelix.app.MCApplication;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.ui.activity.VoiceInCallActivity;
import cn.norbelix.utils.BaseWorkerClass;

import com.speedtong.sdk.ECDevice;
import com.speedtong.sdk.ECError;
import com.speedtong.sdk.ECInitialize;
import com.speedtong.sdk.VoipCall;
import com.speedtong.sdk.core.ECCallState;
import com.speedtong.sdk.core.model.VoipCallUserInfo;
import com.speedtong.sdk.core.voip.listener.OnVoipListener;

public class HuanxinConnectedManager extends BaseWorkerClass {

	private static HuanxinConnectedManager mInstance = null;

	private static final int MSG_LOGIN_HUANXIN_SUCCESS = 2;

	// 10秒后重新连接
	private static final int CONNECT_INTERVAL = 10 * 1000;
	private static final int MSG_BACK_CONNECT = 1;
	/**
	 * Rebuilt on every successful initialization, holding the login parameters of the last pass.
	 */
	public static ECInitialize params;

	private HuanxinConnectedManager() {
	}

	public static synchronized HuanxinConnectedManager getInstance() {
		if (mInstance == null) {
			mInstance = new HuanxinConnectedManager();
		}

		return mInstance;
	}

	public void connect() {
		sendEmptyBackgroundMessage(MSG_BACK_CONNECT);
	}

	private void reConnect() {
		removeBackgroundMessage(MSG_BACK_CONNECT);
		sendEmptyBackgroundMessageDelayed(MSG_BACK_CONNECT, CONNECT_INTERVAL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Most callbacks here only log; only call events are forwarded to the rest of the app.
	 */
	public OnVoipListener onVoipListener = new OnVoipListener() {

		@Override
		public void onSwitchCallMediaTypeResponse(String callId, ECDevice.CallType callType) {
			Log.d("tag", "收到对方响应切换音视");

		}

		@Override
		public void onSwitchCallMediaTypeRequest(String callId, ECDevice.CallType callType) {
			Log.d("tag", "收到对方请求切换音视频");

		}

		@Override
		public void onFirewallPolicyEnabled() {
			Log.d("tag", "双方通话如果是p2p 则回调");

		}

		@Override
		public void onDtmfReceived(String callId, char dtmf) {
			Log.d("tag", "收到对方发送dtmf 回调");

		}

		@Override
		public void onCallVideoRatioChanged(String callId, int width, int height) {
			Log.d("tag", "对方视频分辨率发生改变回调");

		}

		@Override
		public void onCallMediaInitFailed(String callId, int reason) {
			Log.d("tag", "媒体初始化失败回调");

		}

		@Override
		public void onCallEvents(VoipCall call) {
			Log.d("tag", "呼叫状态回调");
			Intent intent = new Intent("cn.norbelix.callstate");

			int reason = call.getReason();
			intent.putExtra("reason", reason);

			// Mapping: alerting 1, proceeding 2, answered 3, failed 4, released 5; other states
			// are broadcast with only the reason extra.
			switch (call.getEcCallState()) {

			case ECallReleased:
				Log.d("tag", "结束当前通话");
				intent.putExtra("callstate", 5);
				break;

			case ECallProceeding:
				Log.d("tag", "呼叫中");
				intent.putExtra("callstate", 2);
				break;

			case ECallAlerting:
				Log.d("tag", "对方振铃");
				intent.putExtra("callstate", 1);
				break;

			case ECallAnswered:
				Log.d("tag", "接受了呼叫应");
				intent.putExtra("callstate", 3);
				break;

			case ECallFailed:
				Log.d("tag", "呼叫失败");
				intent.putExtra("callstate", 4);
				break;

			default:
				break;
			}
			MCApplication.getContext().sendBroadcast(intent);
		}
	};

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case MSG_LOGIN_HUANXIN_SUCCESS:
			// After a successful connect this schedules another pass in 10 s; the SDK is
			// initialized by then, so that pass only logs.
			reConnect();
			break;

		default:
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case MSG_BACK_CONNECT:
			final User user = UserManager.getInstance().getCurrentUser();
			// Without a current user nothing happens and no retry is scheduled, so a later
			// connect() is needed.
			if (user != null) {
				Log.d("tag", "Huangxinconn  sid=" + user.getSid()
						+ ",subid=" + user.getSubId());
				// An already initialized SDK is skipped, which is why each failure path calls
				// unInitial before retrying.
				if (!ECDevice.isInitialized()) {
					ECDevice.initial(MCApplication.getContext(),
							new ECDevice.InitListener() {

								@Override
								public void onInitialized() {
									Log.d("tag", "云通讯SDK 初始化成功");
									params = new ECInitialize();
									params.setServerIP("https://app.cloopen.com");
									params.setServerPort(8883);

									Log.d("tag", "sid=" + user.getSid()
											+ ",subid=" + user.getSubId());

									params.setSid(user.getSid());
									params.setSidToken(user.getSidToken());
									params.setSubId(user.getSubId());
									params.setSubToken(user.getSubToken());

									params.setOnECDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {

										@Override
										public void onDisconnect(ECError error) {
											Log.d("tag", "SDK与云通讯平台连接失败");
											// As after an init error: a pass skips an initialized SDK, so
											// it is reset before the retry in 10 s.
											ECDevice.unInitial();
											reConnect();
										}

										@Override
										public void onConnect() {
											Log.d("tag", "SDK与云通讯平台连接成功");
											// Posted to the UI thread, where handleUiMessage picks
											// it up.
											sendEmptyUiMessage(MSG_LOGIN_HUANXIN_SUCCESS);
										}
									});

									VoipCallUserInfo userInfo = new VoipCallUserInfo();
									userInfo.setNickName(user.getUserName());
									params.setVoipCallUserInfo(userInfo);
									Intent intent = new Intent(MCApplication.getContext(), VoiceInCallActivity.class);
									// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending
									// intent, updating it on every login.
									PendingIntent pendingIntent = PendingIntent.getActivity(MCApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
									params.setPendingIntent(pendingIntent);

									params.setOnECVoipListener(onVoipListener);

									ECDevice.login(params);

								}

								@Override
								public void onError(Exception e) {
									// Reset so the retry 10 s later passes the isInitialized check
									// and initializes again.
									ECDevice.unInitial();
									Log.d("tag", "云通讯SDK 初始化失败");
									e.printStackTrace();

									reConnect();
								}
							});
				}
			}
			break;

		default:
			break;
		}
	}
}
