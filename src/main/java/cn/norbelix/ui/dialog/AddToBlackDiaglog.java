package cn.norbelix.ui.dialog;

import android.app.Activity;

import cn.norbelix.R;

/**
 * 加入黑名单确认框
 */
public class AddToBlackDiaglog extends SureDiaglog {

	public AddToBlackDiaglog(Activity context) {
		super(context, R.layout.dialog_black);
	}
}
