/*
 * Base adapter whose subclasses can fade an item view from transparent to opaque over 300 ms.
 */
package cn.norbelix.base;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;

/**
 * 带淡入效果的Adapter基类
 */
public abstract class BaseAnimationAdapter extends BaseAdapter {

	private static final long FADE_IN_DURATION = 300;

	public BaseAnimationAdapter(Context context) {
	}

	/**
	 * 让view淡入显示（如图片加载完成时）
	 */
	protected void setFadeIn(View view) {
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(FADE_IN_DURATION);
		// startAnimation replaces any animation already running on the view, so a reused row
		// restarts the fade.
		view.startAnimation(animation);
	}
}
