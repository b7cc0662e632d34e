/*
 * Displays drawable resource ids as full-width image rows, each a little taller than the screen.
 * The row height is computed once in the constructor and applied as new AbsListView.LayoutParams
 * on each bind.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.utils.AppUtil;

public class FucInstroListAdapter extends BaseListAdapter<Integer> {

	int screenHeight;

	public FucInstroListAdapter(Context context, ViewGroup group) {
		super(context, group);
		float density = context.getResources().getDisplayMetrics().density;
		// Converting the screen height to dp, adding one and converting back adds one density
		// unit: a 1920 px screen at density 3.0 gives (640 + 1) * 3 = 1923 px, cast to int.
		screenHeight = (int) ((AppUtil.getScreenSize(context)[1]/density + 1)*density);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Integer getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CacheHodler cache;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_image, null);
			cache = new CacheHodler();
			// The inflated item_image root is itself the ImageView, so no child lookup is needed.
			cache.image = (ImageView) convertView;
			convertView.setTag(R.id.tag_item_cache, cache);
		} else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
		}
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, screenHeight);
		Integer image = mDatas.get(position);
		// Null or 0 names no resource, so the row keeps its previous image and size.
		if (image != null && image != 0) {
			cache.image.setImageResource(image);
			cache.image.setLayoutParams(params);
		}
		return convertView;
	}

	final class CacheHodler {
		ImageView image;
	}

}
