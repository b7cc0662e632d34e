/*
 * Runs a polling decode thread for received audio. putData stores one encoded packet in a single
 * slot. run decodes that packet with the native Speex codec into a 640-sample frame, passes the
 * frame to the shared echo canceller after the first one, and queues a copy. A reader drains the
 * queue with isGetData, then getData. Because the slot holds one packet, a second putData before
 * decoding overwrites the first, so callers check isIdle first. setPlayering(true) must come
 * before the thread starts, or run returns at once.
 */
package cn.norbelix.voice.codec;

import cn.norbelix.jni.Speex;
import cn.norbelix.ui.activity.TalkActivity;
import cn.norbelix.voice.core.EchoCancellation;
import cn.norbelix.voice.interfaces.PlayerConSumer;

import java.util.LinkedList;

public class Decoder  implements Runnable {
	/**
	 * Static and shared by every Decoder: it lets the first decoded frame of a run skip the echo
	 * canceller, and it is reset to 0 when run ends.
	 */
	public static int num_recv = 0;
	/**
	 * Byte count of the pending packet; 0 means the slot is empty and a new packet may be stored.
	 */
	private volatile int leftSize = 0;
	private final Object mutex = new Object();
	private Speex speex = new Speex();
	private 		     short[] processedData = new short[640];
	private byte[] rawdata = new byte[640];
	protected LinkedList<short[]> m_out_q = new LinkedList<short[]>();

	private long ts;
	private PlayerConSumer playerConsumer;
	private volatile boolean isPlayering;
	private EchoCancellation m_ec ;
	public Decoder(PlayerConSumer playerConSumer) {
		this.playerConsumer = playerConSumer;
		m_ec = TalkActivity.m_ec;
		speex.init();
	}

	@Override
	public void run() {
		int		decodedSize;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (isPlayering()) {
			// With no packet pending, the thread polls every 20 ms instead of blocking.
			if(isIdle()){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			synchronized (mutex) {
				// Decoding under the mutex stops putData from replacing rawdata halfway through a
				// decode.
				decodedSize = speex.decode(rawdata, processedData, leftSize);
			}
			if (m_ec != null)
			{
				if (num_recv < 1)
				{
					num_recv++;
				}
				else
				{
					// Passes false here, while Encoder passes true for captured audio, so the echo
					// canceller can tell received frames from recorded ones.
					m_ec.putData(false, processedData, processedData.length);
				}
			}
			if(decodedSize > 0){
				// processedData is overwritten by the next decode, so the queue gets a copy. The
				// queue is shared with the reading thread, so it is used under the mutex.
				synchronized (mutex) {
					m_out_q.add(processedData.clone());
				}
			}
			setIdle();
		}
		num_recv = 0;
	}
	public boolean isGetData()
	{
		synchronized (mutex) {
			return m_out_q.size() != 0;
		}
	}
	public short[] getData() {
		synchronized (mutex) {
			// removeFirst throws NoSuchElementException on an empty queue, so check isGetData
			// first.
			return m_out_q.removeFirst();
		}
	}
	public void putData(long ts, byte[] data, int size) {
		synchronized (mutex) {
			this.ts = ts;
			System.arraycopy(data, 0, rawdata, 0, size);
			leftSize = size;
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
	public void setPlayering(boolean isPlayering) {
		synchronized (mutex) {
			this.isPlayering = isPlayering;
		}
	}

	public boolean isPlayering() {
		synchronized (mutex) {
			return isPlayering;
		}
	}


}
