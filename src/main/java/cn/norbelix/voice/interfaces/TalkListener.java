/*
 * Callback receiving a numeric event type and optional raw message bytes.
 */
package cn.norbelix.voice.interfaces;

public interface TalkListener {
	public void onTalkListener(int type, byte[] bytes);
}
