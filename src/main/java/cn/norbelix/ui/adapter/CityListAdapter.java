/*
 * Lists City entries as single text rows from item_text, showing each city's getCname. The
 * CacheHodler holding the one TextView is stored under tag_item_cache so recycled rows skip
 * findViewById, and each row's id is the city's getPid.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.City;

public class CityListAdapter extends BaseListAdapter<City> {

	public CityListAdapter(Context context,
			ViewGroup group) {
		super(context, group);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public City getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Positions outside the list yield -1.
		return position >= 0 && position < mDatas.size() ? mDatas.get(position)
				.getPid() : -1;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CacheHodler cache;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_text, null);
			cache = new CacheHodler();
			cache.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(R.id.tag_item_cache, cache);
		} else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
		}
		City city = mDatas.get(position);
		// A null entry leaves a recycled row showing whatever city it last displayed.
		if (city != null) {
			cache.text.setText(city.getCname());
		}
		return convertView;
	}

	final class CacheHodler {
		TextView text;
	}

}
