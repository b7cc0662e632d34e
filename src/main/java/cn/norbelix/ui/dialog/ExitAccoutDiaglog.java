package cn.norbelix.ui.dialog;

import android.app.Activity;

import cn.norbelix.R;

/**
 * 退出登录确认框
 */
public class ExitAccoutDiaglog extends SureDiaglog {

	public ExitAccoutDiaglog(Activity context) {
		super(context, R.layout.dialog_exit_account);
	}
}
