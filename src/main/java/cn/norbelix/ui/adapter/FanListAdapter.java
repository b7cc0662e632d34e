/*
 * Abstract adapter for fans as Attention entries in item_fan rows with avatar, name, city, age,
 * description, last login time and gender badge. Subclasses supply removeFan, invoked when a row's
 * attention button is tapped, and headIconClick, invoked when the avatar's parent is tapped.
 * getView recycles rows via a CacheHodler under tag_item_cache and attaches fresh listeners on
 * every bind so they point at the current row's data.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.Attention;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PicassoUtils;

public abstract class FanListAdapter extends BaseListAdapter<Attention> {

	public FanListAdapter(Context context, ViewGroup group) {
		super(context, group);
	}

	/**
	 * Receives the list position that was bound when the attention button's listener was attached.
	 */
	public abstract void removeFan(int position);

	/**
	 * Receives the tapped view and the Attention object bound to that row.
	 */
	public abstract void headIconClick(View v, Attention f);

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Attention getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CacheHodler cache;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_fan, null);
			cache = new CacheHodler();
			cache.headIcon = (ImageView) convertView.findViewById(R.id.headicon);
			cache.attention = (Button) convertView.findViewById(R.id.attention);
			cache.sex = (ImageView) convertView.findViewById(R.id.sex);

			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.address = (TextView) convertView.findViewById(R.id.address);
			cache.age = (TextView) convertView.findViewById(R.id.age);
			cache.decription = (TextView) convertView
					.findViewById(R.id.description);
			cache.tvLastLoginTime = (TextView) convertView
					.findViewById(R.id.tv_last_login_time);
			convertView.setTag(R.id.tag_item_cache, cache);
		} else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
		}
		// Declared final so the anonymous avatar listener below can capture this row's entry.
		final Attention attention = mDatas.get(position);
		if (attention != null) {
			cache.name.setText(attention.getName());
			cache.address.setText(attention.getCity());
			cache.age.setText(attention.getAge() + "");
			cache.decription.setText(attention.getDecription());

			// A new listener is set on every bind, replacing the one from the row's previous
			// position.
			cache.attention.setOnClickListener(new AttentionClickListener(
					position));

			cache.tvLastLoginTime.setText(AppUtil.formatTime(
					attention.getLastLoginTime(), false));
			// Sex 0 picks the male icon and background; any other value picks the female pair,
			// both applied each bind to overwrite recycled styling.
			if (attention.getSex() == 0) {
				cache.sex.setImageResource(R.drawable.img_male);
				((ViewGroup) cache.sex.getParent())
						.setBackgroundResource(R.drawable.img_bg_male);
			} else {
				cache.sex.setImageResource(R.drawable.img_female);
				((ViewGroup) cache.sex.getParent())
						.setBackgroundResource(R.drawable.bg_female);
			}
			String url;
			// Paths the AppUtil check accepts get the image-host prefix and a getSmallUrl rewrite;
			// others get the app-server prefix.
			if (AppUtil.isQiniu(attention.getPicUrl())) {
				url = AppUtil.getSmallUrl("http://img.cdn.example/"
						+ attention.getPicUrl());
			} else {
				url = "http://app.server.example/" + attention.getPicUrl();
			}
			PicassoUtils.load(mContext, url, cache.headIcon,
					R.drawable.img_default_other_person);
			((ViewGroup) cache.headIcon.getParent()).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					headIconClick(v, attention);
				}
			});
		}
		return convertView;
	}

	final class CacheHodler {
		ImageView headIcon;
		TextView name;
		ImageView sex;
		TextView age;
		TextView decription;
		TextView address;
		Button attention;
		TextView tvLastLoginTime;
	}

	class AttentionClickListener implements View.OnClickListener {

		int position;

		public AttentionClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			removeFan(position);
		}
	}
}
