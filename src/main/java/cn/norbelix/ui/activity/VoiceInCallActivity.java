/*
 * Runs the voice-call screen for a call that comes in through the ECDevice VoIP manager. It rings
 * and vibrates according to the current user's preferences, then asks the server for the caller's
 * profile and call ability on the background handler. The UI is redrawn once that data arrives.
 * Taps answer, reject or end the call, and toggle the speaker or mute. Call-state broadcasts,
 * received between onStart and onStop, start and stop the Chronometer. Duration parsed from the
 * chronometer text feeds the server billing tasks and the call-history rows written on hang-up and
 * in onDestroy. otherUser, superAbility, catchCall and callToAndCatch are shared by the UI thread,
 * the background handler and the receiver.
 */
package cn.norbelix.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.CallHistoryOperator;
import cn.norbelix.entity.SuperAbility;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.AddUserCreditTask;
import cn.norbelix.protocol.CheckAnswerCallTask;
import cn.norbelix.protocol.DeductUserGoldCoinsTask;
import cn.norbelix.protocol.HangingUpByAnswerTask;
import cn.norbelix.protocol.HangingUpTask;
import cn.norbelix.protocol.LaunchCallTask;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PicassoUtils;
import cn.norbelix.utils.PreferenceUtils;

import com.speedtong.sdk.ECDevice;
import com.squareup.picasso.Callback;
import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

public class VoiceInCallActivity extends CallActivity implements View.OnClickListener,
		Chronometer.OnChronometerTickListener {
	/**
	 * Message codes for handleBackgroundMessage and handleUiMessage. Both switch on msg.what, so
	 * every code here must stay distinct from the others.
	 */
	private static final int ADD_USER_POINT = 11;
	private static final int CHECK_ANSWER = 13;

	private static final int LAUNCHCALLTASK = 12;
	private static final int MSG_CALL_FINISH = 16;
	private static final int REDUCE_USER_GOLD = 10;
	private static final int REDUCE_USER_GOLD_FAIL = 14;
	private static final int REDUCE_USER_GOLD_NO_GOLD = 15;

	private ImageView answer;
	private TextView ability;
	private Chronometer chronometer;
	/**
	 * Set true when the user taps answer or reject. Together with isInComingCall, onDestroy uses
	 * it to choose between a missed-call record and a received-call record.
	 */
	private boolean catchCall;
	private CallHistoryOperator callHistoryOperator = CallHistoryOperator.getInstance();
	/**
	 * Set only when a callstate 3 broadcast arrives. If it is still false for an outgoing call,
	 * onDestroy writes a zero-second outgoing record.
	 */
	private boolean callToAndCatch;
	private CallStateInBroadcastReceiver callStateInBroadcastReceiver;
	private NotificationManager nManager;
	/**
	 * Call id from the launch extras. Accept, reject and release all pass it to the SDK, and
	 * onDestroy releases the call only when it is non-empty.
	 */
	private String mCurrentCallId;
	/**
	 * Caller account from the launch extras. CHECK_ANSWER sends it to the server to resolve who is
	 * calling.
	 */
	private String mVoipAccount;
	/**
	 * Starts empty in onCreate and is filled field by field by CHECK_ANSWER. It is then read by
	 * refresh, the billing tasks and every history write.
	 */
	private User otherUser;
	private ImageView reject;
	private ImageView rejectMatch;
	private int streamID;
	private SuperAbility superAbility;
	private TextView time;
	private TextView tip;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the main thread.
	 */
	private Handler handler = new Handler();

	private ImageView headicon;
	private String msg = "";
	private final int MSG_LAUNCH_CALL_SUCCESS = 102;
	private final int MSG_LAUNCH_CALL_FAILED = 103;
	private final int MSG_REFRESH_UI = 104;
	private final int CHECK_USER_FAIL = 107;
	private final int COMING_END_CALL = 105;
	private final int TO_END_CALL = 106;
	private LinearLayout voiceLarge;
	private LinearLayout voiceNone;
	private View bottomCalling;
	/**
	 * Current user, captured once at construction. Its openid and secret code go with every server
	 * request, and the openid keys the ring and vibrate preferences and the history rows.
	 */
	private User user = UserManager.getInstance().getCurrentUser();

	private View bottomComming;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_voice_call);
		nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Defaults to treating the call as incoming when the extra is absent.
		isInComingCall = getIntent().getBooleanExtra("isComingCall", true);
		otherUser = new User();
		Bundle bundle = getIntent().getExtras();
		mVoipAccount = bundle.getString("com.ccp.phone.caller");
		mCurrentCallId = bundle.getString("com.ccp.phone.callid");
		Log.d("tag", "mVoipAccount=" + mVoipAccount + ",mCurrentCallId=" + mCurrentCallId);
		tip = (TextView) findViewById(R.id.tip);
		answer = (ImageView) findViewById(R.id.answer);
		reject = (ImageView) findViewById(R.id.reject);
		rejectMatch = (ImageView) findViewById(R.id.rejectMatch);
		headicon = (ImageView) findViewById(R.id.headicon);
		// Default head image, shown until refresh loads the caller's photo.
		headicon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.img_call_default_headicon));

		voiceLarge = (LinearLayout) findViewById(R.id.voice_large);
		voiceNone = (LinearLayout) findViewById(R.id.voice_none);
		time = (TextView) findViewById(R.id.time);
		ability = (TextView) findViewById(R.id.tv_ability);
		bottomCalling = findViewById(R.id.calling);
		bottomComming = findViewById(R.id.call_ining);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		chronometer.setOnChronometerTickListener(this);
		answer.setOnClickListener(this);
		reject.setOnClickListener(this);
		voiceLarge.setOnClickListener(this);
		voiceNone.setOnClickListener(this);
		rejectMatch.setOnClickListener(this);
		// Runs before the caller lookup finishes, so superAbility is still null and the ability
		// label gets the plain-chat default. MSG_REFRESH_UI runs refresh again with real data.
		refresh();
		// Starts the caller lookup off the UI thread. It answers with MSG_REFRESH_UI on success or
		// CHECK_USER_FAIL, which closes the screen.
		sendEmptyBackgroundMessage(CHECK_ANSWER);

		bottomComming.setVisibility(View.VISIBLE);
		boolean isVoice = PreferenceUtils.readVoicePre(this, user.getOwnOpenid());
		Log.d("tag", "PreferenceUtils.readVoicePre=" + isVoice);
		// Rings only when the user's voice preference is on. Ringtone mode plus the speaker make
		// the ring audible; the callstate 3 broadcast stops it.
		if (isVoice) {
			Log.d("tag", "播放铃声");
			Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			audioManager.setSpeakerphoneOn(true);

			ringtone = RingtoneManager.getRingtone(this, ringUri);

			ringtone.play();
		}
		if (PreferenceUtils.readShakePre(this, user.getOwnOpenid())) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// With pattern {1000, 1000} and repeat index 0, the device waits 1 s, vibrates 1 s,
			// and loops until cancel() is called on answer or on connect.
			vibrator.vibrate(new long[] { 1000, 1000 }, 0);
		}
		// These flags let the call screen appear over the lock screen, wake the display and keep
		// it on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD // 解锁
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED // 显示在锁屏幕上面
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // 亮屏幕
		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * @方法描述：刷新界面
	 */
	private void refresh() {
		// Turns the speaker on once the caller's photo URL is known, if it is off.
		if (otherUser != null && !TextUtils.isEmpty(otherUser.getDefaultHeaderPhotoUrl())
				&& audioManager != null && !audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(true);
		}
		if (otherUser != null) {
			String url;
			// AppUtil.isQiniu picks which host prefix to put before the relative photo path.
			if (AppUtil.isQiniu(otherUser.getDefaultHeaderPhotoUrl())) {
				url = "http://cdn.example/" + otherUser.getDefaultHeaderPhotoUrl();
			} else {
				url = "http://app.example/" + otherUser.getDefaultHeaderPhotoUrl();
			}
			
			
			// On success the loaded drawable is cast to BitmapDrawable and swapped for its round
			// version. On error the placeholder stays.
			PicassoUtils.load(this, url, headicon, R.drawable.img_call_default_headicon,
					new Callback() {

						@Override
						public void onSuccess() {
							BitmapDrawable drawable = (BitmapDrawable) headicon.getDrawable();
							Bitmap bitmap = drawable.getBitmap();
							headicon.setImageBitmap(AppUtil.toRoundBitmap(bitmap));
						}

						@Override
						public void onError() {
						}
					});
		}
		if (superAbility != null && !TextUtils.isEmpty(superAbility.getName())) {
			ability.setText(superAbility.getName());
		} else {
			ability.setText("普通聊天");
		}
		// Until a caller name is known, tip keeps whatever text the layout gave it.
		if (otherUser != null && !TextUtils.isEmpty(otherUser.getUserName())) {

			tip.setText(otherUser.getUserName());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Marking the call as handled makes onDestroy save a received record, not a missed one.
		case R.id.reject:
			catchCall = true;
			rejectCall();
			finish();
			break;
		// Vibration is cancelled here. The ringtone keeps going until the callstate 3 broadcast
		// stops it.
		case R.id.answer:
			catchCall = true;
			answerCall();
			bottomComming.setVisibility(View.GONE);
			bottomCalling.setVisibility(View.VISIBLE);
			if (vibrator != null) {
				vibrator.cancel();
			}

			break;
		// The view's selected state is the on/off flag, so the first tap turns the speaker on and
		// the next turns it off.
		case R.id.voice_large:
			if (v.isSelected()) {
				v.setSelected(false);
				closeSpeakerOn();
			} else {
				v.setSelected(true);
				openSpeakerOn();
			}
			break;
		// Mute uses the same selected-state toggle: the first tap mutes the microphone.
		case R.id.voice_none:
			if (v.isSelected()) {
				v.setSelected(false);
				audioManager.setMicrophoneMute(false);
			} else {
				v.setSelected(true);
				audioManager.setMicrophoneMute(true);
			}
			break;
		// Stopping the chronometer first freezes the displayed duration before the call is
		// released.
		case R.id.rejectMatch:
			chronometer.stop();
			endCall();
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An incoming call that was never answered or rejected is saved as missed and posts a
		// notification. Every other case, outgoing calls included, gets a received record with the
		// chronometer's duration.
		if (!catchCall && isInComingCall) {
			saveNoCatchCallHistory();
			Log.d("tag", "保存未接来电");

		} else {
			saveCallInHistory(getSencondWithMinute());
			Log.d("tag", "保存呼入来电");

		}
		if (!callToAndCatch && !isInComingCall) {
			saveCallToHistory(0, true);
			Log.d("tag", "保存呼出来电");
		}
		// Fakes a tap on the hang-up or reject button, chosen by whether the timer is visible, so
		// the SDK call is ended either way. Both branches call finish again.
		if (chronometer.getVisibility() == View.VISIBLE) {
			rejectMatch.performClick();
		} else {
			reject.performClick();
		}
		if (!TextUtils.isEmpty(mCurrentCallId)) {
			endCall();
		}
	}

	private void makeVoiceCall(String sid) {
	}

	private void answerCall() {
		ECDevice.getECVoipCallManager().acceptCall(mCurrentCallId);
	}

	private void rejectCall() {
		try {
			// On any exception from the SDK the screen is closed.
			ECDevice.getECVoipCallManager().rejectCall(mCurrentCallId, 6);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * @方法描述：结束通话
	 */
	private void endCall() {
		ECDevice.getECVoipCallManager().releaseCall(mCurrentCallId);

	}

	@Override
	public void onChronometerTick(Chronometer chronometer) {
		// getSencond reads only the seconds field, so the value is 15 once per minute (00:15,
		// 01:15, …). ADD_USER_POINT fires each time if the ability price or the user's talk price
		// is positive.
		int sencond = getSencond(chronometer);
		LogUtil.d("time", "sencond" + sencond);
		if (sencond == 15 && (superAbility != null && superAbility.getPrice() > 0
				|| user.getTalkPrice() > 0)) {
			sendEmptyBackgroundMessage(ADD_USER_POINT);
		}

	}

	/**
	 * @方法描述：获取通话分钟数（不足15秒不计，超出整分钟的部分按一分钟计）
	 */

	private int getMinute() {

		// Calls under 15 s count as 0 minutes, and any remaining seconds round up: "00:14" gives 0,
		// "00:15" gives 1, "02:00" gives 2, "02:01" gives 3, "1:02:01" gives 63.
		int total = getSencondWithMinute();
		int min = total / 60;
		int second = total % 60;
		// Only the first minute has the 15 s threshold. For example, 1:05 is 65 s, so min 1 and
		// second 5, which rounds up to 2.
		if (min == 0 && second < 15) {
			min = 0;
		} else if (second > 0) {

			min = min + 1;
		}
		return min;
	}

	/**
	 * @方法描述：获取聊天时间的秒数部分
	 */

	private int getSencond(Chronometer chronometer) {

		String time = chronometer.getText().toString();
		String strsecond = "0";
		int second = 0;
		// Takes the last field for one, two or three fields: "05" gives 5, "01:15" gives 15,
		// "1:01:15" gives 15. Text that does not parse gives 0.
		if (time.split(":").length == 2) {
			strsecond = time.split(":")[1];
		} else if (time.split(":").length == 1) {
			strsecond = time.split(":")[0];
		} else if (time.split(":").length == 3) {
			strsecond = time.split(":")[2];
		}

		try {
			second = Integer.parseInt(strsecond);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return second;
	}

	/**
	 * @方法描述：获取聊天时间（总秒数）
	 */

	private int getSencondWithMinute() {
		// Total seconds from "MM:SS", or "H:MM:SS" past an hour, whose hours count as 60 minutes
		// each. For example, "03:25" gives 3 * 60 + 25 = 205.
		String time = chronometer.getText().toString();
		String[] fields = time.split(":");
		// With two fields fields[0] is minutes. With three, fields[1] is minutes and fields[0]
		// adds 60 per hour, so "1:02:01" gives 62 minutes and 3721 s. Single-field or non-numeric
		// text throws here, unlike getSencond.
		int min = Integer.parseInt(fields[fields.length - 2])
				+ (fields.length == 3 ? Integer.parseInt(fields[0]) * 60 : 0);
		int second = Integer.parseInt(fields[fields.length - 1]);
		return min * 60 + second;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the screen. onCreate reads
	 * isComingCall, but takes the caller and call id from the com.ccp.phone extras.
	 */
	public static Intent createIntent(Context context, boolean isComming, User user,
			SuperAbility superAbility, String username) {
		Intent intent = new Intent(context, VoiceInCallActivity.class);
		intent.putExtra("isComingCall", isComming);
		intent.putExtra("username", username);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("user", user);
		intent.putExtra("superAbility", superAbility);
		return intent;

	}

	/**
	 * Handles "cn.norbelix.callstate" broadcasts, switching on the int extra "callstate". The work
	 * that touches views is posted with runOnUiThread.
	 */
	public class CallStateInBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {

			if (intent.getAction().equals("cn.norbelix.callstate")) {
				int callstate = intent.getIntExtra("callstate", 0);
				switch (callstate) {
				// State 2: an outgoing call is ringing, so only the status text changes.
				case 2:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							time.setText("正在呼叫...");
						}
					});
					break;
				// State 3, connected: stops every alert and switches audio to communication mode
				// with the speaker off. The chronometer base is set to now, so duration counts
				// from connection, and the status text is swapped for the timer.
				case 3:
					callToAndCatch = true;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								if (soundPool != null) {
									soundPool.stop(streamID);
								}
							} catch (Exception e) {
							}
							if (vibrator != null) {
								vibrator.cancel();
							}
							if (ringtone != null) {
								ringtone.stop();
							}
							if (audioManager != null) {
								audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							}
							closeSpeakerOn();
							findViewById(R.id.bg).setBackgroundColor(
									getResources().getColor(R.color.transparent_background_all));
							chronometer.start();
							time.setText("通话中...");
							time.setVisibility(View.GONE);
							chronometer.setVisibility(View.VISIBLE);
							chronometer.setBase(SystemClock.elapsedRealtime());// 计时器清零
							callingState = CallingState.NORMAL;
						}
					});

					break;
				// State 4, failed: maps the reason to a toast, with 10059 as the default when the
				// extra is missing. Only the timeout message closes the screen; other failures
				// leave it open.
				case 4:

					int reason = intent.getIntExtra("reason", 10059);
					String msg = "呼叫失败!!!";
					if (reason == ECDevice.Reason.DECLINED.getStatus()
							|| reason == ECDevice.Reason.BUSY.getStatus()) {
						msg = "对方拒接";
					} else if (reason == ECDevice.Reason.TIME_OUT.getStatus()) {
						msg = "无人应答,呼叫超时";
					} else if (reason == ECDevice.Reason.MAINACCOUNTPAYMENT.getStatus()) {
						msg = "呼叫失败，请查询余额";
					} else if (reason == ECDevice.Reason.UNKNOWN.getStatus()) {
						msg = "通话结束";
					} else if (reason == ECDevice.Reason.NOTRESPONSE.getStatus()) {
						msg = "呼叫失败，请稍后重试";
					} else if (reason == ECDevice.Reason.VERSIONNOTSUPPORT.getStatus()) {
						msg = "该版本暂不不支持语音";
					} else if (reason == ECDevice.Reason.OTHERVERSIONNOTSUPPORT.getStatus()) {
						msg = "对方版本不支持音频聊天";
					} else if (reason == ECDevice.Reason.MAINACCOUNTINVALID.getStatus()) {
						msg = "对方号码未找到";
					}
					Log.d("tag", "reason=" + reason);
					ToastUtil.showMsg(msg);
					if ("无人应答,呼叫超时".equals(msg)) {
						finish();
					}

					break;
				// State 5, ended: freezes the timer and reports the hang-up by direction. An
				// outgoing call first saves its record with canBeZero false. The screen closes 200
				// ms later.
				case 5:

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chronometer.stop();
							if (isInComingCall) {
								sendEmptyBackgroundMessage(COMING_END_CALL);
							} else {
								saveCallToHistory(getSencondWithMinute(), false);
								sendEmptyBackgroundMessage(TO_END_CALL);
							}
							postDelayedCloseMsg();

						}

						/**
						 * @方法描述：DELAY结束通话
						 */

						private void postDelayedCloseMsg() {
							// The runnable runs on the main thread through handler, after the
							// billing message is already queued.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									saveCallRecord(0);
									finish();
								}
							}, 200);
						}
					});
					break;
				default:
					break;
				}
			}

		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		// Both billing failures show a message and close the screen.
		case REDUCE_USER_GOLD_FAIL:
			ToastUtil.showMsg("通话结束");
			finish();
			break;
		case REDUCE_USER_GOLD_NO_GOLD:
			ToastUtil.showMsg("余额不足，通话结束");
			finish();
			break;
		// msg.obj holds the boxed status code from LaunchCallTask. Code 0 goes on to
		// makeVoiceCall, code 1 shows the do-not-disturb message, and any other code closes the
		// screen silently.
		case MSG_LAUNCH_CALL_SUCCESS: {
			int code = (Integer) msg.obj;
			if (code == 0) {
				Log.d("tag", "sid=" + username);
				makeVoiceCall(username);
			} else if (code == 1) {
				ToastUtil.showMsg("免打扰时段拒绝接听电话");
				finish();
				return;
			} else {
				finish();
			}
			break;
		}
		case MSG_CALL_FINISH:
			if (!TextUtils.isEmpty(this.msg)) {
				ToastUtil.showMsg(this.msg);
			}
			break;
		case MSG_LAUNCH_CALL_FAILED:
			ToastUtil.showMsg("网络连接异常，请检查网络状态");
			finish();
			break;
		// The caller lookup succeeded, so the keyguard is disabled and the UI is redrawn with the
		// caller's name, photo and ability.
		case MSG_REFRESH_UI:
			AppUtil.disableKeyguard(this);
			refresh();
			break;
		case CHECK_USER_FAIL:
			ToastUtil.showMsg("网络异常，请检查网络状态");
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		// Deducts coins using otherUser's talk price. Status -2 means no balance; any other
		// failure or exception is a generic failure. Both post a UI message that closes the
		// screen, and success does nothing more.
		case REDUCE_USER_GOLD:
			try {
				DeductUserGoldCoinsTask deductUserGoldCoinsTask = new DeductUserGoldCoinsTask();
				HttpResponse response = deductUserGoldCoinsTask.request(user.getOwnOpenid(),
						otherUser.getOwnOpenid(), otherUser.getTalkPrice(),
						superAbility != null ? superAbility.getPrice() : 0, user.getSecretCode());
				if (response == null || !response.isOk() || !response.isUseful()) {
					if (response != null && response.getStatusCode() == -2) {
						sendEmptyUiMessage(REDUCE_USER_GOLD_NO_GOLD);
						return;
					}
					// 通信失败，挂断电话
					sendEmptyUiMessage(REDUCE_USER_GOLD_FAIL);
					return;
				}
			} catch (AppException e) {
				e.printStackTrace();
				// 通信失败，挂断电话
				sendEmptyUiMessage(REDUCE_USER_GOLD_FAIL);
				return;
			}
			break;
		// The server status code travels as msg.obj to MSG_LAUNCH_CALL_SUCCESS, and an
		// AppException is treated the same as a non-OK response.
		case LAUNCHCALLTASK:
			try {
				LaunchCallTask launchCallTask = new LaunchCallTask();
				HttpResponse response = launchCallTask.request(user.getOwnOpenid(),
						otherUser.getOwnOpenid(), user.getSecretCode(),
						superAbility != null ? superAbility.getId() : 0);
				if (response.isOk()) {
					Message m = new Message();
					m.what = MSG_LAUNCH_CALL_SUCCESS;
					m.obj = response.getStatusCode();
					sendUiMessage(m);
				} else {
					sendEmptyUiMessage(MSG_LAUNCH_CALL_FAILED);
				}
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(MSG_LAUNCH_CALL_FAILED);
			}
			break;
		// Copies six profile fields into the existing otherUser instead of replacing it.
		// superAbility is set even when the returned user is null. These writes happen on the
		// background thread and are read on the UI thread after MSG_REFRESH_UI.
		case CHECK_ANSWER:
			try {
				CheckAnswerCallTask checkAnswerCallTask = new CheckAnswerCallTask();
				CheckAnswerCallTask.CheckCallResponse res = checkAnswerCallTask.request(user.getOwnOpenid(),
						user.getSecretCode(), mVoipAccount);
				Log.d("tag", "mVoipAccount=" + mVoipAccount + ",username=" + user.getUserName());

				if (res == null || !res.isOk() || !res.isUseful()) {
					sendEmptyUiMessage(CHECK_USER_FAIL);
				} else {
					superAbility = res.getAbility();
					if (res.getUser() == null) {
						sendEmptyUiMessage(CHECK_USER_FAIL);
						return;
					}
					otherUser.setDefaultHeaderPhotoUrl(res.getUser().getDefaultHeaderPhotoUrl());
					otherUser.setOwnOpenid(res.getUser().getOwnOpenid());
					otherUser.setUserName(res.getUser().getUserName());
					otherUser.setAge(res.getUser().getAge());
					otherUser.setGender(res.getUser().getGender());
					otherUser.setCity(res.getUser().getCity());
					sendEmptyUiMessage(MSG_REFRESH_UI);
				}
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(CHECK_USER_FAIL);
			}
			break;
		// Awards credit; the response is ignored and failures are only logged.
		case ADD_USER_POINT:
			try {
				AddUserCreditTask task = new AddUserCreditTask();
				task.request(user.getOwnOpenid(), otherUser.getOwnOpenid(), user.getTalkPrice(),
						superAbility != null ? superAbility.getPrice() : 0, user.getSecretCode());
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		// Skipped when the caller's openid is still unknown. Minutes come from getMinute, so a
		// call under 15 s reports 0, and the server's text is toasted on success.
		case COMING_END_CALL:
			try {

				if (user != null && otherUser != null
						&& !TextUtils.isEmpty(otherUser.getOwnOpenid())) {
					HangingUpByAnswerTask hangingUpByAnswerTask = new HangingUpByAnswerTask();
					final HangingUpByAnswerTask.HangingUpByAnswerResponse res = hangingUpByAnswerTask.request(
							user.getOwnOpenid(), otherUser.getOwnOpenid(), user.getTalkPrice(),
							superAbility != null ? superAbility.getPrice() : 0, getMinute(),
							user.getSecretCode());
					if (res != null && res.isUseful() && res.isOk()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// 提示成功
								if (!TextUtils.isEmpty(res.getText())) {
									showToast(res.getText());
								}

							}
						});
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		// Reports an outgoing hang-up. It uses otherUser's talk price, while COMING_END_CALL uses
		// the current user's, and the response is ignored.
		case TO_END_CALL:
			try {
				HangingUpTask hangingUpTask = new HangingUpTask();
				hangingUpTask.request(user.getOwnOpenid(), otherUser.getOwnOpenid(),
						otherUser.getTalkPrice(),
						superAbility != null ? superAbility.getPrice() : 0, getMinute(),
						user.getSecretCode());
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @方法描述：保存呼出通话记录
	 * @param sencond
	 *            通话秒数
	 */

	private void saveCallToHistory(int sencond, boolean canBeZero) {
		// canBeZero lets a zero-second record through. onDestroy passes 0 and true for a call that
		// never connected, while the state 5 path passes false so a 0 s call is not saved there.
		if (sencond > 0 || canBeZero) {
			if (otherUser != null) {
				otherUser.setLastLoginTime(System.currentTimeMillis());
				otherUser.setHoldingTime(sencond);
				otherUser.setCallType(1);
				callHistoryOperator.insert(otherUser, user.getOwnOpenid());
			}

		}
	}

	/**
	 * @方法描述：保存呼入来电通话记录
	 * @param sencond
	 *            通话秒数
	 */

	private void saveCallInHistory(int sencond) {
		// 保存呼入来电
		if (otherUser != null) {
			otherUser.setLastLoginTime(System.currentTimeMillis());
			otherUser.setHoldingTime(sencond);
			// Call types used here: 1 for outgoing, 0 for incoming and 2 for missed, each set on
			// the shared otherUser before insert.
			otherUser.setCallType(0);
			callHistoryOperator.insert(otherUser, user.getOwnOpenid());
		}
	}

	/**
	 * @方法描述：保存未接来电的通话记录
	 */

	private void saveNoCatchCallHistory() {
		// The missed-call record and notification are skipped when the current user's openid or
		// name is empty.
		if (TextUtils.isEmpty(user.getOwnOpenid()) || TextUtils.isEmpty(user.getUserName())) {
			Log.d("tag", "未接来电通知显示失败");
			return;
		}
		if (otherUser != null) {
			otherUser.setLastLoginTime(System.currentTimeMillis());
			otherUser.setCallType(2);
			callHistoryOperator.insert(otherUser, user.getOwnOpenid());
			Notification notification = AppUtil.getNotificationComatBuilder(this, "未接来电",
					"你有一个" + otherUser.getUserName() + "的未接来电，请在通话记录中查看",
					CallHistoryListActivity.class);
			// The fixed id 5 means a later missed-call notification replaces an earlier one. The
			// preference flag is keyed by openid plus "nocatchcall".
			nManager.notify(5, notification);
			PreferenceUtils.setBoolean(this, user.getOwnOpenid() + "nocatchcall", true);

		} else {
			Log.d("tag", "other=null");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		// A new receiver is made in each onStart and unregistered in onStop, so registrations stay
		// paired. On API 33 and later, RECEIVER_NOT_EXPORTED keeps it from receiving other apps'
		// broadcasts.
		callStateInBroadcastReceiver = new CallStateInBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("cn.norbelix.callstate");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(callStateInBroadcastReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(callStateInBroadcastReceiver, intentFilter);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(callStateInBroadcastReceiver);
		super.onStop();
	}
}
