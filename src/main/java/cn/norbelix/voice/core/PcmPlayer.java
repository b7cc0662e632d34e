/*
 * A thread that owns an AudioTrack streaming 16-bit mono PCM at 22050 Hz. run waits on the mutex
 * until setPlaying(true), then creates and starts the track through init. It keeps the track open
 * while playing, and when playing stops it stops and releases the track. setRunning(false) ends
 * the outer loop. setRunning(true) must come before start, or run exits at once. Callers push
 * samples with putData, which writes to the track from the caller's own thread.
 */
package cn.norbelix.voice.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.wangpai.framework.base.LogUtil;

import java.util.ArrayList;

public class PcmPlayer extends Thread{
	private final String TAG = getClass().getSimpleName();
	private final Object mutex = new Object();
	private ArrayList<short[]> datas = new ArrayList<short[]>();
	private AudioTrack audioTrack;
	private int num = 0;
	private int size =  960;
	private volatile boolean isRunning;
	private volatile boolean isPlayering;

	private short[] shortp = new short[size];
	public PcmPlayer() {
	}

	public void init() {
		int audio_out_buff_size = AudioTrack.getMinBufferSize(22050,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is twice the platform minimum for this format, giving headroom against
		// underruns.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audio_out_buff_size * 2, AudioTrack.MODE_STREAM);
		audioTrack.setStereoVolume(0.8f, 0.8f);
		audioTrack.play();
	}
	
	@Override
	public void run() {
		LogUtil.e(TAG, "publish thread runing");

		while (isRunning()) {
			
			synchronized (mutex) {
				// Looping on the flag rather than waiting once guards against spurious wakeups.
				while (!isPlayering) {
					try {
						mutex.wait();
					} catch (InterruptedException e) {
						throw new IllegalStateException("Wait() interrupted!", e);
					}
				}
			}

			// A new track is built for each playing period, because the one before was released
			// when it ended.
			init();
			while (isPlayering()) {
				if(datas.size() > 0){
					short[] data = datas.remove(0);
					audioTrack.write(data, 0, data.length);
					LogUtil.e(TAG, "list size = {}" + datas.size());
				}else{
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			audioTrack.stop();
			audioTrack.release();
			while (datas.size() > 0) {
				LogUtil.e(TAG, "list size = {}" + datas.size());
			}
		}
	}
	
	public void putData(short[] audioData, int offsetInShorts,
			int sizeInShorts){
		// Before the first init there is no track, and samples pushed then are dropped.
		if(audioTrack != null){
			audioTrack.write(audioData, offsetInShorts, sizeInShorts);
		}
	}
	public void free() {
		// Only clears the playing flag; the run thread then stops and releases the track itself.
		setPlaying(false);
	}

	public void setPlaying(boolean isPlayering) {
		synchronized (mutex) {
			this.isPlayering = isPlayering;
			if (this.isPlayering) {
				mutex.notify();
			}
		}
	}

	public boolean isPlayering() {
		synchronized (mutex) {
			return isPlayering;
		}
	}

	public boolean isRunning() {
		synchronized (mutex) {
			return isRunning;
		}
	}

	public void setRunning(boolean isRunning) {
		synchronized (mutex) {
			this.isRunning = isRunning;
			if (this.isRunning) {
				mutex.notify();
			}
		}
	}
}
