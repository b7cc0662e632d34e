package cn.norbelix.entity;

/**
 * One voice packet between the recorder/receiver and the network: the encoded bytes
 * (processed), or raw PCM samples (noEncodeData) for 640-sample packets, with its size and timestamp.
 */
public class ProcessedData {

	private long ts;
	private int size;
	private byte[] processed;
	private short[] noEncodeData;

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public byte[] getProcessed() {
		return processed;
	}

	public void setProcessed(byte[] processed) {
		this.processed = processed;
	}

	public short[] getNoEncodeData() {
		return noEncodeData;
	}

	public void setNoEncodeData(short[] noEncodeData) {
		this.noEncodeData = noEncodeData;
	}

}
