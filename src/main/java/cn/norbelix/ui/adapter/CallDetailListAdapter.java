/*
 * Shows one call per view_call_information row, built from User records: when it happened, its
 * direction and its length.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.User;
import cn.norbelix.utils.AppUtil;

/**
 *     通话列表Adapter
 */
public class CallDetailListAdapter extends BaseListAdapter<User> {
	public CallDetailListAdapter(Context context , ViewGroup rootView){
		super(context , rootView);
	}
	
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public User getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports -1 as its id.
		return -1;
	}

	@SuppressLint("SimpleDateFormat") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CacheHodler cache;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_call_information, null);
			cache = new CacheHodler();
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.type = (TextView) convertView.findViewById(R.id.type);
			cache.holdTime = (TextView) convertView.findViewById(R.id.holdtime);
			
			convertView.setTag(R.id.tag_item_cache, cache);
		}else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
			
		}
		
		User chatInfo = mDatas.get(position);
		
		if(chatInfo == null)
			return convertView;
		 
		if(chatInfo != null){
			// The call time comes from getLastLoginTime, formatted with the flag true, unlike the
			// history list, which passes false.
			cache.time.setText(AppUtil.formatTime(chatInfo.getLastLoginTime(), true));
			// Call type 0 is incoming, 1 outgoing, and any other value is shown as missed.
			if (chatInfo.getCallType() == 0) {
				cache.type.setText("呼入");
			} else if (chatInfo.getCallType() == 1) {
				cache.type.setText("呼出");
			} else {
				cache.type.setText("未接来电");
			}
			int ht = chatInfo.getHoldingTime();
			// Only type 2 hides the duration; other unknown types still show it.
			if (chatInfo.getCallType() == 2) {
				cache.holdTime.setVisibility(View.INVISIBLE);
			} else {
				cache.holdTime.setVisibility(View.VISIBLE);
				// Under 60 seconds shows seconds, otherwise whole minutes by integer division: 45
				// gives 45秒, while 125 gives 2分钟 and drops the 5 seconds.
				String holdtime = ht < 60 ?
					ht + "秒" : (ht/60) + "分钟";
				cache.holdTime.setText(holdtime);
			}
		}
		
		return convertView;
	}
	
	/**
	 * 缓存列表项控件
	 */
	final class CacheHodler { 
		TextView time;
		TextView type;
		TextView holdTime; 
	}
	
}
