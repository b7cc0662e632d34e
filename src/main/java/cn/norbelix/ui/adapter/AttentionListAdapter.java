/*
 * Binds followed users into item_attention rows, reusing child views through a holder kept as the
 * row's tag. Each row shows name, city, age, description, last login time, a sex icon and a
 * follow-state button. Taps on the button and on the avatar's parent are forwarded to the abstract
 * attentionCancel and headIconClick, which a subclass supplies.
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

/**
 * 获取我的关注列表Adapter
 */
public abstract class AttentionListAdapter extends BaseListAdapter<Attention>{
	public AttentionListAdapter(Context context , ViewGroup rootView){
		super(context , rootView);
	}
	
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Attention getItem(int position) {
		// Out-of-range positions yield null instead of throwing.
		return position >= 0 && position < mDatas.size() ? mDatas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports -1, so ids cannot tell rows apart.
		return -1;
	}

	@SuppressLint("SimpleDateFormat") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CacheHodler  cache;
		// A fresh row is inflated and its child views looked up once; a recycled row gets them
		// back from its tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.item_attention, null);
			cache = new CacheHodler();
			cache.headIcon = (ImageView) convertView.findViewById(R.id.headicon);
			cache.attention = (Button) convertView.findViewById(R.id.attention);
			cache.sex = (ImageView)convertView.findViewById(R.id.sex);
			cache.name = (TextView) convertView.findViewById(R.id.name);
			cache.address = (TextView) convertView.findViewById(R.id.address);
			cache.age = (TextView) convertView.findViewById(R.id.age);
			cache.tvLastLoginTime = (TextView) convertView.findViewById(R.id.tv_last_login_time);
			cache.decription = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(cache);
		}else {
			cache = (CacheHodler) convertView.getTag();
		}
		// Unlike getItem, this read is not bounds-checked and expects a position below getCount.
		final Attention attentin = mDatas.get(position);
		cache.name.setText(attentin.getName());
		cache.address.setText(attentin.getCity());
		cache.age.setText(attentin.getAge()+"");
		cache.decription.setText(attentin.getDecription());
		// A new listener per bind captures this position, so a recycled button cancels the row it
		// now shows.
		cache.attention.setOnClickListener(new AttentionClickListener(position));
		cache.tvLastLoginTime.setText(AppUtil.formatTime(attentin.getLastLoginTime(), false));
		// Sex 0 shows the male icon and background; any other value shows female.
		if (attentin.getSex() == 0) {
			cache.sex.setImageResource(R.drawable.img_male);
			((ViewGroup)cache.sex.getParent()).setBackgroundResource(R.drawable.img_bg_male);
		} else {
			cache.sex.setImageResource(R.drawable.img_female);
			((ViewGroup)cache.sex.getParent()).setBackgroundResource(R.drawable.bg_female);
		}
		cache.position = position;
		// Flag 1 marks a mutual follow; any other value shows the plain followed label.
		if(attentin.getFlag()==1){
			cache.attention.setText("互相关注");
		}
		else{
			cache.attention.setText("已关注");
		}
		
		// Paths the check accepts get the image host prefix and are turned into a small-size
		// address; others get the app host prefix.
		String headUrl;
		if (AppUtil.isQiniu(attentin.getPicUrl())) {
			headUrl = AppUtil.getSmallUrl("http://images.example/" + attentin.getPicUrl());
		} else {
			headUrl = "http://app.example/" + attentin.getPicUrl();// content类型头像，或者是未用七牛存储的头像
		}
		// The click target is the avatar's parent, so the whole avatar area responds and passes
		// the view and this row's item.
		PicassoUtils.load(mContext, headUrl, cache.headIcon, R.drawable.img_default_other_person);
		((ViewGroup)cache.headIcon.getParent()).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				headIconClick(v, attentin);
			}
		});
		return convertView;
	}
	
	
	/**
	 * Holds the position it was built with and hands it to attentionCancel on click.
	 */
	class AttentionClickListener implements View.OnClickListener{
		int position;
		public AttentionClickListener(int position){
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			attentionCancel(position);
		}
	}
	
    /**
     * 
     * 取消
     * @param position 位置
     */
    public abstract void attentionCancel(int position);
    
    public abstract void headIconClick(View v, Attention attentin);
	
	/**
	 * 缓存头像，性别等String
	 */
	public static class CacheHodler{
		public TextView name;
		public TextView address;
		public TextView age;
		public TextView decription;
		public TextView tvLastLoginTime;
		public ImageView headIcon;
		public Button attention;
		public ImageView sex;
		public int position;
		public boolean haveRun;
	}
	
}
