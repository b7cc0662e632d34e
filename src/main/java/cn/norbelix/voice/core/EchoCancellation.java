/*
 * Removes the far-end echo from microphone frames with an adaptive NLMS filter. putData queues
 * near frames, which wake the worker, and far frames, which are kept in a bounded queue. The
 * thread started by startThread takes near frames in order, subtracts the echo it estimates from
 * far samples, and queues the result. Callers check isGetData before calling getshortData. The
 * queues and the far read position are guarded by mutex, while the filter state is used only by
 * the worker.
 */
package cn.norbelix.voice.core;

import java.util.LinkedList;

/**
 * 回声消除：近端（麦克风）帧减去由远端（对方声音）经自适应滤波（NLMS）估出的回声。
 * putData把帧放进队列，startThread开的线程逐帧处理，处理好的近端帧用getshortData取出。
 */
public class EchoCancellation implements Runnable {
	/** 滤波器长度，8kHz下为32ms的回声尾 */
	private static final int TAPS = 256;
	/** 步长 */
	private static final float MU = 0.3f;
	/** 防止远端静音时除以0 */
	private static final double EPS = 1e4;
	/** 远端最多缓存的帧数，没有近端帧消耗时丢掉旧的 */
	private static final int MAX_FAR_FRAMES = 10;

	private final Object mutex = new Object();
	private final LinkedList<short[]> nearQueue = new LinkedList<short[]>();
	private final LinkedList<short[]> farQueue = new LinkedList<short[]>();
	private final LinkedList<short[]> outQueue = new LinkedList<short[]>();

	private final float[] weights = new float[TAPS];
	/** 最近TAPS个远端样本（环形） */
	private final float[] history = new float[TAPS];
	private int pos;
	/**
	 * Sum of squares of the samples in history, updated per sample by adding the new square and
	 * removing the overwritten one.
	 */
	private double power;
	private short[] far;
	private int farPos;

	private volatile boolean running;

	public EchoCancellation() {
	}

	public void startThread() {
		running = true;
		new Thread(this, "EchoCancellation").start();
	}

	/**
	 * @param nearEnd
	 *            true为麦克风帧，false为对方的声音
	 */
	public void putData(boolean nearEnd, short[] data, int len) {
		short[] frame = new short[len];
		System.arraycopy(data, 0, frame, 0, len);
		synchronized (mutex) {
			if (nearEnd) {
				nearQueue.add(frame);
				mutex.notify();
			} else {
				farQueue.add(frame);
				// Only the newest MAX_FAR_FRAMES are kept: the 11th frame added drops the oldest.
				if (farQueue.size() > MAX_FAR_FRAMES) {
					farQueue.removeFirst();
				}
			}
		}
	}

	/**
	 * 是否有处理好的近端帧
	 */
	public boolean isGetData() {
		synchronized (mutex) {
			return outQueue.size() > 0;
		}
	}

	/**
	 * 取出一帧处理好的近端数据（每次都是新数组）
	 */
	public short[] getshortData() {
		synchronized (mutex) {
			// removeFirst throws on an empty queue, so isGetData must be checked first.
			return outQueue.removeFirst();
		}
	}

	@Override
	public void run() {
		while (running) {
			short[] near;
			synchronized (mutex) {
				while (nearQueue.isEmpty()) {
					try {
						mutex.wait();
					} catch (InterruptedException e) {
						throw new IllegalStateException("Wait() interrupted!", e);
					}
				}
				near = nearQueue.removeFirst();
			}
			// Filtering runs outside the lock, so putData is not blocked during the TAPS-long
			// loops.
			short[] out = process(near);
			synchronized (mutex) {
				outQueue.add(out);
			}
		}
	}

	private short[] process(short[] near) {
		short[] out = new short[near.length];
		for (int i = 0; i < near.length; i++) {
			// 新的远端样本进入历史
			float x = nextFar();
			// For example, a new sample of 100 replacing 20 adds 10000 - 400 = 9600.
			power += (double) x * x - (double) history[pos] * history[pos];
			history[pos] = x;
			pos = (pos + 1) % TAPS;
			// 估计回声
			float echo = 0;
			// k = 0 reads the newest sample at pos - 1, and j steps back with wrap-around: with
			// pos = 0, k = 0 reads TAPS - 1.
			for (int k = 0, j = pos - 1; k < TAPS; k++, j--) {
				if (j < 0) {
					j += TAPS;
				}
				echo += weights[k] * history[j];
			}
			float e = near[i] - echo;
			// NLMS更新
			float g = (float) (MU * e / (power + EPS));
			for (int k = 0, j = pos - 1; k < TAPS; k++, j--) {
				if (j < 0) {
					j += TAPS;
				}
				weights[k] += g * history[j];
			}
			// The clamp is needed because casting 40000 to short would wrap it to a negative
			// value.
			if (e > Short.MAX_VALUE) {
				e = Short.MAX_VALUE;
			} else if (e < Short.MIN_VALUE) {
				e = Short.MIN_VALUE;
			}
			out[i] = (short) e;
		}
		return out;
	}

	/**
	 * 下一个远端样本，没有时为0
	 */
	private float nextFar() {
		synchronized (mutex) {
			// When no far frame is queued, the sample is 0, so processing goes on instead of
			// waiting.
			if (far == null || farPos >= far.length) {
				far = farQueue.poll();
				farPos = 0;
				if (far == null) {
					return 0;
				}
			}
			return far[farPos++];
		}
	}
}
