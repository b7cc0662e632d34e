/*
 * Defines a key string and integer codes 1 to 5 for call states, from alerting to released.
 */
package cn.norbelix.entity;

public class MyCallState {
	public static final String CALLSTATE = "callstate";
	public static final int ECallAlerting = 1;
	public static final int ECallProceeding = 2;
	public static final int ECallAnswered = 3;
	public static final int ECallFailed = 4;
	public static final int ECallReleased = 5;
}
