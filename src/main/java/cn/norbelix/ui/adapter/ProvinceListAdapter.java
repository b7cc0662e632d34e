/*
 * Binds Province entries into single-text rows that show each province name, using the item_text
 * layout with its TextView cached under R.id.tag_item_cache for recycled rows. getItemId returns
 * the province's pid for in-range positions and -1 otherwise, and getItem returns null outside the
 * list.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.Province;

public class ProvinceListAdapter extends BaseListAdapter<Province> {

	public ProvinceListAdapter(Context context, ViewGroup parent) {
		super(context, parent);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Province getItem(int position) {
		if (position >=0 && position < mDatas.size()) {
			return mDatas.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (position >=0 && position < mDatas.size()) {
			return mDatas.get(position).getPid();
		}
		return -1;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null; 
		CacheHodler cache = null;
		if (convertView == null) { 
			view = mInflater.inflate(R.layout.item_text, null);
			cache = new CacheHodler();
			cache.text = (TextView)view.findViewById(R.id.text);
    		view.setTag(R.id.tag_item_cache,cache);
        } else {
            view = convertView;
            cache = (CacheHodler) view.getTag(R.id.tag_item_cache);
        }
		// A null entry leaves a recycled row showing its previous name.
		Province province = mDatas.get(position);
		if (province != null) {
			if (province != null) {
				cache.text.setText(province.getPname());
			}
		}
		return view;
	}

	final class CacheHodler {
		TextView text;
	}
}
