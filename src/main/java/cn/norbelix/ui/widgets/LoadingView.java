package cn.norbelix.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.norbelix.R;

/**
 * 加载中的转圈图标：img_loading 在可见时不停旋转，隐藏时停止。
 * Callers only switch its visibility.
 */
public class LoadingView extends ImageView {

	private RotateAnimation mRotate;

	public LoadingView(Context context) {
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.img_loading);
		// One turn a second around the centre, repeated until stopped.
		mRotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotate.setDuration(1000);
		mRotate.setRepeatCount(Animation.INFINITE);
		mRotate.setInterpolator(new LinearInterpolator());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		clearAnimation();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Called for this view and for any ancestor, so a hidden TipsLayout also stops it.
		if (mRotate != null) {
			updateAnimation();
		}
	}

	private void updateAnimation() {
		if (isShown()) {
			if (getAnimation() == null) {
				startAnimation(mRotate);
			}
		} else {
			clearAnimation();
		}
	}
}
