/*
 * Adds one stored footer View to BaseListAdapter; the shown code only keeps and returns the
 * reference, and setting another replaces it.
 */
package cn.norbelix.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 网格Adapter基类：数据最后一项为null时该位置显示footer view（加载更多）。
 */
public abstract class BaseGridAdapter<T> extends BaseListAdapter<T> {

	private View mFooterView;

	public BaseGridAdapter(Context context, ViewGroup parent) {
		super(context, parent);
	}

	public void setFooterView(View view) {
		mFooterView = view;
	}

	public View getFooterView() {
		return mFooterView;
	}
}
