package cn.norbelix.utils;

import android.content.Context;

/**
 * Looks resources up by name, e.g. the frames "img_voice_1".."img_voice_14".
 */
public class ResIdManager {

	/** 0 when there is no drawable of that name. */
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
