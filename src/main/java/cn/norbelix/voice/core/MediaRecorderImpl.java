/*
 * Records the microphone to filePath as AMR narrowband in a 3GPP file. start builds and starts a
 * new MediaRecorder and stop releases it. A null mRecorder means nothing is recording.
 */
package cn.norbelix.voice.core;

import android.media.MediaRecorder;

import com.wangpai.framework.base.LogUtil;

import java.io.IOException;

/**
 * 录一段语音（留言、语音签名）到文件：3GP/AMR窄带
 */
public class MediaRecorderImpl {
	private final String TAG = getClass().getSimpleName();
	private String filePath;
	private MediaRecorder mRecorder;

	public MediaRecorderImpl(String filePath) {
		this.filePath = filePath;
	}

	public void start() {
		mRecorder = new MediaRecorder();
		// The setters follow MediaRecorder's required order. On failure the recorder is released
		// and cleared, so a later stop does nothing.
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(filePath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			LogUtil.e(TAG, "录音失败");
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * 可以重复调用；录音太短时MediaRecorder.stop会抛异常，文件不可用
	 */
	public void stop() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			LogUtil.e(TAG, "停止录音失败");
		}
		mRecorder.release();
		mRecorder = null;
	}
}
