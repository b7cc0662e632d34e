/*
 * Wraps one JSpeex narrowband encoder and decoder pair for mono 8 kHz voice. init must run before
 * encode or decode, because both use the objects and the frameSize it sets. Encoding splits the
 * samples into whole frames and returns the bytes of all of them; decoding works out the frame
 * count from the byte count and the fixed bits per frame.
 */
package cn.norbelix.jni;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * Speex编解码（窄带8kHz，单声道），由JSpeex完成。
 * 一个包含若干个160点的帧：640点编码后为4帧110字节。
 */
public class Speex {

	/** 窄带 */
	private static final int MODE = 0;
	/** 质量5：11kbps，每帧220位 */
	private static final int QUALITY = 5;
	private static final int FRAME_BITS = 220;
	private static final int SAMPLE_RATE = 8000;
	private static final int CHANNELS = 1;

	private SpeexEncoder encoder;
	private SpeexDecoder decoder;
	private int frameSize;

	public Speex() {
	}

	public void init() {
		encoder = new SpeexEncoder();
		encoder.init(MODE, QUALITY, SAMPLE_RATE, CHANNELS);
		decoder = new SpeexDecoder();
		decoder.init(MODE, SAMPLE_RATE, CHANNELS, true);
		frameSize = encoder.getFrameSize();
	}

	/**
	 * 编码
	 * 
	 * @param lin
	 *            PCM数据
	 * @param offset
	 *            起始位置
	 * @param encoded
	 *            编码后的数据
	 * @param size
	 *            点数，不足一帧的部分不编码
	 * @return 编码后的字节数
	 */
	public int encode(short[] lin, int offset, byte[] encoded, int size) {
		// With the 160-sample frame, 640 samples give 4 frames, and 700 would also give 4, leaving
		// the last 60 samples unencoded.
		int frames = size / frameSize;
		if (frames == 0) {
			return 0;
		}
		for (int i = 0; i < frames; i++) {
			encoder.processData(lin, offset + i * frameSize, frameSize);
		}
		// Returns the bytes for all frames processed since the last read, written from the start
		// of encoded.
		return encoder.getProcessedData(encoded, 0);
	}

	/**
	 * 解码
	 * 
	 * @param encoded
	 *            编码数据
	 * @param lin
	 *            解码后的PCM数据，最多解到填满为止
	 * @param size
	 *            编码数据的字节数
	 * @return 解码出的点数，出错为0
	 */
	public int decode(byte[] encoded, short[] lin, int size) {
		// 110 bytes give 110 * 8 / 220 = 4 frames; a lin array of 320 samples holds only 2 frames,
		// so only 2 are decoded.
		int frames = Math.min(size * 8 / FRAME_BITS, lin.length / frameSize);
		if (frames == 0) {
			return 0;
		}
		try {
			decoder.processData(encoded, 0, size);
			// The first call loads the bytes and decodes one frame; each later call decodes the
			// next frame from the bits already loaded, and false marks it as not lost.
			for (int i = 1; i < frames; i++) {
				decoder.processData(false);
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			// The decoder's output is still drained on error, so the method returns 0 whatever was
			// decoded before the failure.
			decoder.getProcessedData(lin, 0);
			return 0;
		}
		return decoder.getProcessedData(lin, 0);
	}
}
