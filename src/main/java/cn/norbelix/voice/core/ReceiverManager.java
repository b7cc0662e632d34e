/*
 * Receive side of a voice session. putData copies each incoming packet into a synchronized queue.
 * After setRunning(true) and setPlayering(true), run starts a new PcmPlayer and drains that queue.
 * Plain 640-byte PCM goes straight to the player, and other packets go through the Decoder thread
 * started in the constructor. When playing stops, the player is shut down, the decoder is told to
 * end, and run waits for the next session. The constructor also recreates test1.wav under
 * FolderManager.ROOT_FOLDER and opens a buffered stream on it.
 */
package cn.norbelix.voice.core;

import cn.norbelix.core.FolderManager;
import cn.norbelix.entity.ProcessedData;
import cn.norbelix.jni.Speex;
import cn.norbelix.ui.activity.TalkActivity;
import cn.norbelix.utils.ByteUtil;
import cn.norbelix.voice.codec.Decoder;
import cn.norbelix.voice.interfaces.PlayerConSumer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ReceiverManager  implements Runnable, PlayerConSumer{
	private final String TAG = getClass().getSimpleName();
	private final Object mutex = new Object();
	private PcmPlayer pcmPlayer = null;
	private Speex speex = new Speex();
	private Decoder decoder;
	/**
	 * Counts frames in decodData so the first 20 decoded frames skip the echo canceller.
	 */
	private int num_recv;
	private EchoCancellation m_ec ;
	/**
	 * Synchronized because putData runs on the sender's thread while run removes on this one.
	 */
	private List<ProcessedData> list = Collections.synchronizedList(new LinkedList<ProcessedData>());
	private volatile boolean isRunning;
	private DataOutputStream dos;
	public ReceiverManager() {
		m_ec = TalkActivity.m_ec;
		decoder = new Decoder(this);
		Thread decoderThread = new Thread(decoder);
		decoder.setPlayering(true);
		decoderThread.start();
		speex.init();
		
		try {
			String filePath = FolderManager.ROOT_FOLDER+"test1.wav";
			File file = new File(filePath);
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			OutputStream os = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			dos = new DataOutputStream(bos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void run() {
		// Outer loop spans sessions; the inner wait parks the thread between them until
		// setPlayering(true) notifies.
		while (isRunning()) {
			synchronized (mutex) {
				while (!isPlayering()) {
					try {
						mutex.wait();
					} catch (InterruptedException e) {
						throw new IllegalStateException("Wait() interrupted!", e);
					}
				}
			}
			// A fresh player thread per session, because stop ends the previous one.
			startPcmPlayer(); 
			while (isPlayering()) {
				if(list.size() > 0){
					decodData1();
				}else{
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			stop();
		}
	}
	
	private void startPcmPlayer() {
		 pcmPlayer = new PcmPlayer();
		 pcmPlayer.setRunning(true);
		 pcmPlayer.setPlaying(true);
		 pcmPlayer.start();
	}

	private ProcessedData pData;
	private void decodData1(){
		pData = list.remove(0);
		// 640-byte packets are unencoded PCM and are played directly
		if(pData.getSize() == 640){
			short[] s = ByteUtil.getShortArray(pData.getProcessed());
			if(s != null){
				pcmPlayer.putData(s, 0, 640);
			}
		}else{
			
			int decsize = 640;
			// The decoder holds only one packet; if it is still busy, this packet, already removed
			// from the list, is dropped.
			if(decoder.isIdle()){
				decoder.putData(pData.getTs(), pData.getProcessed(), pData.getSize());
			}
			// Output is taken from the decoder's own queue, so the frame played here may come from
			// an earlier packet.
			if(decoder.isGetData()){
				// The decoder queues its own copy of each frame; this clone is the player's copy.
				short[] lin1 = decoder.getData().clone();
				pcmPlayer.putData(lin1, 0, decsize);
			}
		}
	}
	/**
	 * Alternative path that decodes synchronously with this class's own Speex instance into a
	 * 160-sample buffer and feeds the echo canceller after 20 frames.
	 */
	private void decodData(){
		pData = list.remove(0);
		int decsize;
		short[] lin = new short[160];
		 decsize = speex.decode(pData.getProcessed(), lin, pData.getSize());
		if (decsize > 0) 
		{
			if (m_ec != null)
			{
				if (num_recv < 20)
				{
					num_recv++;
				}
				else
				{
					m_ec.putData(false, lin, lin.length);
				}
			}
			pcmPlayer.putData(lin, 0, decsize);
		}
	}
	private void stop() {
		// The session's player thread ends once playback stops; the next session starts a new one.
		pcmPlayer.setRunning(false);
		pcmPlayer.free();
		// This ends the decoder thread's loop; it was started only in the constructor.
		decoder.setPlayering(false);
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
	public void putData(long ts, byte[] buf, int size) {
		ProcessedData data = new ProcessedData();
		data.setTs(ts);
		data.setSize(size);
		byte[] b = new byte[size];
		data.setProcessed(b);
		System.arraycopy(buf, 0, data.getProcessed(), 0, size);
		list.add(data);
	}
	private volatile boolean isPlaying;
	@Override
	public void setPlayering(boolean isPlayering) {
		synchronized (mutex) {
			isPlaying = isPlayering;
			// Notifying wakes run from its wait so a new session starts.
			if (isPlaying) {
				mutex.notify();
			}
		}
	}
	@Override
	public boolean isPlayering() {
		synchronized (mutex) {
			return isPlaying;
		}
	}

}
