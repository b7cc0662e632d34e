/*
 * Renders User profiles in item_common_user_list rows with avatar, name, last login time, age,
 * gender badge, signature and city. getView recycles rows through a CacheHodler under
 * tag_item_cache and starts the avatar load through PicassoUtils; deleteData removes by user id,
 * and getItemId returns the user id.
 */
package cn.norbelix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.User;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PicassoUtils;

import java.util.Iterator;

public class CommonListAdapter extends BaseListAdapter<User> {

	public CommonListAdapter(Context context,
			ViewGroup group) {
		super(context, group);
	}

	/**
	 * Removes only the first entry whose user id matches f's; returns false for a null list, a
	 * null argument or no match.
	 */
	@Override
	public boolean deleteData(User f) {
		if (mDatas == null || f == null) {
			return false;
		}
		Iterator<User> it = mDatas.iterator();
		while (it.hasNext()) {
			 User info = it.next();
			if (info.getUserId() == f.getUserId()) {
				// Removing through the list rather than the iterator is followed by an immediate
				// return, so the iterator is never advanced after the list changes.
				mDatas.remove(info);
				return true;
			}
		}
		return false;
	}

	@Override
	public User getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position)
				.getUserId() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CacheHodler cache;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_common_user_list, null);
			cache = new CacheHodler();
			cache.ivUserIcon = (ImageView) convertView.findViewById(R.id.iv_user_icon);
			cache.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			cache.tvLastLoginTime = (TextView) convertView.findViewById(R.id.tv_last_login_time);
			cache.tvAge = (TextView) convertView.findViewById(R.id.age);
			cache.ivGender = (ImageView) convertView.findViewById(R.id.sex);
			cache.tvSignature = (TextView) convertView.findViewById(R.id.tv_signature);
			cache.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
			convertView.setTag(R.id.tag_item_cache, cache);
		} else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
		}
		// The row is left unbound when the list is null, empty or shorter than position.
		if (mDatas != null && !mDatas.isEmpty() && position < mDatas.size()) {
			User info = mDatas.get(position);
			if (info != null) {
				cache.tvUserName.setText(info.getUserName() + "");
				cache.tvLastLoginTime.setText(AppUtil.formatTime(info.getLastLoginTime(), false));
				cache.tvAge.setText(info.getAge() + "");
				// Gender 0 selects the male icon and the male background on the icon's parent;
				// every other value selects the female pair. Both are set on each bind because
				// recycled rows carry the previous user's styling.
				if (info.getGender() == 0) {
					cache.ivGender
							.setImageResource(R.drawable.img_male);
					((ViewGroup) cache.ivGender.getParent()) .setBackgroundResource(R.drawable.img_bg_male);
				} else {
					cache.ivGender
							.setImageResource(R.drawable.img_female);

					((ViewGroup) cache.ivGender.getParent()) .setBackgroundResource(R.drawable.bg_female);
				}
				// Empty fields are set to an empty string explicitly so a recycled row does not
				// keep the previous user's text.
				if(!TextUtils.isEmpty(info.getDescription())){
					cache.tvSignature.setText(info.getDescription());
				}else{
					cache.tvSignature.setText("");
				}
				if(!TextUtils.isEmpty(info.getCity())){
					cache.tvAddress.setText(info.getCity());
				}else{
					cache.tvAddress.setText("");
				}
				String url ; 
				// Paths the AppUtil check accepts get the image-host prefix and go through
				// getSmallUrl; all others get the app-server prefix unchanged.
				if(AppUtil.isQiniu(info.getDefaultHeaderPhotoUrl())){
					url = AppUtil.getSmallUrl("http://img.cdn.example/" + info.getDefaultHeaderPhotoUrl());
				} else {
					url = "http://app.server.example/" + info.getDefaultHeaderPhotoUrl();
				}
				PicassoUtils.load(mContext, url, cache.ivUserIcon,
						R.drawable.img_default_other_person);
			}
		}
		return convertView;
	}

	class CacheHodler {
		ImageView ivUserIcon;
		TextView tvUserName;
		TextView tvLastLoginTime;
		TextView tvAge;
		ImageView ivGender;
		TextView tvSignature;
		TextView tvAddress;
	}
}
