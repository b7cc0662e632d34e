/*
 * Binds call history entries, one User per item_call_history row. Each row shows the other party's
 * name, city, age, time, gender icon and avatar, plus an icon for the call direction. Child views
 * are looked up once per inflated row and reused through a holder under the tag_item_cache key.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.User;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PicassoUtils;

/**
 *     通话列表Adapter
 */
public class CallHistoryListAdapter extends BaseListAdapter<User> {
	public CallHistoryListAdapter(Context context , ViewGroup rootView){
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
		// The item id is the user's id, or -1 out of range.
		return position >= 0 && position < mDatas.size() ? mDatas.get(position).getUserId() : -1;
	}

	@SuppressLint("SimpleDateFormat") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CacheHodler cache;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_call_history, null);
			cache = new CacheHodler();
			cache.headIcon = (ImageView) convertView.findViewById(R.id.headicon);
			cache.sex = (ImageView)convertView.findViewById(R.id.sex);
			cache.callType = (ImageView) convertView.findViewById(R.id.calltype);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.address = (TextView) convertView.findViewById(R.id.address);
			cache.age = (TextView) convertView.findViewById(R.id.age);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			
			convertView.setTag(R.id.tag_item_cache, cache);
		}else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
			
		}
		
		User chatInfo = mDatas.get(position);
		
		// A null entry returns the row unbound.
		if(chatInfo == null)
			return convertView;
		 
		if(chatInfo != null){
			cache.name.setText(chatInfo.getUserName());
			cache.address.setText(chatInfo.getCity());
			cache.age.setText(chatInfo.getAge()+"");
			// The time comes from getLastLoginTime, formatted with the flag false.
			cache.time.setText(AppUtil.formatTime(chatInfo.getLastLoginTime(), false));
			// Gender 0 picks the male icon and background; anything else picks female.
			if (chatInfo.getGender() == 0) {
				cache.sex.setImageResource(R.drawable.img_male);
				((ViewGroup)cache.sex.getParent()).setBackgroundResource(R.drawable.img_bg_male);
			} else {
				cache.sex.setImageResource(R.drawable.img_female);
				((ViewGroup)cache.sex.getParent()).setBackgroundResource(R.drawable.bg_female);
			}
			
			// Type 0 shows the incoming icon, 1 the outgoing icon, and any other value the
			// missed-call icon.
			if (chatInfo.getCallType() == 0) {
				cache.callType.setImageResource(R.drawable.img_call_in);
			} else if (chatInfo.getCallType() == 1) {
				cache.callType.setImageResource(R.drawable.img_call_out);
			} else {
				cache.callType.setImageResource(R.drawable.img_no_catch_call);
			}
			
			// Paths the check accepts get the image host prefix and a small-size address; the rest
			// get the app host prefix.
			String headUrl;
			if (AppUtil.isQiniu(chatInfo.getDefaultHeaderPhotoUrl())) {
				headUrl = AppUtil.getSmallUrl("http://images.example/" + chatInfo.getDefaultHeaderPhotoUrl());
			} else {
				headUrl = "http://app.example/" + chatInfo.getDefaultHeaderPhotoUrl();// content类型头像，或者是未用七牛存储的头像
			}
			// Passes img_default_other_person along with the address for the avatar view.
			PicassoUtils.load(mContext, headUrl, cache.headIcon, R.drawable.img_default_other_person);
		}
		
		return convertView;
	}
	 
	/**
	 * 缓存头像，性别等String
	 */
	final class CacheHodler { 
		/**
		 * Views of one row, filled once when the row is inflated.
		 */
		ImageView headIcon;
		ImageView sex;
		ImageView callType;
		TextView name;
		TextView address;
		TextView age;
		TextView time;
	}
	
}
