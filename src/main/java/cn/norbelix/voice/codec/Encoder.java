/*
 * Capture-side counterpart of Decoder. putData either stores one PCM frame in a single slot for
 * the run thread, or, when TalkActivity.isNeedEncode is false, forwards the raw samples straight
 * to the consumer. run polls every 20 ms and copies the pending frame. After the first frame it
 * routes audio through the shared echo canceller. It then encodes with Speex and hands the bytes
 * to the consumer with the stored timestamp. setRecording(true) must be called before the thread
 * starts.
 */
package cn.norbelix.voice.codec;

import cn.norbelix.jni.Speex;
import cn.norbelix.ui.activity.TalkActivity;
import cn.norbelix.voice.core.EchoCancellation;
import cn.norbelix.voice.interfaces.Consumer;

public class Encoder  implements Runnable {

	private final String TAG = getClass().getSimpleName();
	private volatile int leftSize = 0;
	private final Object mutex = new Object();

	private Speex speex = new Speex();

	private int frameSize = 640;
	private byte[]  processedData = new byte[frameSize];
	private short[] rawdata = new short[frameSize];
	private short[] output = new short[frameSize];

	private long ts;
	private Consumer consumer;

	private volatile boolean isRecording;
	/**
	 * Static and shared across encoders, so only the very first frame skips the echo canceller;
	 * nothing here resets it.
	 */
	public static int num_send = 0;
	private EchoCancellation m_ec ;
	public Encoder(Consumer consumer) {
		this.consumer = consumer;
		m_ec = TalkActivity.m_ec;
		this.speex.init();
	}

	@Override
	public void run() {
		int		encodedSize;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (isRecording()) {
			if(isIdle()){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			synchronized (mutex) {
				// Copying into output frees rawdata so the next putData can refill it.
				System.arraycopy(rawdata, 0, output, 0, leftSize);
				if (m_ec != null)
				{
					if (num_send < 1)
					{
						num_send++;
					}
					else
					{
						m_ec.putData(true, output, output.length);
						if(m_ec.isGetData()){
							// Once the echo canceller has data, output becomes its array, and the
							// next frame's arraycopy writes into that array.
							output = m_ec.getshortData();
						}
					}
				}
				encodedSize = this.speex.encode(output, 0, processedData, leftSize);
				// The slot is cleared before the consumer call, so a new frame can be stored while
				// the encoded one is delivered.
				this.setIdle();
			}
			if(encodedSize > 0){
				consumer.putData(ts, processedData, encodedSize);
			}
		}
	}
	public void putData(long ts, short[] data, int size) {
		synchronized (mutex) {
			if (TalkActivity.isNeedEncode){
				this.ts = ts;
				System.arraycopy(data, 0, rawdata, 0, size);
				leftSize = size;
			}else{
				if(consumer != null){
					// The consumer is called while this object's mutex is held, so it blocks the
					// encode thread for that time.
					consumer.putData(ts, data, size);
				}
			}
		}
	}
	public boolean isIdle(){
		synchronized (mutex) {
			return leftSize == 0;
		}
	}
	public void setIdle(){
		leftSize = 0;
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
