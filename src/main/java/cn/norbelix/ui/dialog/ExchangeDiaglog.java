package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.widget.TextView;

import cn.norbelix.R;

/**
 * 积分兑换确认框：显示兑换金额（元）和支付宝账号
 */
public class ExchangeDiaglog extends SureDiaglog {

	public ExchangeDiaglog(Activity context, int money, String account) {
		super(context, R.layout.dialog_exchange);
		((TextView) findViewById(R.id.money)).setText("兑换金额：" + money + "元");
		((TextView) findViewById(R.id.account)).setText("支付宝账号：" + account);
	}
}
