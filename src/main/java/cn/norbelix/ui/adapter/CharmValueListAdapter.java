/*
 * Shows CharmRecord entries in item_charm_value rows with a signed amount, a description and a
 * formatted creation time. Rows keep their TextViews in a CacheHodler under tag_item_cache, and
 * each row's id is the record's getId.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.CharmRecord;
import cn.norbelix.utils.AppUtil;

public class CharmValueListAdapter extends BaseListAdapter<CharmRecord> {

	public CharmValueListAdapter(Context context,
			ViewGroup group) {
		super(context, group);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public CharmRecord getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Positions outside the list map to -1 instead of throwing.
		return position >= 0 && position < mDatas.size() ? mDatas.get(position)
				.getId() : -1;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CacheHodler cache;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_charm_value, null);
			cache = new CacheHodler();
			cache.value = (TextView) convertView.findViewById(R.id.value);
			cache.type = (TextView) convertView.findViewById(R.id.type);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(R.id.tag_item_cache, cache);
		} else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
		}
		CharmRecord charmRecord = mDatas.get(position);
		if (charmRecord != null) {
			String sign = "+";
			if (charmRecord.getAction() == 1) {
				sign = "-";
			}
			// The sign comes only from the action and the magnitude from Math.abs, so a stored -5
			// displays as -5 with action 1 and as +5 with any other action.
			cache.value.setText(sign+Math.abs(charmRecord.getCharmNum()));
			cache.type.setText(charmRecord.getDescrition());
			// The second argument false is the same flag the user and fan adapters pass for their
			// last-login times.
			cache.time.setText(AppUtil.formatTime(charmRecord.getCreateTime(),
					false));
		}
		return convertView;
	}

	final class CacheHodler {
		TextView value;
		TextView type;
		TextView time;
	}

}
