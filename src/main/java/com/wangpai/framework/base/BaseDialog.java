/*
 * Dialog base class whose only constructor takes a theme resource id.
 */
package com.wangpai.framework.base;

import android.app.Dialog;
import android.content.Context;

/**
 * 对话框基类，子类以指定主题创建。
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}
}
