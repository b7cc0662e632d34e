/*
 * Records, plays, uploads and deletes the current user's voice signature. At start a background
 * download of the existing signature fills in the play row. Pressing the record button starts a
 * recorder writing to a new cache file, plus a timer task that posts a time update each second.
 * Releasing either cancels (slid up past the threshold, or too short) and restores the previous
 * file path, or keeps the new file. Saving fetches an upload token, uploads the file under a
 * generated key and then registers that key with the server. Blocking work runs in
 * handleBackgroundMessage, views change in handleUiMessage, and both share recordFilePath,
 * voiceTime, hasVoiceSign and isRecord.
 */
package cn.norbelix.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.FolderManager;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.DeleteVoiceTask;
import cn.norbelix.protocol.GetToken;
import cn.norbelix.protocol.VoiceSignTask;
import cn.norbelix.ui.widgets.CustomProgressDialog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.LeavemsgAnimUtil;
import cn.norbelix.voice.core.MediaRecorderImpl;
import cn.norbelix.voice.core.PlayOnlineAudio;
import cn.norbelix.voice.core.VoiceUtil;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 录制声音签名
 * 
 */
public class VoiceSignActivity extends BaseCommonTitleFragmentActivity {

	
	/**
	 * Minimum length in seconds for a kept recording. For example, a 1.5 s hold gives voiceTime
	 * 1500/1000+1 = 2, which is below 3, so the recording is cancelled as too short.
	 */
	private static final int MIN_VOICE_LENGTH = 3;
	
	/**显示弹窗*/
	private static final int SHOW_DIALOG = 17;
	/** 录制声音 */
	private static final int VOICE_SING = 10;
	/** 更新录制声音时长 */
	private static final int UPDATE_TIME = 10;
	
	/**
	 * Posted when the server accepts the uploaded key; the UI handler then closes the dialog and
	 * finishes the screen.
	 */
	private static final int VOICE_SING_SUC = 11;
	
	private static final int VOICE_SING_FAIL = 12;
	
	/**
	 * Background request to delete the signature; the handler reads the source from user, not from
	 * msg.obj.
	 */
	private static final int DELETE_VOICE =19;
	
	private static final int DELETE_VOICE_SUC =20;
	
	private static final int DELETE_VOICE_FAIL =21;
	
	/**取消动画*/
	private static final int RECORD_CANCEL =13;
	
	/**
	 * Sent once from initViews to download any signature the user already has.
	 */
	private static final int DOWN_VOICE_SIGN =15;
	
	/**下载语音签名成功*/
	private static final int DOWN_VOICE_SIGN_SUC =16;
	
	/**
	 * Posted by the background handler 300 ms after RECORD_CANCEL, so the cancel image stays
	 * visible before the views are restored.
	 */
	private static final int RECORD_CANCEL_FINISH =14;
	
	/**
	 * First step of saving: the token request leads to the upload, which leads to VOICE_SING.
	 */
	public static final int GET_TOKEN =18;
	/** 是否已有声音签名 */
	private boolean hasVoiceSign;
	/** 用于标记是否正在录音 */
	private boolean continueRecord = false;
	/** 点击录音按钮 */
	private View voiceRecord;
	/** 显示录音时长 */
	private TextView time;
	/** 录音的播放按钮 */
	private ViewGroup playView;
	/** 播放录音的按钮 */
	private ViewGroup animView;
	/** 显示录音时的扬声器 */
	private View voiceView;
	/** 录音按钮提示 */
	private TextView tip;
	/** 取消录音提示息 */
	private TextView cancelTip;
	/** 录制语音时长 */
	private TextView recordTime;
	/** 录音动画效果 */
	LeavemsgAnimUtil anim;

	/**
	 * Its drawable is swapped to the cancel image on cancel and back to the record animation
	 * afterwards.
	 */
	private ImageView animationRecord;
	/** 是否录制了新的录音 */
	private boolean isRecord = false;
	int minute = 0;
	/** 按下时的y坐标 */
	private int y;

	/** 录音界面是否已经关闭 */
	boolean isDismiss = true;
	/** 保存上一次的录音时长 */
	private String beforeTime = "0''";

	/**
	 * Upward slide in pixels, measured from the press point, beyond which a release cancels the
	 * recording.
	 */
	private int triggerDistance = 200;
	private User user;

	/**
	 * Re-read after each cancel, because setImageResource installs a new drawable.
	 */
	AnimationDrawable animationDrawable;
	AnimationDrawable playAnimationDrawable;
	/**
	 * One timer shared by all recordings; each press schedules a new task on it.
	 */
	private Timer timer;
	private MediaRecorderImpl record;
	private PlayOnlineAudio play;

	/**
	 * Length in seconds: set on release from elapsed time, or from the downloaded file's duration.
	 */
	private long voiceTime;
	private long voiceStartTime;

	/**
	 * File the play button plays and GET_TOKEN uploads: a new recording, the downloaded signature,
	 * or null after deletion.
	 */
	private String recordFilePath;
	
	/**
	 * Path in use before the current press; cancelRecord restores it so a cancelled take does not
	 * replace the existing one.
	 */
	private String beforeRecordFilePath;

	private int preY;// 上一次的y坐标

	/**
	 * Shown through SHOW_DIALOG before a network save and dismissed by VOICE_SING_SUC or
	 * VOICE_SING_FAIL.
	 */
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_sign);
		initTilte();
		play = new PlayOnlineAudio(VoiceSignActivity.this);
		// user must be set before initViews, which queues DOWN_VOICE_SIGN, and the handler for
		// that reads user.
		user = UserManager.getInstance().getCurrentUser();
		initViews();
		setMessageBtnListener();
	}
	
	@Override
	protected void OnCommonRightViewClick() {
		super.OnCommonRightViewClick();
		// The title bar's right button saves by starting the token, upload and register chain.
		sendEmptyBackgroundMessage(GET_TOKEN);
	}

	private void initTilte() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_common_title_bar_title);
		tvTitle.setText("声音签名");
	}

	/**
	 * 播放或删除声音签名
	 * 
	 * @param view
	 */
	public void click(View view) {

		// Plays only when there is a path, the shown length is not "0''" and the file is still on
		// disk.
		switch (view.getId()) {	
		case R.id.play:
			if(!TextUtils.isEmpty(recordFilePath)&&(!recordTime.getText().toString().equals("0''")))
				if(new File(recordFilePath).exists()){
					play.playUrl(recordFilePath, playAnimationDrawable);
				}
			break;

		case R.id.delete_voice:
			Message msg=new Message();
			// The delete handler discards a new unsaved recording first and contacts the server
			// only when a saved signature exists.
			msg.obj = user.getVoiceIntroduceSrc();
			msg.what=DELETE_VOICE;
			sendBackgroundMessage(msg);
			break;

		default:
			break;
		
		}

	}

	/**
	 * Assumes both image views hold AnimationDrawables; the play animation is stopped so it stays
	 * idle until playback starts it.
	 */
	private void initViews() {
		voiceRecord = findViewById(R.id.voice_record);
		cancelTip = (TextView) findViewById(R.id.canceltip);
		tip = (TextView) findViewById(R.id.tip);// 按住 录音
		voiceView = findViewById(R.id.voice_sound);
		time = (TextView) findViewById(R.id.time);// 显示录音的时长
		playView = (ViewGroup) findViewById(R.id.playview);// 可以播放
		animView = (ViewGroup) findViewById(R.id.play);// 播放录音
		recordTime = (TextView) findViewById(R.id.recordtime);
		animationRecord = (ImageView) findViewById(R.id.iv_voice_record);
		animationDrawable = (AnimationDrawable) animationRecord.getDrawable();
		ImageView playAnim=(ImageView) findViewById(R.id.play_animation);
		playAnimationDrawable = (AnimationDrawable)playAnim.getDrawable();
		playAnimationDrawable.stop();
		timer = new Timer();
		anim = new LeavemsgAnimUtil(this, R.dimen.message_maxe);
		progressDialog=new CustomProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在上传…");
		
		sendEmptyBackgroundMessage(DOWN_VOICE_SIGN);

	}

	// 设置触摸录音按钮事件
	private void setMessageBtnListener() {
		voiceRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		voiceRecord.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 点击录音按钮时

				switch (event.getAction()) {// 获得事件的作用类型
				case MotionEvent.ACTION_DOWN:// 按下
					LogUtil.e("OtherHomePageActivity", "OnDown");
					// isDismiss is false while a recording is active, so a second press cannot
					// start another recorder over it.
					if (isDismiss) {
						isDismiss = false;
						y = (int) event.getY();// 获得y坐标
						preY = y;
						beforeTime = recordTime.getText().toString();
						// The old path and length text are saved here so that a cancel can put
						// them back.
						beforeRecordFilePath = recordFilePath;
						recordFilePath = FolderManager.IMAGE_VOICE_CACHE_FOLDER
								+ VoiceUtil.createRecordFile(System
										.currentTimeMillis() + "");// 生成目录地址
						voiceStartTime = System.currentTimeMillis();
						record = new MediaRecorderImpl(recordFilePath);
						tip.setText("松开  结束");
						show();
						animationDrawable.start();// 开启动画
						record.start();
					}
					break;

				case MotionEvent.ACTION_UP:// 松开
				case MotionEvent.ACTION_CANCEL:
					continueRecord = false;
					int upY = (int) event.getY();// 获得松开后的y坐标
					// 触发向上滑动一段距离，取消发送录音
					if (y - upY > triggerDistance) {
						LogUtil.e("OtherHomePageActivity", "onUp,type:1");
						cancelRecord("取消录音");
					}

					// 向上滑动不足一段距离，发送录音
					if (y - upY < triggerDistance) {
						LogUtil.e("OtherHomePageActivity", "onUp,type:3");
						if (!isDismiss) {
							// Whole seconds elapsed plus one, so a 2.4 s hold counts as 3 and is
							// kept.
							voiceTime = (System.currentTimeMillis() - voiceStartTime) / 1000 + 1;
							if (voiceTime < MIN_VOICE_LENGTH) {
								try {
									cancelRecord("录音时间太短");
									anim.start(animView, 0);
								} catch (Exception e) {
								}
							} else {
								anim.start(animView, (int) voiceTime);
								dismiss(false);// 结束动画
								// isRecord marks a local recording that has not been uploaded;
								// DELETE_VOICE checks it.
								isRecord = true;
								if (record != null) {
									record.stop();// 录音停止
								}
							}
						}
					}
					// Zeroing y lets the move handler take a fresh start point on the next
					// gesture.
					preY = y = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					LogUtil.e("OtherHomePageActivity", "onMove");
					upY = (int) event.getY();
					// 防止突破界限以后，再滑回界限
					if (y == 0) {
						y = (int) event.getY();
						preY = y;
					}
					if (y - upY > triggerDistance) {// 向上滑动一段距离
						LogUtil.e("OtherHomePageActivity", "onMove,type:1");
						cancelTip.setText("松开手指，取消录音");
					}

					// Runs when the previous move point was past the threshold and the current one
					// is back within it.
					if (y - preY > triggerDistance && y - upY < triggerDistance) {// 向下滑动往返一次
						LogUtil.e("OtherHomePageActivity", "onMove,type:3");
						cancelTip.setText("松开手指，取消录音");
					}
					// preY holds the last move position, so the check above compares against the
					// previous event.
					preY = upY;
					break;

				default:
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Stops the recorder, deletes the partial file and restores the previous path. RECORD_CANCEL
	 * then goes through the background thread and comes back as RECORD_CANCEL_FINISH, which calls
	 * dismiss(true).
	 */
	private void cancelRecord(String msg) {
		if (record != null) {
			record.stop();
		}
		File file = new File(recordFilePath);
		if (file.exists()) {
			file.delete();
		}// 停止录音并删除录音文件
		cancelTip.setText(msg);
		animationRecord.setImageResource(R.drawable.img_record_cancel);
		//还原旧的录音地址
		recordFilePath=beforeRecordFilePath;
		sendEmptyBackgroundMessage(RECORD_CANCEL);
		isDismiss = true;
	}

	/**
	 * With cancel true the earlier length text comes back; otherwise the elapsed time of this take
	 * is shown.
	 */
	private void dismiss(boolean cancel) {
		voiceView.setVisibility(View.GONE);
		tip.setText("按住  录音");
		cancelTip.setText("手指上划，取消录音");
		animationDrawable.stop();// 停止动画
		// reset sets continueRecord to false, which ends the timer loop started in show.
		reset();// 将录音相关的参数重设，方便下次录音
		if (cancel)
			recordTime.setText(beforeTime);
		else
			recordTime.setText(getTime());
		playView.setVisibility(View.VISIBLE);// 点击播放录制下的语音
		isDismiss = true;
	}

	// 显示变化的t，每秒发送一次消息
	private void show() {
		continueRecord = true;
		voiceView.setVisibility(View.VISIBLE);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				while (continueRecord) {
						sendEmptyUiMessage(UPDATE_TIME);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}, 1000);
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		// msg.obj is the uploaded key. On success it becomes the user's voice source and the user
		// is stored. A rejected response or an AppException falls through to VOICE_SING_FAIL.
		case VOICE_SING:
			try {

				if (user == null) {
					break;
				}
				sendEmptyUiMessage(SHOW_DIALOG);
				Log.d("VoiceSignAcitvity", "用户的信息：" + user.toString());
				VoiceSignTask.VoiceSignResponse response = new VoiceSignTask().request(
						VoiceSignActivity.this, user.getOwnOpenid(), user
								.getSecretCode(), msg.obj.toString());
				if (response != null && response.isOk()
						&& response.isUseful()
						&& response.getStatusCode() == 0) {
					user.setVoiceIntroduceSrc(msg.obj.toString());
					sendEmptyUiMessage(VOICE_SING_SUC);
					UserManager.getInstance().setCurrentUser(user);
					break;
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			sendEmptyUiMessage(VOICE_SING_FAIL);
			
			break;
		case RECORD_CANCEL:
			//延迟一段时间再归位
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendEmptyUiMessage(RECORD_CANCEL_FINISH);
			break;
			
		case DOWN_VOICE_SIGN:
			String url=null;
			// The base address is chosen by whether AppUtil.isQiniu accepts the stored source.
			if (AppUtil.isQiniu(user.getVoiceIntroduceSrc())) {
				url = "http://voice-cdn.example/"
						+ user.getVoiceIntroduceSrc();
			} else {
				url = "http://app-host.example/"
						+ user.getVoiceIntroduceSrc();
			}
			
			String downFilePath=AppUtil.downloadFile(url);
			// An empty result means there is no signature to show, so hasVoiceSign stays false.
			if(TextUtils.isEmpty(downFilePath)){
				hasVoiceSign=false;
				break;
			}else{
				try {
					MediaPlayer mp = new MediaPlayer();
					mp.reset();
					mp.setDataSource(downFilePath);
					mp.prepare();
					int duration = mp.getDuration();// 时长（毫秒）
					// Milliseconds are truncated to seconds, so 4700 ms gives 4. If prepare
					// throws, voiceTime keeps its earlier value, but the paths below are still
					// set.
					voiceTime = duration / 1000;// 时长（秒）
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Both paths point to the download, so a later cancel falls back to the saved
				// signature.
				beforeRecordFilePath=downFilePath;
				recordFilePath=downFilePath;
				sendEmptyUiMessage(DOWN_VOICE_SIGN_SUC);
			}
			break;
			
		case GET_TOKEN:
			try {
				// With no file there is nothing to upload, so no dialog is shown.
				if (TextUtils.isEmpty(recordFilePath)) {
					break;
				}
				sendEmptyUiMessage(SHOW_DIALOG);
				GetToken gt = new GetToken();
				GetToken.TokenResponse res = gt.request(this, "norbelix-voice",
						user.getOwnOpenid(), user.getSecretCode());
				if (null != res && res.isOk() && res.isUseful()) {
					UploadManager uploadManager = new UploadManager();
					// Key is the openid, an underscore, the current millis and ".3gp", so each
					// save uploads under a new key.
					final String key = user.getOwnOpenid() + "_"
							+ System.currentTimeMillis() + ".3gp";
					uploadManager.put(recordFilePath, key, res.getToken(),
							new UpCompletionHandler() {
								@Override
								public void complete(String key,
										ResponseInfo info,
										JSONObject response) {
									// Only an HTTP 200 completion goes on to register the key.
									// Any other result is shown as a failed save.
									if (info != null
											&& info.statusCode == 200) {
										Message msg = new Message();
										msg.obj = key;
										msg.what = VOICE_SING;
										sendBackgroundMessage(msg);
									} else {
										sendEmptyUiMessage(VOICE_SING_FAIL);
									}
								}
							}, null);
					// The upload runs on its own; failure after this point is reported by the
					// completion handler.
					break;
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			sendEmptyUiMessage(VOICE_SING_FAIL);
			break;

		case DELETE_VOICE:
			try {
				// A new unsaved take is dropped locally first; if no signature is saved on the
				// server, the delete ends there.
				if(isRecord){
					isRecord=false;
					recordFilePath = null;
					sendEmptyUiMessage(DELETE_VOICE_SUC);
					if(!hasVoiceSign){
						break;
					}
					
				}
				DeleteVoiceTask.DeleteVoiceResponse dvresponse=new DeleteVoiceTask().request(this, user.getOwnOpenid(),
						user.getSecretCode(), user.getVoiceIntroduceSrc());
				
				if(dvresponse!=null&&dvresponse.isOk()&&dvresponse.getStatusCode()==0){
					// The source is cleared and the user stored again, so other screens see no
					// signature.
					user.setVoiceIntroduceSrc("");
					recordFilePath = null;
					hasVoiceSign = false;
					sendEmptyUiMessage(DELETE_VOICE_SUC);
					UserManager.getInstance().setCurrentUser(user);
					break;
				}
			} catch (AppException e) {
				
				e.printStackTrace();
			}
			sendEmptyUiMessage(DELETE_VOICE_FAIL);
			
			break;
			
		default:
			break;
		}

	}
	
	

	@Override
	public void handleUiMessage(Message msg) {
		switch (msg.what) {
		case VOICE_SING_SUC:
			progressDialog.dismiss();
			ToastUtil.showMsg("保存成功");
			finish();
			break;
		case VOICE_SING_FAIL:
			progressDialog.dismiss();
			ToastUtil.showMsg("保存失败");
			break;
			
		case DELETE_VOICE_SUC:
			ToastUtil.showMsg("删除成功");
			playView.setVisibility(View.GONE);
			break;
			
		case DELETE_VOICE_FAIL:
			ToastUtil.showMsg("删除失败");
			break;
			
		case RECORD_CANCEL_FINISH:
			animationRecord.setImageResource(R.drawable.animation_voice_record);
			dismiss(true);
			// setImageResource replaced the drawable, so the field is re-read before the next
			// recording starts it.
			animationDrawable = (AnimationDrawable) animationRecord.getDrawable();
			
			break;
			
		case UPDATE_TIME:
			time.setText(getTime());// 录音时间
			break;
			
		case SHOW_DIALOG:
			progressDialog.show();
			break;
			
		case DOWN_VOICE_SIGN_SUC:
			playView.setVisibility(View.VISIBLE);// 点击播放录制下的语音
			hasVoiceSign=true;
			// Shows the downloaded length, for example "4''", and sizes the play row with the same
			// value.
			recordTime.setText(voiceTime + "''");
			anim.start(animView, (int) voiceTime);
			break;
		}

	}

	private void reset() {
		continueRecord = false;
		minute = 0;
		voiceTime = 0;
		time.setText("0''");
	}

	/**
	 * Truncated seconds since the press, so 3999 ms shows "3''". This differs from the +1 rounding
	 * used for voiceTime on release.
	 */
	private String getTime() {
		int time = (int) ((System.currentTimeMillis() - voiceStartTime) / 1000);
		return time + "''";
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (play != null) {
			// Pausing and stopping the animation here keeps playback from running while the screen
			// is hidden.
			play.pause();
			play.stopAnimation();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (play != null) {
			play.stop();
		}
	}

}
