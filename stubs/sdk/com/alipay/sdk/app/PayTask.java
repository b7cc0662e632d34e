// Stand-in for the Alipay mobile payment SDK (com.alipay.sdk.app). No payment is made here: pay() answers
// the result status in resultStatus, "4000" (payment failed) unless test code sets it to "9000" (paid).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	/** pay() 返回的结果码；"9000" 为支付成功。只有测试代码可以改它 */
	public static volatile String resultStatus = "4000";

	public PayTask(Activity activity) {
	}

	/**
	 * 支付订单，阻塞直到有结果，须在后台线程调用
	 * @return "resultStatus={码};memo={说明};result={}"
	 */
	public String pay(String orderInfo) {
		String status = resultStatus;
		return "resultStatus={" + status + "};memo={" + ("9000".equals(status) ? "支付成功" : "支付未完成") + "};result={}";
	}
}
