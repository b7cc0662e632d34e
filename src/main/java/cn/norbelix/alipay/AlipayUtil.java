/*
 * Starts a payment from server-supplied order info through PayTask and reduces the text result to
 * 1 for status "9000" or 2 for anything else.
 */
package cn.norbelix.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.wangpai.framework.base.LogUtil;

/**
 * 支付宝支付
 */
public class AlipayUtil {

	/**
	 * 用服务器给的订单信息调起支付宝，阻塞到有结果，须在后台线程调用
	 * @return 1 支付成功（resultStatus 9000），2 支付失败
	 */
	public static int pay(Activity activity, String orderInfo) {
		String result = new PayTask(activity).pay(orderInfo);
		LogUtil.d("AlipayUtil", "支付结果：" + result);
		return "9000".equals(getResultStatus(result)) ? 1 : 2;
	}

	/**
	 * 从 "resultStatus={9000};memo={...};result={...}" 中取出 9000
	 */
	private static String getResultStatus(String result) {
		for (String part : result.split(";")) {
			if (part.startsWith("resultStatus={")) {
				// For "resultStatus={9000}" this takes the text after the 14-character prefix up
				// to the last '}', giving "9000"; with no such part, pay gets null and returns 2.
				return part.substring("resultStatus={".length(), part.lastIndexOf("}"));
			}
		}
		return null;
	}
}
