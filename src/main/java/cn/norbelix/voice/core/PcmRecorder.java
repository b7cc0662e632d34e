/*
 * Captures 16-bit mono audio at 8000 Hz and passes it in frames to an Encoder on its own thread,
 * which hands encoded data to the consumer. run is meant for its own thread and keeps reading
 * while both this object's flag and consumer.isRecording() are true. setRecording(true) must come
 * before run, or the loop ends at once.
 */
package cn.norbelix.voice.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.norbelix.voice.codec.Encoder;
import cn.norbelix.voice.interfaces.Consumer;

import com.wangpai.framework.base.LogUtil;

/**
 * 录PCM（8kHz，单声道，16位），每640点一帧交给Encoder，编码后的数据进consumer
 */
public class PcmRecorder implements Runnable {
	private final String TAG = getClass().getSimpleName();
	private static final int SAMPLE_RATE = 8000;
	private static final int FRAME_SIZE = 640;

	private final Object mutex = new Object();
	private Consumer consumer;
	private volatile boolean isRecording;

	public PcmRecorder(Consumer consumer) {
		this.consumer = consumer;
	}

	@Override
	public void run() {
		// 编码线程
		Encoder encoder = new Encoder(consumer);
		encoder.setRecording(true);
		new Thread(encoder).start();

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// The buffer size is at least one frame in bytes (640 samples × 2 = 1280), or the platform
		// minimum if that is larger.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_SIZE * 2);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		short[] buffer = new short[FRAME_SIZE];
		audioRecord.startRecording();
		LogUtil.e(TAG, "record start");
		while (isRecording() && consumer.isRecording()) {
			int size = audioRecord.read(buffer, 0, FRAME_SIZE);
			// read can return zero or a negative error code, so only a positive count is passed
			// on, stamped with the capture time.
			if (size > 0) {
				encoder.putData(System.currentTimeMillis(), buffer, size);
			}
		}
		audioRecord.stop();
		audioRecord.release();
		// The encoder is stopped only after the AudioRecord has been released.
		encoder.setRecording(false);
		LogUtil.e(TAG, "record stop");
	}

	public void setRecording(boolean isRecording) {
		synchronized (mutex) {
			this.isRecording = isRecording;
		}
	}

	public boolean isRecording() {
		synchronized (mutex) {
			return isRecording;
		}
	}
}
