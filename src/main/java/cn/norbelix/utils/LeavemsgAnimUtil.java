package cn.norbelix.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes the play bubble of a voice message by its length, like a chat voice bubble: a third of
 * the maximum width for the shortest message, growing linearly up to the full maximum width
 * (the given dimen) at MAX_SECONDS and longer.
 */
public class LeavemsgAnimUtil {

	private static final int MAX_SECONDS = 60;

	private int maxWidth;
	private int minWidth;

	public LeavemsgAnimUtil(Context context, int maxWidthDimenRes) {
		maxWidth = context.getResources().getDimensionPixelSize(maxWidthDimenRes);
		minWidth = maxWidth / 3;
	}

	public void start(View view, int seconds) {
		if (seconds < 0) {
			seconds = 0;
		} else if (seconds > MAX_SECONDS) {
			seconds = MAX_SECONDS;
		}
		int width = minWidth + (maxWidth - minWidth) * seconds / MAX_SECONDS;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			params.width = width;
		}
		view.setLayoutParams(params);
	}
}
