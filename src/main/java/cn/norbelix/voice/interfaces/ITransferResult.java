/*
 * Callback receiving an integer error code and a long rate value.
 */
package cn.norbelix.voice.interfaces;

public interface ITransferResult {

	public void onResult(int error, long speedRate);
}
