/*
 * Binds SysMessage entries into rows showing a title, the content and the last-modified time,
 * formatted by AppUtil.formatTime with its flag set to true. Row views are inflated once, and
 * their three text views are cached in a CacheHodler under R.id.tag_item_cache for recycled rows.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.SysMessage;
import cn.norbelix.utils.AppUtil;

public class NotificationListAdapter extends BaseListAdapter<SysMessage> {

	public NotificationListAdapter(Context context, ViewGroup parent) {
		super(context, parent);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public SysMessage getItem(int position) {
		if (position >=0 && position < mDatas.size()) {
			return mDatas.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every item has id -1, so ids cannot be used to tell rows apart.
		return -1;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null; 
		CacheHodler cache = null;
		if (convertView == null) { 
			view = mInflater.inflate(R.layout.item_notification, null);
			cache = new CacheHodler();
			cache.title = (TextView)view.findViewById(R.id.title);
			cache.text = (TextView)view.findViewById(R.id.text);
			cache.time = (TextView)view.findViewById(R.id.time);
    		view.setTag(R.id.tag_item_cache,cache);
        } else {
            view = convertView;
            cache = (CacheHodler) view.getTag(R.id.tag_item_cache);
        }
		// A null entry leaves a recycled row with the text it showed last.
		SysMessage sysMessage = mDatas.get(position);
		if (sysMessage != null) {
			if (sysMessage != null) {
				cache.title.setText(sysMessage.getTitle());
				cache.text.setText(sysMessage.getContent());
				cache.time.setText(AppUtil.formatTime(sysMessage.getLastMofityTime(), true));
			}
		}
		return view;
	}

	final class CacheHodler {
		TextView title;
		TextView text;
		TextView time;
	}
}
