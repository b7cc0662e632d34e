// Stand-in for the Mob SMS verification SDK (cn.smssdk): receives the SDK's results.
package cn.smssdk;

public abstract class EventHandler {
	/**
	 * 结果回调，在后台线程上调用
	 * @param event 如 SMSSDK.EVENT_GET_VERIFICATION_CODE
	 * @param result SMSSDK.RESULT_COMPLETE 或 SMSSDK.RESULT_ERROR
	 * @param data 失败时是 Throwable，其 message 为 JSON {"status","detail"}
	 */
	public void afterEvent(int event, int result, Object data) {
	}
}
