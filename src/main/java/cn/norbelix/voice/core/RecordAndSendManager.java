/*
 * Capture side of a voice session. After setRunning(true) and setRecording(true), run starts a
 * PcmRecorder thread that is handed this object, and frames reach the queue through the two
 * putData overloads. run drains the queue by mode. NETONLY and NETANDFILE send each frame through
 * HeartBeatManager, FILEONLY discards it, and TEST loops it into a local ReceiverManager for
 * playback. The queue is a synchronized list, so producers can add while run removes. After
 * recording stops, leftover frames are flushed and run waits for the next session.
 */
package cn.norbelix.voice.core;

import cn.norbelix.entity.ProcessedData;
import cn.norbelix.voice.interfaces.Consumer;
import cn.norbelix.voice.mina.HeartBeatManager;

import com.wangpai.framework.base.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RecordAndSendManager implements Runnable, Consumer{
	private final String TAG = getClass().getSimpleName();
	private final Object mutex = new Object();
	public static final int BYTE_LENGHT = 1024;
	public static final int NETONLY = 1;
	public static final int FILEONLY = 2;
	public static final int NETANDFILE = 3;
	public static final int TEST = 4;
	int i;
	private ProcessedData pData;
	private ReceiverManager receiverManager;
	private int mode = NETONLY;
	private int seq = 0;
	private PcmRecorder recorder = null;
	private List<ProcessedData> list = Collections.synchronizedList(new LinkedList<ProcessedData>());
	private volatile boolean isRunning;
	private volatile boolean isRecording;
	private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss:SSS");
	
	public RecordAndSendManager() {
	}
	/**
	 * Set this before recording starts; startClient, dispatchFrame and stop all read it.
	 */
	public void setMode(int mode){
		this.mode = mode;
	}
	
	@Override
	public void run() {
		LogUtil.e(TAG, "publish thread runing");
		while (isRunning()) {
			synchronized (mutex) {
				// The flag is read directly because the mutex is already held here; setRecording's
				// notify ends the wait.
				while (!isRecording) {
					try {
						mutex.wait();
					} catch (InterruptedException e) {
						throw new IllegalStateException("Wait() interrupted!", e);
					}
				}
			}
			// Does work only in TEST mode, creating a new ReceiverManager and its thread for each
			// recording session.
			startClient();
			// Each session gets a new recorder thread, constructed with this manager as its
			// consumer.
			startPcmRecorder();
			while (isRecording()) {
				if(list.size() > 0){
					dispatchFrame();
				}else{
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Frames still queued when recording stops are dispatched before the next wait, and
			// only then is the TEST receiver stopped, since each dispatched frame sets it playing.
			while (list.size() > 0) {
				dispatchFrame();
			}
			stop();
		}
		// Runs the mode's cleanup once more after the outer loop exits.
		stop();
	}
	
	private void startClient() {
		switch(mode){
		case TEST:
			receiverManager = new ReceiverManager();
			receiverManager.setRunning(true);
			Thread tmThread = new Thread(receiverManager);
			tmThread.start();
			break;
		}
	}
	
	private void stop() {
		switch(mode){
			case TEST:
				// Ends the loopback receiver's session; its run thread goes back to waiting.
				receiverManager.setPlayering(false);
				break;
		}
	}
	private void startPcmRecorder(){
		recorder = new PcmRecorder(this);
		recorder.setRecording(true);
		Thread th = new Thread(recorder);
		th.start();
	}
	
	private void dispatchFrame(){
		pData = list.remove(0);
		switch(mode){
			case NETONLY:
			case NETANDFILE:
				// 640-sample packets carry unencoded PCM
				if(pData.getSize() == 640){
					// Raw samples from the short[] overload are sent as they are; other sizes send
					// the encoded bytes.
					HeartBeatManager.getInstance().sendData(pData.getNoEncodeData());
				}else{
					HeartBeatManager.getInstance().sendData(pData.getProcessed());
				}
				break;
			case FILEONLY:
				// Frames are removed and dropped in this mode.
				break;
			case TEST:
				receiverManager.setPlayering(true);
				// The frame's recorded timestamp is replaced by the current time on loopback.
				receiverManager.putData(System.currentTimeMillis(), pData.getProcessed(), pData.getSize());
				break;
		}
	}
	
	
	@Override
	public void putData(long ts, byte[] buf, int size) {
		ProcessedData data = new ProcessedData();
		data.setTs(ts);
		data.setSize(size);
		byte[] b = new byte[size];
		data.setProcessed(b);
		System.arraycopy(buf, 0, data.getProcessed(), 0, size);
		list.add(data);
	}
	@Override
	public void putData(long ts, short[] noEncode, int size) {
		ProcessedData data = new ProcessedData();
		data.setTs(ts);
		data.setSize(size);
		short[] b = new short[size];
		data.setNoEncodeData(b);
		System.arraycopy(noEncode, 0, data.getNoEncodeData(), 0, size);
		list.add(data);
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
	@Override
	public void setRecording(boolean isRecording) {
		synchronized (mutex) {
			this.isRecording = isRecording;
			if (this.isRecording) {
				mutex.notify();
			}
		}
	}
	@Override
	public boolean isRecording() {
		synchronized (mutex) {
			return isRecording;
		}
	}

}
