package cn.norbelix.ui.dialog;

import android.app.Activity;

import cn.norbelix.R;

/**
 * 金币不足提示框：确定去充值
 */
public class CallNoMoneyDiaglog extends SureDiaglog {

	public CallNoMoneyDiaglog(Activity context) {
		super(context, R.layout.dialog_call_no_money);
	}
}
