/*
 * Lists charge options in item_charge_list rows. The one whose remark equals defaultCharge is
 * marked with orange text and a visible image.
 */
package cn.norbelix.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.CallCharge;

/**
 *     收费标准列表Adapter
 */
public class CallChargeListAdapter extends BaseListAdapter<CallCharge> {
	
	/** 默认选项*/
	private String defaultCharge; 
	/**
	 * defaultCharge may be null, in which case no row is marked.
	 */
	public CallChargeListAdapter(Context context , ViewGroup rootView , String defaultCharge){
		super(context , rootView);
		this.defaultCharge = defaultCharge;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public CallCharge getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The item id is the option's money value, or -1 out of range.
		return position >= 0 && position < mDatas.size() ? mDatas.get(position).getMoney() : -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CacheHodler cache;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_charge_list, null);
			cache = new CacheHodler();
			cache.image = (ImageView) convertView.findViewById(R.id.iv);
			cache.text = (TextView) convertView.findViewById(R.id.tv);
			
			convertView.setTag(R.id.tag_item_cache, cache);
		}else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
			
		}
		
		CallCharge charge = mDatas.get(position);
		// A null entry returns the row unbound.
		if(charge == null)  
			return convertView;
		 
		if(charge != null){
			cache.text.setText(charge.getRemark());
			// Matching is by remark text, so every option with that remark is marked.
			if (defaultCharge != null && defaultCharge.equals(charge.getRemark())){
				cache.text.setTextColor(mContext.getResources().getColor(R.color.common_orange));
				cache.image.setVisibility(View.VISIBLE);
			} else {
				cache.text.setTextColor(mContext.getResources().getColor(R.color.wheel_other));
				// INVISIBLE rather than GONE keeps the image's space in every row.
				cache.image.setVisibility(View.INVISIBLE);
			}
		}
			
		return convertView;
	}
	
	/**
	 * 设置默认收费
	 */
	public void setDefaultCharge(String defaultCharge) {
		// Only stores the value; rows change on their next bind, such as after
		// notifyDataSetChanged.
		this.defaultCharge = defaultCharge;
	}

	/**
	 * 缓存列表项控件
	 */
	final class CacheHodler { 
		ImageView image;
		TextView text; 
	}
	
}
