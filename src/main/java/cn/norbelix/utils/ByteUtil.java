package cn.norbelix.utils;

/**
 * PCM samples to bytes and back, little-endian (low byte first), two bytes a sample.
 */
public class ByteUtil {

	public static byte[] getByteArray(short[] data) {
		byte[] bytes = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			bytes[i * 2] = (byte) (data[i] & 0xff);
			bytes[i * 2 + 1] = (byte) ((data[i] >> 8) & 0xff);
		}
		return bytes;
	}

	/**
	 * An odd last byte is dropped.
	 */
	public static short[] getShortArray(byte[] data) {
		short[] shorts = new short[data.length / 2];
		for (int i = 0; i < shorts.length; i++) {
			shorts[i] = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] << 8));
		}
		return shorts;
	}
}
