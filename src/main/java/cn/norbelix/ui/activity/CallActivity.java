/*
 * Shared audio handling for the voice call screens. onCreate fetches the AudioManager that every
 * other method here uses, so none of them may run before it. soundPool, outgoing, ringtone and
 * vibrator are not assigned in this class and stay null until something else sets them. onDestroy
 * releases the sound pool, stops ringing and vibration, and returns the audio mode, microphone and
 * speaker to normal.
 */
package cn.norbelix.ui.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;

import cn.norbelix.base.MCWorkerFragmentActivity;

import com.wangpai.framework.base.LogUtil;

/**
 * 语音通话界面的基类（呼出VoiceCallActivity、来电VoiceInCallActivity）：
 * 铃声、振动、回铃音和扬声器
 */
public abstract class CallActivity extends MCWorkerFragmentActivity {

	/** 是否来电 */
	protected boolean isInComingCall;
	/** 对方的VoIP账号 */
	protected String username;
	/**
	 * Starts as CALLING, and saveCallRecord logs whatever value it holds when the call ends.
	 */
	protected CallingState callingState = CallingState.CALLING;
	protected AudioManager audioManager;
	/** 回铃音 */
	protected SoundPool soundPool;
	/** 回铃音在soundPool里的id */
	protected int outgoing;
	/** 来电铃声 */
	protected Ringtone ringtone;
	protected Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	protected void onDestroy() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}
		if (vibrator != null) {
			vibrator.cancel();
		}
		// Runs even when no sound was ever set up, undoing the mode, mute and speaker changes the
		// call methods made.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setMicrophoneMute(false);
		audioManager.setSpeakerphoneOn(false);
		super.onDestroy();
	}

	/**
	 * 播放回铃音（循环），返回streamID，接通后用soundPool.stop(streamID)停止
	 */
	protected int playMakeCallSounds() {
		try {
			float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			float current = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			// Plays at the ring stream's share of its maximum: for example, 5 of 7 gives about
			// 0.71. A zero maximum falls back to full volume.
			float volume = max > 0 ? current / max : 1;
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			audioManager.setSpeakerphoneOn(false);
			// Loop -1 repeats until stopped, at normal rate with priority 1. SoundPool returns 0
			// when it cannot play, and a null soundPool ends in the catch and returns -1.
			return soundPool.play(outgoing, volume, volume, 1, -1, 1);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * 打开扬声器
	 */
	protected void openSpeakerOn() {
		if (!audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(true);
		}
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	/**
	 * 关闭扬声器
	 */
	protected void closeSpeakerOn() {
		if (audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(false);
		}
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	/**
	 * 通话结束时记下这次通话的结果。通话记录（CallHistoryOperator）由子类按呼出、呼入、未接分别保存
	 * 
	 * @param type
	 *            0为语音通话
	 */
	protected void saveCallRecord(int type) {
		LogUtil.d(getClass().getSimpleName(), "call end, type=" + type + ", state="
				+ callingState + ", incoming=" + isInComingCall);
	}

	/**
	 * 通话状态
	 */
	protected enum CallingState {
		/** 呼叫中、响铃中 */
		CALLING,
		/** 已接通 */
		NORMAL
	}
}
