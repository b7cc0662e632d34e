package cn.norbelix.voice.interfaces;

/**
 * Takes timestamped short[] or byte[] data. The implementer keeps the recording flag that callers
 * query and set.
 */
public interface Consumer {
	/** Add data to be stored in the buffer */
	void putData(long timestamp, short[] data, int len);

	void putData(long timestamp, byte[] data, int len);

	boolean isRecording();
	void setRecording(boolean recording);
}
