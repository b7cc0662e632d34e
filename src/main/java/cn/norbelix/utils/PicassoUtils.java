package cn.norbelix.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads an image url into an ImageView with Picasso, showing the placeholder while it loads and
 * when it fails. An empty url shows only the placeholder.
 */
public class PicassoUtils {

	public static void load(Context context, String url, ImageView imageView, int placeholder) {
		load(context, url, imageView, placeholder, null);
	}

	public static void load(Context context, String url, ImageView imageView, int placeholder,
			Callback callback) {
		RequestCreator creator = Picasso.with(context).load(TextUtils.isEmpty(url) ? null : url);
		creator.placeholder(placeholder).error(placeholder).into(imageView, callback);
	}
}
