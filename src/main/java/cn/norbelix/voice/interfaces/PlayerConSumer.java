package cn.norbelix.voice.interfaces;

/**
 * Counterpart of Consumer that takes only byte data and keeps a playing flag.
 */
public interface PlayerConSumer {
	/** Add data to be stored in the buffer */
    void putData(long timestamp, byte[] data, int len);
    boolean isPlayering();

    void setPlayering(boolean palyering);
}
