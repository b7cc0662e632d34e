/*
 * Lists CashList records in item_charm_value rows as a signed amount, a description and a
 * formatted time.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.CashList;
import cn.norbelix.utils.AppUtil;

import java.util.Date;

/**
 * 
 *   魅力值列表Adapter
 */
public class CashListAdapter extends BaseListAdapter<CashList> {
	public CashListAdapter(Context context , ViewGroup rootView){
		super(context , rootView);
	}
	
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public CashList getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The item id is the record's id, or -1 out of range.
		return position >= 0 && position < mDatas.size() ? mDatas.get(position).getId() : -1;
	}

	@SuppressLint("SimpleDateFormat") @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CacheHodler cache;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_charm_value, null);
			cache = new CacheHodler();
			cache.value = (TextView) convertView.findViewById(R.id.value);
			cache.type = (TextView) convertView.findViewById(R.id.type);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			
			convertView.setTag(R.id.tag_item_cache, cache);
		}else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
			
		}
		
		CashList charmRecord = mDatas.get(position);
		// A null entry returns the row unbound.
		if(charmRecord == null)
			return convertView;
		
		if(charmRecord != null){
			String inc = "+";
			// Only action -1 gives a minus sign; every other value shows plus. Example: action -1
			// with num 30 shows -30, while action 1 shows +30.
			if (charmRecord.getAction() == -1) {
				inc = "-";
			}
			cache.value.setText(inc + charmRecord.getNum());
			cache.type.setText(charmRecord.getDescription());
			// getTime is taken as milliseconds since the epoch, as Date's constructor expects.
			cache.time.setText(AppUtil.formatTime(new Date(charmRecord.getTime()), false));
		}
		
		return convertView;
	}
	 
	
	/**
	 * 缓存列表项控件
	 */
	final class CacheHodler { 
		/**
		 * One row's three text views, looked up once at inflation.
		 */
		TextView value;
		TextView type;
		TextView time;
	}
	
}
