/*
 * Runs a single voice-call screen for both incoming and outgoing calls, built on the ECDevice VoIP
 * call manager and the message handlers inherited from CallActivity. An outgoing call first asks
 * the server for permission through a background message, and only a status of 0 leads to
 * makeCall. An incoming call first asks the server about the caller, then rings and vibrates until
 * answered. The CallStateBroadcastReceiver turns call-state broadcasts into UI changes, starts and
 * stops the chronometer, and triggers the hang-up report and history save. Background cases do
 * network requests and report back through UI message codes, sharing otherUser, superAbility, user
 * and mCurrentCallId with the UI side.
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
import android.media.SoundPool;
import android.net.Uri;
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
import cn.norbelix.voice.mina.HuanxinConnectedManager;

import com.speedtong.sdk.ECDevice;
import com.squareup.picasso.Callback;
import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

public class VoiceCallActivity extends CallActivity implements View.OnClickListener,
		Chronometer.OnChronometerTickListener {

	private TextView tip;
	private ImageView answer;
	private ImageView reject;
	private ImageView rejectMatch;
	
	private LinearLayout voiceLarge;
	private LinearLayout voiceNone;
	private ImageView headicon;
	private TextView ability;
	private TextView time;
	/**
	 * The chronometer text ("MM:SS", or "H:MM:SS" past an hour) is the only record of call length;
	 * the billing and history code parse it back into numbers.
	 */
	private Chronometer chronometer; // 通话时间
	private View bottomComming;
	private View bottomCalling;
	private NotificationManager nManager;
	private Handler handler = new Handler();
	private User otherUser;
	private String mVoipAccount;
	/**
	 * Set only by makeVoiceCall; answerCall, rejectCall and endCall all pass it to the call
	 * manager, and onDestroy releases the call only when it is non-empty.
	 */
	private String mCurrentCallId;
	private SuperAbility superAbility;
	/**
	 * 来电是否已接听
	 */
	private boolean catchCall;

	/**
	 * 通话是否已接通
	 */
	private boolean callToAndCatch;
	
	private CallStateBroadcastReceiver callStateBroadcastReceiver;

	/**
	 * The UI message codes (102–107) and the background codes (10–16) are all distinct, so both
	 * handlers can switch on msg.what without clashes.
	 */
	private final int MSG_LAUNCH_CALL_SUCCESS = 102;
	private final int MSG_LAUNCH_CALL_FAILED = 103;
	private final int MSG_REFRESH_UI = 104;
	private final int CHECK_USER_FAIL = 107;
	private final int COMING_END_CALL = 105;
	private final int TO_END_CALL = 106;
	/** 扣费 */
	private final static int REDUCE_USER_GOLD = 10;
	private final static int ADD_USER_POINT = 11;
	private static final int LAUNCHCALLTASK = 12;
	private static final int CHECK_ANSWER = 13;
	private static final int REDUCE_USER_GOLD_FAIL = 14;
	private static final int REDUCE_USER_GOLD_NO_GOLD = 15;
	private static final int MSG_CALL_FINISH = 16;
	private User user;

	/**
	 * Stream id returned by playMakeCallSounds; the connected-state branch needs it to stop the
	 * outgoing tone.
	 */
	private int streamID;
	private CallHistoryOperator callHistoryOperator;
	/**
	 * Text handed from the call-ended broadcast to the MSG_CALL_FINISH case, which shows it only
	 * when it is non-empty.
	 */
	private String msg;

	public VoiceCallActivity() {
		// The current user is captured once, at construction, and every server request and history
		// insert reads from this copy.
		user = UserManager.getInstance().getCurrentUser();
		callHistoryOperator = CallHistoryOperator.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_call);
		nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The extras read here are the ones createIntent writes, so the key names must match
		// there.
		otherUser = getIntent().getParcelableExtra("user");
		username = getIntent().getStringExtra("username");
		superAbility = getIntent().getParcelableExtra("superAbility");
		isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
		Log.d("tag", "用户信息：username+" + user.getUserName() + ",userVoip="
				+ user.getSid());
		tip = (TextView) findViewById(R.id.tip);
		answer = (ImageView) findViewById(R.id.answer);
		reject = (ImageView) findViewById(R.id.reject);
		rejectMatch = (ImageView)findViewById(R.id.rejectMatch);
		headicon = (ImageView) findViewById(R.id.headicon);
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
		refresh();
		if (isInComingCall) {
			// Incoming call: caller details are fetched in the background, and refresh runs again
			// when MSG_REFRESH_UI arrives.
			sendEmptyBackgroundMessage(CHECK_ANSWER);
			bottomComming.setVisibility(View.VISIBLE);
			if (PreferenceUtils.readVoicePre(VoiceCallActivity.this,
					user.getOwnOpenid())) {
				Uri ringUri = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				audioManager.setMode(AudioManager.MODE_RINGTONE);
				audioManager.setSpeakerphoneOn(true);
				ringtone = RingtoneManager.getRingtone(this, ringUri);
				ringtone.play();
			}
			if (PreferenceUtils.readShakePre(VoiceCallActivity.this,
					user.getOwnOpenid())) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Pattern {1000, 1000} with repeat index 0 waits 1 s, vibrates 1 s, and repeats
				// until vibrator.cancel() in the connected-state branch.
				vibrator.vibrate(new long[] { 1000, 1000 }, 0);
			}
		} else {
			time.setText("正在呼叫...");
			// One stream on the ring channel; SoundPool.load is asynchronous, so playback is
			// delayed 300 ms below to give the sample time to load.
			soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
			outgoing = soundPool.load(this, R.raw.outgoing, 1);
			handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							streamID = playMakeCallSounds();
						}
					}, 300);
			bottomCalling.setVisibility(View.VISIBLE);
			// Outgoing call: the server check must succeed before makeVoiceCall runs; see the
			// MSG_LAUNCH_CALL_SUCCESS case.
			sendEmptyBackgroundMessage(LAUNCHCALLTASK);
		}
		// Lets the call screen show over the lock screen, turn the display on and keep it on for
		// the length of the call.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

	}

	/**
	 * Called once from onCreate and again after the incoming caller's details arrive, so it must
	 * tolerate partly filled data in otherUser and superAbility.
	 */
	private void refresh() {
		if (otherUser != null
				&& !TextUtils.isEmpty(otherUser.getDefaultHeaderPhotoUrl())
				&& audioManager != null && !audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(true);
		}
		String url = null;
		// The photo URL is prefixed with one of two fixed hosts, chosen by AppUtil.isQiniu on the
		// stored path.
		if(AppUtil.isQiniu(otherUser.getDefaultHeaderPhotoUrl())) {
			url = "http://cdn.voicecall.example/"+otherUser.getDefaultHeaderPhotoUrl();
		} else {
			url = "http://app.voicecall.example/"+otherUser.getDefaultHeaderPhotoUrl();
		}
		PicassoUtils.load(this,
				url,
				headicon, R.drawable.img_call_default_headicon, new Callback() {
					@Override
					public void onSuccess() {
						// 设置为圆形
						BitmapDrawable bd = (BitmapDrawable) headicon.getDrawable();
						Bitmap bitmap = bd.getBitmap();
						headicon.setImageBitmap(AppUtil.toRoundBitmap(bitmap));
					}

					@Override
					public void onError() {
					}
				});

		if (superAbility != null
				&& !TextUtils.isEmpty(superAbility.getName())) {
			ability.setText(superAbility.getName());
		} else {
			// Without a named ability, the label falls back to the fixed text meaning "normal
			// chat".
			ability.setText("普通聊天");
		}
		if (otherUser != null && !TextUtils.isEmpty(otherUser.getUserName())) {
			tip.setText(otherUser.getUserName());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reject:
			rejectCall();
			finish();
			break;
		case R.id.answer:
			catchCall = true;
			answerCall();
			bottomComming.setVisibility(View.GONE);
			bottomCalling.setVisibility(View.VISIBLE);
			break;
		case R.id.voice_large:
			// Both toggles keep their on/off state in the view's selected flag, so the UI state
			// and the audio state change together.
			if (v.isSelected()) {
				v.setSelected(false);
				closeSpeakerOn();
			} else {
				v.setSelected(true);
				openSpeakerOn();
			}
			break;
		case R.id.voice_none:
			if (v.isSelected()) {
				v.setSelected(false);
				audioManager.setMicrophoneMute(false);
			} else {
				v.setSelected(true);
				audioManager.setMicrophoneMute(true);
			}
			break;
		case R.id.rejectMatch:
			// Hangs up a connected call; rejectMatch is the end button shown on the calling panel.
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
		// An incoming call that was never answered is saved as missed and raises a notification.
		if (!catchCall && isInComingCall) { // 来电未接受才保存来电记录
			saveNoCatchCallHistory();
		}
		if (!callToAndCatch && !isInComingCall) {
			// The second argument forces a write, so an outgoing call that never connected is
			// still recorded, with hold time 0.
			saveCallToHistory(0, true);
		}
		// A visible chronometer means the call connected, so the end-call button is triggered;
		// otherwise the reject button is.
		if (chronometer.getVisibility() == View.VISIBLE) {
			rejectMatch.performClick();
		} else {
			reject.performClick();
		}
		if (!TextUtils.isEmpty(mCurrentCallId)) {
			endCall();
		}
	}

	/**
	 * 向对方发起语音通话
	 */
	private void makeVoiceCall(String sid) {
		if (HuanxinConnectedManager.params != null) {
			Log.d("tag", "voip=" + HuanxinConnectedManager.params.getVoip());
		}
		if (LoginActivity.params != null) {
			Log.d("tag",
					"voip=" + LoginActivity.params.getInitializeParams());
		}
		// The call id returned here becomes mCurrentCallId; the sid parameter is not used, and the
		// target is otherUser's sid.
		mCurrentCallId = ECDevice.getECVoipCallManager().makeCall(
				ECDevice.CallType.VOICE, otherUser.getSid());
	}

	private void answerCall() {
		ECDevice.getECVoipCallManager().acceptCall(mCurrentCallId);
	}

	private void rejectCall() {
		try {
			ECDevice.getECVoipCallManager().rejectCall(mCurrentCallId, 6);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

	}

	private void endCall() {
		ECDevice.getECVoipCallManager().releaseCall(mCurrentCallId);
	}

	@Override
	public void onChronometerTick(Chronometer chrono) {
		// Only the seconds field of the display is read, so this is 15 once per minute (00:15,
		// 01:15, …), and one billing request is sent each minute.
		int sencond = getSencond(chrono);
		LogUtil.d("time", "sencond" + sencond);
		if (sencond == 15 ) {
			// If the other side has a talk price or the ability is priced, this user is charged;
			// otherwise, if this user has a talk price, this user is credited.
			if((superAbility != null &&  superAbility.getPrice() > 0 )|| otherUser.getTalkPrice() > 0  ) {
				sendEmptyBackgroundMessage(REDUCE_USER_GOLD);
			} else if ((superAbility != null &&  superAbility.getPrice() > 0 )|| user.getTalkPrice() > 0  ){
				sendEmptyBackgroundMessage(ADD_USER_POINT);
			}
		}
	}

	/**
	 * 得到分钟时间 <br>
	 * 不足十五秒则不算一分钟
	 * @return
	 */
	private int getMinute() {
		// Example: 75 s gives minute 1 and second 15, rounded up to 2 minutes; 12 s gives 0; 20 s
		// gives 1; 60 s gives exactly 1.
		int total = getSencondWithMinute();
		int minute = total / 60;
		int second = total % 60;
		if(minute == 0 && second < 15) {
			minute = 0;
		} else if(second > 0){
			minute += 1;
		}
		return minute;
	}

	private int getSencond(Chronometer chrono) {
		// Splitting "01:15" gives ["01","15"], so 15 is returned; an unparsable field yields 0.
		String[] m = chrono.getText().toString().split(":");
		String strsecond = "0";
		int second = 0;
		if (m.length == 2) {
			strsecond = m[1];
		} else if (m.length == 1) {
			strsecond = m[0];
		} else if (m.length == 3) {
			strsecond = m[2];
		}
		try {
			second = Integer.parseInt(strsecond);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return second;
	}

	private int getSencondWithMinute() {
		String timeStr = chronometer.getText().toString();
		String[] times = timeStr.split(":");
		// 超过一小时为"H:MM:SS"，小时折算成分钟
		int minute = Integer.parseInt(times[times.length - 2])
				+ (times.length == 3 ? Integer.parseInt(times[0]) * 60 : 0);
		// Example: "1:02:03" gives 2 + 60 = 62 minutes and 3 seconds, so 3723 is returned; "05:30"
		// gives 330.
		int second = Integer.parseInt(times[times.length - 1]);
		return minute*60 + second;
	}

	public static Intent createIntent(Context context, boolean isComming,
			User user, SuperAbility superAbility,String username) {
		Intent intent = new Intent(context, VoiceCallActivity.class);
		intent.putExtra("isComingCall", isComming);
		intent.putExtra("username", username);
		// Required because the intent may be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putParcelable("user", user);
		bundle.putParcelable("superAbility", superAbility);
		intent.putExtras(bundle);
		return intent;
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case REDUCE_USER_GOLD_FAIL:
			ToastUtil.showMsg("通话结束");
			finish();
			break;
		case MSG_CALL_FINISH:
			if(!TextUtils.isEmpty(this.msg)) {
				ToastUtil.showMsg(this.msg);
			}
			break;
		case REDUCE_USER_GOLD_NO_GOLD:
			ToastUtil.showMsg("余额不足，通话结束");
			finish();
			break;
		case MSG_LAUNCH_CALL_SUCCESS:
			// The server status code travels in msg.obj: 0 places the call, 1 shows the
			// do-not-disturb message and closes, and any other value closes silently.
			int status = (Integer) msg.obj;
			if (status == 0) {
				Log.d("tag", "sid=" + username);
				makeVoiceCall(username);
			} else if (status == 1) {
				ToastUtil.showMsg("免打扰时段拒绝接听电话");
				finish();
			} else {
				finish();
			}
			break;
		case MSG_LAUNCH_CALL_FAILED:
			ToastUtil.showMsg("网络连接异常，请检查网络状态");
			finish();
			break;
		case MSG_REFRESH_UI: {
			// Runs after the caller lookup, so the screen shows over the keyguard and now displays
			// the caller's name and photo.
			AppUtil.disableKeyguard(this);
			refresh();
			break;
		}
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
		HttpResponse response = null;
		switch (msg.what) {
		case REDUCE_USER_GOLD:
			DeductUserGoldCoinsTask task = new DeductUserGoldCoinsTask();
			try {
				response = task.request(user.getOwnOpenid(),
						otherUser.getOwnOpenid(), 
						otherUser.getTalkPrice(),
						superAbility!= null?superAbility.getPrice():0,
								user.getSecretCode());
				if (response != null && response.isOk()
						&& response.isUseful()) {

				} else {
					// Status code -2 is treated as "not enough balance", and the call screen
					// closes with that message; any other failure closes with a plain "call ended"
					// message.
					if (response != null && response.getStatusCode() == -2) {
						sendEmptyUiMessage(REDUCE_USER_GOLD_NO_GOLD);
					} else {
						sendEmptyUiMessage(REDUCE_USER_GOLD_FAIL);
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(REDUCE_USER_GOLD_FAIL);
			}
			break;
		case ADD_USER_POINT:
			AddUserCreditTask addUserCreditTask = new AddUserCreditTask();
			try {
				// Crediting is best-effort: the response is ignored and failures are only logged,
				// so the call continues either way.
				addUserCreditTask.request(user.getOwnOpenid(),
						otherUser.getOwnOpenid(), 
						user.getTalkPrice(),
						superAbility!= null?superAbility.getPrice():0,
								user.getSecretCode());
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		case LAUNCHCALLTASK: {
			LaunchCallTask laTask = new LaunchCallTask();
			try {
				response = laTask.request(user.getOwnOpenid(),
						otherUser.getOwnOpenid(), user.getSecretCode(), superAbility != null?superAbility.getId():0);

				// Only a non-OK response or an exception counts as a launch failure; the server's
				// own verdict is read from the status code in the UI case.
				if (response.isOk()) {
					Message message = new Message();
					message.what = MSG_LAUNCH_CALL_SUCCESS;
					message.obj = response.getStatusCode();
					sendUiMessage(message);
				} else {
					sendEmptyUiMessage(MSG_LAUNCH_CALL_FAILED);
				}
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(MSG_LAUNCH_CALL_FAILED);
			}
			break;
		}
		case CHECK_ANSWER: {
			CheckAnswerCallTask checkTask = new CheckAnswerCallTask();
			try {
				CheckAnswerCallTask.CheckCallResponse res = checkTask.request(
						user.getOwnOpenid(), user.getSecretCode(),
						mVoipAccount);
				if (res != null) {
					if (res.isOk() && res.isUseful()) {
						// On success the caller's ability and profile fields are copied into the
						// existing otherUser object instead of replacing it, so later requests and
						// history inserts see the new values.
						superAbility = res.getAbility();
						if (res.getUser() != null) {
							otherUser.setDefaultHeaderPhotoUrl(res.getUser()
									.getDefaultHeaderPhotoUrl());
							otherUser.setOwnOpenid(res.getUser()
									.getOwnOpenid());
							otherUser.setUserName(res.getUser()
									.getUserName());
							otherUser.setAge(res.getUser().getAge());
							otherUser.setGender(res.getUser().getGender());
							otherUser.setCity(res.getUser().getCity());
							sendEmptyUiMessage(MSG_REFRESH_UI);
						} else {
							// Every failure path of the caller lookup ends in CHECK_USER_FAIL,
							// which closes the screen with a network error.
							sendEmptyUiMessage(CHECK_USER_FAIL);
						}
					} else {
						sendEmptyUiMessage(CHECK_USER_FAIL);
					}
				} else {
					sendEmptyUiMessage(CHECK_USER_FAIL);
				}
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(CHECK_USER_FAIL);
			}
			break;
		}
		case COMING_END_CALL:{
			try {
				// A missing user, or a caller whose openid never arrived, means there is nothing
				// to report, so the hang-up request is skipped.
				if(user == null || otherUser == null || TextUtils.isEmpty(otherUser.getOwnOpenid())) {
					break;
				}
				HangingUpByAnswerTask cUpByAnswerTask = new HangingUpByAnswerTask();
				HangingUpByAnswerTask.HangingUpByAnswerResponse res = cUpByAnswerTask.request(
						user.getOwnOpenid(), 
						otherUser.getOwnOpenid(), 
						user.getTalkPrice(), 
						superAbility!= null?superAbility.getPrice():0,
								getMinute(), 
								user.getSecretCode());
				if(res != null && res.isUseful() && res.isOk()) {
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	TextUtils.isEmpty(res.getText());
					    } 
					});
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		}
		case TO_END_CALL:{
			try {
				HangingUpTask uTask = new HangingUpTask();
				// Reports the end of an outgoing call with the billed minutes from getMinute, so
				// it must run while the chronometer still shows the final time.
				uTask.request(user.getOwnOpenid(), otherUser.getOwnOpenid(), otherUser.getTalkPrice(), superAbility!= null?superAbility.getPrice():0,getMinute(), user.getSecretCode());
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Call type 1 marks outgoing calls; a record is written when hold time is positive or when
	 * test forces it.
	 */
	private void saveCallToHistory(int holdTime, boolean test) {
		if (holdTime > 0 || test) {
			otherUser.setLastLoginTime(System.currentTimeMillis());
			otherUser.setHoldingTime(holdTime);
			otherUser.setCallType(1);
			callHistoryOperator.insert(otherUser, user.getOwnOpenid());
		}
	}
	
	private void saveCallInHistory(int holdTime) {
		if (holdTime > 0) {
			otherUser.setLastLoginTime(System.currentTimeMillis());
			otherUser.setHoldingTime(holdTime);
			// Call type 0 marks incoming calls, saved only when the call lasted at least one
			// second.
			otherUser.setCallType(0);
			callHistoryOperator.insert(otherUser, user.getOwnOpenid());
		}
	}
	/**
	 * 保存来电未接历史记录
	 */
	private void saveNoCatchCallHistory() {
		// Needs a logged-in user with both openid and name; without them no missed-call record,
		// notification or flag is written.
		if (!TextUtils.isEmpty(user.getOwnOpenid())
				&& !TextUtils.isEmpty(user.getUserName())) {
			otherUser.setLastLoginTime(System.currentTimeMillis());
			otherUser.setCallType(2);
			callHistoryOperator.insert(otherUser, user.getOwnOpenid());
			Notification nf = AppUtil.getNotificationComatBuilder(this, "未接来电",
					"你有一个" + otherUser.getUserName() + "的未接来电，请在通话记录中查看", CallHistoryListActivity.class);
			nManager.notify(5, nf);
			// The "nocatchcall" flag is stored per user, keyed by openid plus that suffix.
			PreferenceUtils.setBoolean(this, user.getOwnOpenid()
					+ "nocatchcall", true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onStart() {
		// A new receiver is registered on each start and unregistered in onStop, so call-state
		// broadcasts reach the screen only while it is visible.
		callStateBroadcastReceiver = new CallStateBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("cn.norbelix.callstate");
		registerReceiver(callStateBroadcastReceiver, intentFilter);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		unregisterReceiver(callStateBroadcastReceiver);
		super.onStop();
	}
	
	public class CallStateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.norbelix.callstate")) {
				int callstate = intent.getIntExtra("callstate", 0);
				switch (callstate) {
				case 2: { // 呼叫中
					runOnUiThread(new Runnable() {
						public void run() {
							time.setText("正在呼叫...");
						}
					});
					break;
				}
				case 3: { // 已接通
					// Set before the UI work so onDestroy knows the outgoing call connected and
					// skips the zero-length history record.
					callToAndCatch = true;
					runOnUiThread(new Runnable() {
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
							if(ringtone != null) {
								ringtone.stop();
							}
							if(audioManager != null) {
								// Leaves ringing mode for in-call audio, then moves sound off the
								// speaker that refresh or ringing turned on.
								audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							}
							closeSpeakerOn();
							findViewById(R.id.bg).setBackgroundColor(getResources().getColor(R.color.transparent_background_all));
							chronometer.start();
							time.setText("通话中...");
							time.setVisibility(View.GONE);
							chronometer.setVisibility(View.VISIBLE);
							// Resetting the base to now makes the display start at 00:00, which
							// the tick and minute parsing rely on.
							chronometer.setBase(SystemClock.elapsedRealtime());
							callingState = CallingState.NORMAL;
						}
					});
					break;
				}
				case 4: { // 呼叫失败
					// A missing reason defaults to 10059, which falls through to the generic "call
					// failed" text unless it matches a listed reason.
					int reason = intent.getIntExtra("reason", 10059);
					String fail = "呼叫失败!!!";
					if(reason == ECDevice.Reason.DECLINED.getStatus() || 
							reason == ECDevice.Reason.BUSY.getStatus()) {
						fail = "对方拒接";
					} else if(reason == ECDevice.Reason.TIME_OUT.getStatus()) {
						fail = "无人应答,呼叫超时";
					} else if(reason == ECDevice.Reason.MAINACCOUNTPAYMENT.getStatus()) {
						fail = "呼叫失败，请查询余额";
					} else if(reason == ECDevice.Reason.UNKNOWN.getStatus()) {
						fail = "通话结束";
					} else if(reason == ECDevice.Reason.NOTRESPONSE.getStatus()) {
						fail = "呼叫失败，请稍后重试";
					} else if(reason == ECDevice.Reason.VERSIONNOTSUPPORT.getStatus()) {
						fail = "该版本暂不不支持语音";
					} else if(reason == ECDevice.Reason.OTHERVERSIONNOTSUPPORT.getStatus()) {
						fail = "对方版本不支持音频聊天";
					} else if(reason == ECDevice.Reason.MAINACCOUNTINVALID.getStatus()) {
						fail = "对方号码未找到";
					}
					Log.d("tag", "reason=" + reason);
					ToastUtil.showMsg(fail);
					// Only the timeout reason closes the screen here; other failures just show
					// their message.
					if("无人应答,呼叫超时".equals(fail)) {
						VoiceCallActivity.this.finish();
					}
					break;
				}
				case 5: { // 通话结束
					runOnUiThread(new Runnable() {
						
						
						public void run() {
							chronometer.stop();
							msg = "通话结束";
							sendEmptyUiMessage(MSG_CALL_FINISH);
							// The history entry is written before the hang-up request is queued,
							// and both read the stopped chronometer's final value.
							saveCallToHistory(getSencondWithMinute(),false);
							sendEmptyBackgroundMessage(TO_END_CALL);
							postDelayedCloseMsg();
						}
						private void postDelayedCloseMsg() {
							// Closing waits 200 ms after saving the call record, leaving time for
							// the queued messages to be handled.
							handler.postDelayed(new Runnable() {
								public void run() {
									saveCallRecord(0);
									finish();
								}
							}, 200);
						}
					});
					break;
				}
				default:
					break;
				}
			}
		}

	}
}
