/*
 * Callback invoked when the server returns its heartbeat reply message.
 */
package cn.norbelix.voice.interfaces;

public interface HeartBeatListener {

	public void onServiceResponse();
}
