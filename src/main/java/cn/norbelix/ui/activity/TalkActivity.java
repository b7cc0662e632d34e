/*
 * Runs a voice call screen for either side of a call. An outgoing call (type 0) asks the server to
 * launch the call, and a status of 0 starts the audio receiver and recorder threads. An incoming
 * call (type 1) waits for answer or reject, and sends the choice over the heartbeat connection as
 * "1" or "0". Blocking protocol requests run in handleBackgroundMessage, which posts a result
 * message that handleUiMessage reads by its what and arg1 to show a toast or finish. Incoming
 * audio arrives through onTalkListener and also advances the call timer that drives per-minute
 * billing.
 */
package cn.norbelix.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.UDPTest;
import cn.norbelix.base.MCWorkerFragmentActivity;
import cn.norbelix.core.UserManager;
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
import cn.norbelix.voice.core.EchoCancellation;
import cn.norbelix.voice.core.ReceiverManager;
import cn.norbelix.voice.core.RecordAndSendManager;
import cn.norbelix.voice.interfaces.TalkListener;
import cn.norbelix.voice.mina.HeartBeatManager;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * 多聊语音通话
 */
public class TalkActivity extends MCWorkerFragmentActivity implements
		View.OnClickListener, TalkListener {
	// 是否需要编码
	public static boolean isNeedEncode = true;

	/**
	 * For the protocol steps from 101 on, each BACK code is handled in handleBackgroundMessage,
	 * which answers with the SUCCESS or FAILED code of the same step.
	 */
	private final int MSG_BACK_REQUEST_THE_OTHER_INFO = 1;
	private final int MSG_REQUEST_THE_OTHER_INFO_SUCCESS = 2;
	private final int MSG_BACK_TEST = 3;
	private final int MSG_TALK_LISTENER = 4;
	private final int MSG_TIME_COUNT = 5;
	/** 正在呼叫 */
	private final int MSG_CALLING = 99;
	/** 发起通话 */
	private final int MSG_BACK_LAUNCH_CALL = 101;
	/** 发起通话成功 */
	private final int MSG_LAUNCH_CALL_SUCCESS = 102;
	/** 发起通话失败 */
	private final int MSG_LAUNCH_CALL_FAILED = 103;
	/** 主动获知对方是否忙着呼叫 */
	private final int MSG_BACK_CHECK_ANSWER_CALL = 104;
	/** 主动获知对方是否忙着呼叫,成功 */
	private final int MSG_CHECK_ANSWER_CALL_SUCCESS = 105;
	/** 主动获知对方是否忙着呼叫,失败 */
	private final int MSG_CHECK_ANSWER_CALL_FAILED = 106;
	/** 挂断并扣费 */
	private final int MSG_BACK_HANG_UP = 107;
	/** 挂断并扣费，成功 */
	private final int MSG_HANG_UP_SUCCESS = 108;
	/** 挂断并扣费，失败 */
	private final int MSG_HANG_UP_FAILED = 109;
	/** 被呼叫方挂断 */
	private final int MSG_BACK_HANG_UP_BY_ANSWER = 110;
	/** 被呼叫方挂断，成功 */
	private final int MSG_HANG_UP_BY_ANSWER_SUCCESS = 111;
	/** 被呼叫方挂断，失败 */
	private final int MSG_HANG_UP_BY_ANSWER_FAILED = 112;
	/** 通话间隔扣费 */
	private final int MSG_BACK_DEL_GOLDCOINS = 113;
	/** 通话间隔扣费,成功 */
	private final int MSG_DEL_GOLDCOINS_SUCCESS = 114;
	/** 通话间隔扣费,失败 */
	private final int MSG_DEL_GOLDCOINS_FAILED = 115;
	/** 通话间隔加分 */
	private final int MSG_BACK_ADD_USER_CREDIT = 116;
	/** 通话间隔加分，成功 */
	private final int MSG_ADD_USER_CREDIT_SUCCESS = 117;
	/** 通话间隔加分,失败 */
	private final int MSG_ADD_USER_CREDIT_FAILED = 118;

	/**
	 * Both audio managers are created by startReceiverAndRecord, and a non-null receiverManager is
	 * its guard that audio is already running; onDestroy stops them and drops the references.
	 */
	private RecordAndSendManager rasm;
	private ReceiverManager receiverManager;
	/**
	 * Static and shared by every instance, so it is created and its thread started only by the
	 * first onCreate in the process; later activities reuse it.
	 */
	public static EchoCancellation m_ec;

	// 扬声器
	private ViewGroup layoutHandsFree;
	// 静音
	private ViewGroup layoutMute;
	// 被呼叫
	private ViewGroup layoutBeCalled;
	// 通话中
	private ViewGroup layoutTalking;
	private ImageView ivBack;
	private TextView tvTalkingState;
	private TextView tvOtherUserName;
	private TextView tvSuperAblitiyName;
	private ImageView ivHandUp;
	private ImageView ivAnswer, ivReject;
	private ImageView ivPhoto;
	/**
	 * user is the other party and is set only for an outgoing call, while curUser is the signed-in
	 * user; the hang-up and deduct requests read user.getTalkPrice(), so they rely on the caller
	 * side.
	 */
	private User user;
	private User curUser;
	/** 对方openID */
	private String otherOpenId;
	private SuperAbility superAbility;
	/** 通话类型 */
	private int type;
	/** 打开扬声器前的通话音量 */
	int currVolume;

	/**
	 * When true, initVar only connects the heartbeat manager, the timer and status codes are
	 * ignored, and the hands-free button starts audio instead of the speaker.
	 */
	private boolean isdebug = true;
	/** 通话计时 */
	private int timeCount;

	/**
	 * setContentView must come before initView because initView looks up the views, and initView
	 * must come before initVar, which sets their text and visibility.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (m_ec == null) {
			m_ec = new EchoCancellation();
			m_ec.startThread();
		}
		HeartBeatManager.getInstance().setTalking(true);
		setContentView(R.layout.activity_talk);
		initView();
		initVar();
	}

	private void initView() {
		layoutHandsFree = (ViewGroup) findViewById(R.id.layout_hands_free);
		layoutMute = (ViewGroup) findViewById(R.id.layout_mute);
		layoutBeCalled = (ViewGroup) findViewById(R.id.layout_be_called);
		layoutTalking = (ViewGroup) findViewById(R.id.layout_talking);
		tvTalkingState = (TextView) findViewById(R.id.tv_talking_state);
		tvOtherUserName = (TextView) findViewById(R.id.tv_other_username);
		tvSuperAblitiyName = (TextView) findViewById(R.id.tv_super_ability_name);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivHandUp = (ImageView) findViewById(R.id.iv_hang_up);
		ivAnswer = (ImageView) findViewById(R.id.iv_answer);
		ivReject = (ImageView) findViewById(R.id.iv_reject);

		layoutHandsFree.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		layoutMute.setOnClickListener(this);
		ivHandUp.setOnClickListener(this);
		ivAnswer.setOnClickListener(this);
		ivReject.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HeartBeatManager.getInstance().setTalking(false);
		HeartBeatManager.getInstance().setTalkListener(null);

		if (receiverManager != null) {
			receiverManager.setPlayering(false);
			receiverManager = null;
		}
		if (rasm != null) {
			rasm.setRecording(false);
			rasm = null;
		}
	}

	/**
	 * Reads the extras written by createIntent. A missing type defaults to 0, so the screen then
	 * acts as the caller and needs a user extra for otherOpenId.
	 */
	private void initVar() {
		if (!isdebug) {
			user = getIntent().getParcelableExtra("user");
			curUser = UserManager.getInstance().getCurrentUser();
			type = getIntent().getIntExtra("type", 0);
			// The callee registers for heartbeat events at once so it can receive status codes and
			// audio, while the caller registers only after the launch request returns status 0.
			if (type == 1) {
				otherOpenId = getIntent().getStringExtra("otherOpenId");
				HeartBeatManager.getInstance().setTalkListener(this);
				layoutBeCalled.setVisibility(View.VISIBLE);
				layoutTalking.setVisibility(View.GONE);
				tvTalkingState.setText("多聊语音通话");
			} else {
				tvTalkingState.setText("正在呼叫");
				otherOpenId = user.getOwnOpenid();
				superAbility = getIntent().getParcelableExtra("superAbility");
				layoutTalking.setVisibility(View.VISIBLE);
				layoutBeCalled.setVisibility(View.GONE);
				sendEmptyBackgroundMessage(MSG_BACK_LAUNCH_CALL);
			}

			// superAbility is never set on the callee path, so the callee always shows the
			// plain-call label.
			tvSuperAblitiyName
					.setText(superAbility == null ? "普通通话" : superAbility
							.getName());
			// 被呼叫（type 1）时没有传user
			if (user != null) {
				tvOtherUserName.setText(user.getUserName());
			}
		} else {
			sendEmptyBackgroundMessage(MSG_BACK_REQUEST_THE_OTHER_INFO);
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case MSG_TIME_COUNT:
			if (isdebug) {

			} else {
				// Each handling adds one and posts another MSG_TIME_COUNT, so the counter keeps
				// advancing as the UI queue processes it.
				timeCount++;
				sendEmptyUiMessage(MSG_TIME_COUNT);
				// Billing starts at 120 and repeats at each multiple of 60: 119 to 120 triggers a
				// step, 121 through 179 do not, and 180 triggers the next.
				if (timeCount >= 60 * 2 && timeCount % 60 == 0) // 每1分钟扣一次费用
				{
					if (type == 1) // 不是主动呼叫方
					{
						sendEmptyBackgroundMessage(MSG_BACK_ADD_USER_CREDIT);
					} else if (type == 0) // 主动呼叫方
					{
						sendEmptyBackgroundMessage(MSG_BACK_DEL_GOLDCOINS);
					}
				}
			}

			break;
		case MSG_BACK_REQUEST_THE_OTHER_INFO:
			break;
		case MSG_REQUEST_THE_OTHER_INFO_SUCCESS:
			HeartBeatManager.getInstance().setTalkListener(this);
			HeartBeatManager.getInstance().sendData("test");
			break;
		// arg1 is any code from onTalkListener other than 11: 0 (rejected) and 12 (connection
		// lost) close the screen, while 1 and 3 are only logged.
		case MSG_TALK_LISTENER:
			switch (msg.arg1) {
			case 0:
				LogUtil.e(getClass().getSimpleName(), "通话被拒绝…");
				ToastUtil.showMsg("不好意思，对方当前不方便接听");
				finish();
				break;
			case 1:
				LogUtil.e(getClass().getSimpleName(), "通话被接受…");
				break;
			case 3:
				LogUtil.e(getClass().getSimpleName(), "等待…");
				break;
			case 12:
				LogUtil.e(getClass().getSimpleName(), "网络异常，链接中断…");
				ToastUtil.showMsg("网络异常，链接中断");
				handUp();
				break;
			}
			break;
		case MSG_BACK_LAUNCH_CALL:
			break;
		case MSG_LAUNCH_CALL_SUCCESS:
			// arg1 is the server status: 0 registers this screen for audio and starts the audio
			// threads, while -1, 1 and 2 only show a toast and leave the screen open.
			switch (msg.arg1) {
			case -1:
				ToastUtil.showMsg("您的余额不足,请充值");
				break;
			case 0:
				HeartBeatManager.getInstance().setTalkListener(this);
				startReceiverAndRecord();
				break;
			case 1:
				ToastUtil.showMsg("不好意思，该用户处于免打扰时段");
				break;
			case 2:
				ToastUtil.showMsg("不好意思，该用户下线了");
				break;
			}
			break;
		case MSG_LAUNCH_CALL_FAILED:
			ToastUtil.showMsg("网络异常，请重试");
			handUp();
			break;
		case MSG_BACK_CHECK_ANSWER_CALL:
			break;
		case MSG_CHECK_ANSWER_CALL_SUCCESS:

			break;
		case MSG_CHECK_ANSWER_CALL_FAILED:
			break;
		case MSG_BACK_HANG_UP:
			break;
		case MSG_HANG_UP_SUCCESS:
			break;
		case MSG_HANG_UP_FAILED:
			break;
		case MSG_BACK_HANG_UP_BY_ANSWER:
			break;
		case MSG_HANG_UP_BY_ANSWER_SUCCESS:
			// Only status 1 closes the screen; any other status is ignored.
			switch (msg.arg1) {
			case 1:
				handUp();
				break;

			default:
				break;
			}

			break;
		case MSG_HANG_UP_BY_ANSWER_FAILED:
			handUp();
			break;
		case MSG_BACK_DEL_GOLDCOINS:
			break;
		case MSG_DEL_GOLDCOINS_SUCCESS:
			// -1 warns that less than two minutes of balance remain but keeps the call going; -2
			// and 1 end it.
			switch (msg.arg1) {
			case -1:
				ToastUtil.showMsg("您的通话时长不足两分钟，请及时充值");
				break;
			case -2:
				ToastUtil.showMsg("你的余额不足，请先充值");
				handUp();
				break;
			case 1:
				ToastUtil.showMsg("网络异常");
				handUp();
				break;
			}
			break;
		case MSG_DEL_GOLDCOINS_FAILED:
			ToastUtil.showMsg("网络异常");
			handUp();
			break;
		case MSG_BACK_ADD_USER_CREDIT:
			break;
		case MSG_ADD_USER_CREDIT_SUCCESS:
			// Status 1 ends the call; other statuses keep it running.
			switch (msg.arg1) {
			case 1:
				handUp();
				break;
			}
			break;
		case MSG_ADD_USER_CREDIT_FAILED:
			handUp();
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case MSG_BACK_REQUEST_THE_OTHER_INFO:
			HeartBeatManager.getInstance().start(
					new InetSocketAddress("heartbeat.voicechat.example", 12306));
			break;
		case MSG_BACK_TEST:
			try {
				UDPTest.udpTest();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		case MSG_BACK_LAUNCH_CALL:
			sendEmptyBackgroundMessage(MSG_CALLING);
			try {
				LaunchCallTask task = new LaunchCallTask();
				HttpResponse response = task
						.request(curUser.getOwnOpenid(), otherOpenId, curUser
								.getSecretCode(),
								superAbility != null ? superAbility.getId() : 0);
				Message message = new Message();
				if (response.isOk()) {
					message.what = MSG_LAUNCH_CALL_SUCCESS;
					message.arg1 = response.getStatusCode();

				} else {
					message.what = MSG_LAUNCH_CALL_FAILED;
				}
				sendUiMessage(message);
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(MSG_LAUNCH_CALL_FAILED);
			}
			break;
		case MSG_BACK_CHECK_ANSWER_CALL:
			try {
				CheckAnswerCallTask task = new CheckAnswerCallTask();
				HttpResponse response = task
						.request(curUser.getOwnOpenid(), otherOpenId, curUser
								.getSecretCode());
				Message message = new Message();
				if (response.isOk()) {
					message.what = MSG_CHECK_ANSWER_CALL_SUCCESS;
					message.arg1 = response.getStatusCode();
				} else {
					message.what = MSG_CHECK_ANSWER_CALL_FAILED;
				}
				sendUiMessage(message);
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(MSG_CHECK_ANSWER_CALL_FAILED);
			}
			break;
		case MSG_BACK_HANG_UP:
			try {
				HangingUpTask hangingUpTask = new HangingUpTask();
				HttpResponse hangingUpResponse = hangingUpTask
						.request(curUser.getOwnOpenid(), otherOpenId, user
								.getTalkPrice(),
								superAbility == null ? 0 : superAbility
										.getPrice(), timeCount, curUser
										.getSecretCode());
				// onClick calls handUp right after posting this request, so the activity is
				// normally already finishing when the response returns, and then no result message
				// is posted.
				if (isFinishing()) {
					return;
				}
				Message message = new Message();
				if (hangingUpResponse.isOk()) {
					message.what = MSG_HANG_UP_SUCCESS;
					message.arg1 = hangingUpResponse.getStatusCode();

				} else {
					message.what = MSG_HANG_UP_FAILED;
				}
				sendUiMessage(message);
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(MSG_HANG_UP_FAILED);
			}
			break;
		case MSG_BACK_HANG_UP_BY_ANSWER:
			try {
				HangingUpByAnswerTask task = new HangingUpByAnswerTask();
				HttpResponse response = task
						.request(curUser.getOwnOpenid(), otherOpenId, 10, 10,
								timeCount, curUser.getSecretCode());
				if (isFinishing()) {
					return;
				}
				Message message = new Message();
				if (response.isOk()) {
					message.what = MSG_HANG_UP_BY_ANSWER_SUCCESS;
					message.arg1 = response.getStatusCode();
				} else {
					message.what = MSG_HANG_UP_BY_ANSWER_FAILED;
				}
				sendUiMessage(message);
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(MSG_HANG_UP_BY_ANSWER_FAILED);
			}
			break;
		case MSG_BACK_DEL_GOLDCOINS:
			try {
				DeductUserGoldCoinsTask task = new DeductUserGoldCoinsTask();
				HttpResponse response = task
						.request(curUser.getOwnOpenid(), otherOpenId, user
								.getTalkPrice(),
								superAbility != null ? superAbility.getPrice()
										: 0, curUser.getSecretCode());
				Message message = new Message();
				if (response.isOk()) {
					message.what = MSG_DEL_GOLDCOINS_SUCCESS;
					message.arg1 = response.getStatusCode();
				} else {
					message.what = MSG_DEL_GOLDCOINS_FAILED;
				}
				sendUiMessage(message);
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(MSG_DEL_GOLDCOINS_FAILED);
			}
			break;
		case MSG_BACK_ADD_USER_CREDIT:
			try {
				AddUserCreditTask task = new AddUserCreditTask();
				// The callee has no user object, so its own talk price from curUser is sent.
				HttpResponse response = task
						.request(curUser.getOwnOpenid(), otherOpenId, curUser
								.getTalkPrice(),
								superAbility != null ? superAbility.getPrice()
										: 0, curUser.getSecretCode());
				Message message = new Message();
				if (response.isOk()) {
					message.what = MSG_ADD_USER_CREDIT_SUCCESS;
					message.arg1 = response.getStatusCode();
				} else {
					message.what = MSG_ADD_USER_CREDIT_FAILED;
				}
				sendUiMessage(message);
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(MSG_ADD_USER_CREDIT_FAILED);
			}
			break;
		}
	}

	/**
	 * The receiver thread starts before the recorder. Once they are running, a further call (a
	 * second tap on answer or hands-free) leaves them as they are.
	 */
	private void startReceiverAndRecord() {
		// Returning early keeps a second answer or hands-free tap from starting a second pair of
		// threads.
		if (receiverManager != null) {
			return;
		}
		receiverManager = new ReceiverManager();
		// Running is set before the thread starts so its loop does not exit at once; playback is
		// switched on right after the start.
		receiverManager.setRunning(true);
		Thread tmThread = new Thread(receiverManager);
		tmThread.start();
		receiverManager.setPlayering(true);
		rasm = new RecordAndSendManager();// 创建录音线程
		rasm.setMode(1);
		rasm.setRunning(true);
		rasm.setRecording(true);
		Thread t = new Thread(rasm);
		t.start();
	}

	private void startTest() {
		// Starts only the recorder, in mode 4, with no receiver, and replaces any rasm reference
		// already held.
		rasm = new RecordAndSendManager();// 测试录音缓存
		rasm.setMode(4);
		rasm.setRunning(true);
		rasm.setRecording(true);
		Thread t = new Thread(rasm);
		t.start();
	}

	/**
	 * Type 0 carries the user and superAbility, type 1 carries only otherOpenId, and any other
	 * type carries neither; initVar treats every type other than 1 as the caller and reads user.
	 */
	public static Intent createIntent(Context context, int type, User user,
			SuperAbility superAbility, String otherOpenId) {
		Intent intent = new Intent(context, TalkActivity.class);
		intent.putExtra("type", type);
		if (type == 0) // 呼叫
		{
			intent.putExtra("user", user);
			intent.putExtra("superAbility", superAbility);
		} else if (type == 1) // 被呼叫
		{
			intent.putExtra("otherOpenId", otherOpenId);
		}
		return intent;
	}

	@Override
	public void onTalkListener(int code, byte[] data) {
		if (code == 11) // 通话
		{
			if (receiverManager != null) {
				receiverManager.putData(System.currentTimeMillis(), data,
						data.length);
				Message msg = new Message();
				msg.what = MSG_TIME_COUNT;
				// Each audio packet also posts a timer tick, so timeCount grows with received
				// audio as well as with its own reposting.
				sendUiMessage(msg);
			}
		} else {
			if (isdebug) {
			} else {
				Message msg = new Message();
				msg.what = MSG_TALK_LISTENER;
				msg.arg1 = code;
				msg.obj = data;
				sendUiMessage(msg);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back: // 后退
		{
			// Back acts exactly like the hang-up button, including its server request.
			ivHandUp.performClick();
		}
			break;
		case R.id.iv_reject: // 拒绝接听
		{
			// "0" tells the caller the call was rejected and "1" that it was accepted, matching
			// codes 0 and 1 in the MSG_TALK_LISTENER handler.
			HeartBeatManager.getInstance().sendData("0");
			handUp();
		}
			break;
		case R.id.iv_answer: // 接听
		{
			// Audio is started before the caller is told the call was accepted, so the first
			// packets have a receiver to go to.
			startReceiverAndRecord();
			layoutBeCalled.setVisibility(View.GONE);
			layoutTalking.setVisibility(View.VISIBLE);
			HeartBeatManager.getInstance().sendData("1");
		}
			break;
		case R.id.layout_hands_free: // 免提
		{
			if (isdebug) {
				// Audio can start only once the heartbeat connection is up; until then the tap
				// only shows a wait message.
				if (HeartBeatManager.getInstance().isInit()) {
					HeartBeatManager.getInstance().setTalkListener(this);
					startReceiverAndRecord();
				} else {
					ToastUtil.showMsg("正在链接服务器，请稍候…");
				}
			} else {
				OpenSpeaker();
			}

		}
			break;
		case R.id.layout_mute: // 静音
		{
			CloseSpeaker();

		}
			break;
		case R.id.iv_hang_up: // 挂断
		{
			// The request is chosen by role, and the screen closes at once without waiting for its
			// result.
			sendEmptyBackgroundMessage(type == 1 ? MSG_BACK_HANG_UP_BY_ANSWER
					: MSG_BACK_HANG_UP);
			handUp();
		}
			break;
		}
	}

	/**
	 * Switches to in-call mode and saves the current voice volume on every tap. The speaker and
	 * maximum volume are set only when the speaker is off, so a tap while it is already on stores
	 * the raised volume as currVolume.
	 */
	public void OpenSpeaker() {
		try {
			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			if (audioManager.isSpeakerphoneOn() == false) {
				audioManager.setSpeakerphoneOn(true);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						audioManager
								.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
						0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/***
	 * 关闭
	 */
	public void CloseSpeaker() {
		// Acts only when the speaker is on, turning it off and writing back the volume saved by
		// OpenSpeaker; the flags argument 0 shows no volume UI.
		try {
			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(false);
					audioManager.setStreamVolume(
							AudioManager.STREAM_VOICE_CALL, currVolume,
							0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only finishes the activity; stopping the audio and heartbeat listener is left to onDestroy.
	 */
	private void handUp() {
		finish();
	}
}
