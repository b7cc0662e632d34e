/*
 * Binds blocked users into item_black_list rows, keeping each row's child views in a holder under
 * the tag_item_cache key. Each row shows name, city, age, gender icon and avatar. Its delete
 * control reports the row position to the abstract removeFromBack.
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
 *
 * 黑名单列表Adapter
 */
public abstract class BlacksListAdapter extends BaseListAdapter<User> {
	public BlacksListAdapter(Context context , ViewGroup rootView){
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
		// The item id is the user's id, or -1 for a position outside the list.
		return position >= 0 && position < mDatas.size() ? mDatas.get(position).getUserId() : -1;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CacheHodler cache;

		// The holder is stored under a keyed tag, leaving the plain tag free.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_black_list, null);
			cache = new CacheHodler();
			cache.headIcon = (ImageView) convertView.findViewById(R.id.headicon);
			cache.sex = (ImageView)convertView.findViewById(R.id.sex);
			cache.delete = convertView.findViewById(R.id.delete);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.address = (TextView) convertView.findViewById(R.id.address);
			cache.age = (TextView) convertView.findViewById(R.id.age);
			convertView.setTag(R.id.tag_item_cache, cache);

		} else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
		}

		User chatInfo = mDatas.get(position);
		// A null entry returns the row unbound, leaving its views as they were.
		if(chatInfo == null)
			return convertView;

		if(chatInfo != null){
			cache.name.setText(chatInfo.getUserName());
			cache.address.setText(chatInfo.getCity());
			cache.age.setText(chatInfo.getAge()+"");
			// Gender 0 selects the male icon and background; any other value selects female.
			if (chatInfo.getGender() == 0) {
				cache.sex.setImageResource(R.drawable.img_male);
				((ViewGroup)cache.sex.getParent()).setBackgroundResource(R.drawable.img_bg_male);
			} else {
				cache.sex.setImageResource(R.drawable.img_female);
				((ViewGroup)cache.sex.getParent()).setBackgroundResource(R.drawable.bg_female);
			}
			// Captures the final position parameter, so removeFromBack receives this row's index.
			cache.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeFromBack(position);
				}
			});

			// Accepted paths are prefixed with the image host and reduced to a small-size address;
			// others use the app host prefix.
			String headUrl;
			if (AppUtil.isQiniu(chatInfo.getDefaultHeaderPhotoUrl())) {
				headUrl = AppUtil.getSmallUrl("http://images.example/" + chatInfo.getDefaultHeaderPhotoUrl());
			} else {
				headUrl = "http://app.example/" + chatInfo.getDefaultHeaderPhotoUrl();// content类型头像，或者是未用七牛存储的头像
			}
			PicassoUtils.load(mContext, headUrl, cache.headIcon, R.drawable.img_default_other_person);
		}

		return convertView;
	}


    /**
     * The subclass decides how the blocked user at this position is removed.
     */
    public abstract void removeFromBack(int position);

	/**
	 * 缓存头像，性别等String
	 */
	final class CacheHodler {
		TextView name;
		TextView address;
		TextView age;
		ImageView headIcon;
		ImageView sex;
		View delete;
	}

}
