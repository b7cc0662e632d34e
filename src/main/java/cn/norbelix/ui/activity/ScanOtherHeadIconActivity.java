/*
 * Read-only viewer for a list of picture URLs passed in through an intent, which createIntent
 * builds. init reads the "urls" and "index" extras, refresh builds one page per URL and sets the
 * adapter, and initTitle updates the "n/total" title and loads the selected page's picture. Unlike
 * the own-picture screen, there is no delete action, and a picture is loaded again every time its
 * page is selected.
 */
package cn.norbelix.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PicassoUtils;

import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

public class ScanOtherHeadIconActivity extends BaseCommonTitleFragmentActivity {
	private TextView title;
	//存viewPager显示的View
	private List<View> list = new ArrayList<View>();
	//头像图片地址
	public ArrayList<String> headUrlList;
	private ViewPager viewPager;
	private int count = 0;
	//刷新ImageView
	private static final int REFRESH_IMAGEVIEW = 13;
	private RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_headicon);
		init();
	}
	private void init() {
		title = (TextView) findViewById(R.id.tv_common_title_bar_title);
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
		// The right-hand icon is hidden as well, since this screen offers no actions.
		findViewById(R.id.tv_common_title_bar_right_iv).setVisibility(View.INVISIBLE);
		//图片浏览器
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		// Called before headUrlList is read, so the title reads "1/0" and, with list empty, the
		// method returns.
		initTitle(0);
		//刷新图像
		int curIndex = getIntent().getIntExtra("index", 0);
		// Null when the extra is missing; refresh then returns early and the pager stays empty.
		headUrlList = getIntent().getStringArrayListExtra("urls");
		refresh(curIndex);
	}
	//刷新或打开图像浏览器
	private void refresh(int curIndex){
			if (headUrlList == null || headUrlList.isEmpty()) {
				return;
			} else {
				count = headUrlList.size();
				// Clamps an index past the end, e.g. 4 with 2 URLs becomes 1.
				if (curIndex > count -1){
					curIndex = count -1;
				} 
				list.clear();
				for (int i = 0; i < count; i++) {
					list.add(getLayoutInflater().inflate(R.layout.item_scan_headicon, null));
				}
				viewPager.setAdapter(new PagerAdapter() {
					@Override
					public boolean isViewFromObject(View view, Object object) {
						return view == object;
					}
					@Override
					public int getCount() {
						return list.size();
					}
					@Override
					public Object instantiateItem(View container, final int position) {
						((ViewPager)container).addView(list.get(position),0);
						return list.get(position);
					}
					@Override
					public void destroyItem(View container, int position, Object object) {
						// Skips positions beyond the current list of page views.
						if(position < list.size()){
							((ViewPager)container).removeView(list.get(position));
						}
					}
				});
				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int index) {
						initTitle(index);
					}
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}
					@Override
					public void onPageScrollStateChanged(int state) {	
					}
				});
				viewPager.setCurrentItem(curIndex);
				// Called directly so the first page is titled and loaded even when setCurrentItem
				// fires no selection callback.
				initTitle(curIndex);
			}
	}
	/**
	 * Does nothing; the pictures on this screen cannot be deleted.
	 */
	public void click(View view) {

	}
	private void initTitle(int current) {
		title.setText((current + 1) + "/" + count);
		if (list == null || list.isEmpty()) {
			return;
		}
		ViewGroup view = (ViewGroup) list.get(current);
			// There is no loaded mark here, so each selection of a page starts a new load into its
			// first child.
			final ImageView iv = (ImageView) view.getChildAt(0);
			String url;
			// Paths that AppUtil.isQiniu accepts get the CDN prefix, others the app server prefix;
			// unlike the own-picture screen, no small preview is loaded first.
			if(AppUtil.isQiniu(headUrlList.get(current))){
				url = "http://cdn.chatapp.example/" + headUrlList.get(current);
			}else{
				url = "http://app.chatapp.example/" + headUrlList.get(current);
			}
			// On success the ImageView is posted to the UI handler, which gives it the
			// match-parent params.
			PicassoUtils.load(this, url, iv, R.drawable.img_default_other_person, new Callback() {
				@Override
				public void onSuccess() {
					Message me = new Message();
					me.obj = iv;
					me.what = REFRESH_IMAGEVIEW;
					sendUiMessage(me);
				}
				@Override
				public void onError() {
				}
			});
	}
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case REFRESH_IMAGEVIEW:
			ImageView iv = (ImageView) msg.obj;
			iv.setLayoutParams(params);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties and drops the URL list when the screen is destroyed.
		if (headUrlList != null) {
			headUrlList.clear();
			headUrlList = null;
		}
	}
	/**
	 * Builds the intent with the "urls" and "index" keys that init reads; an index past the end is
	 * clamped later by refresh.
	 */
	public static Intent createIntent(Context context, ArrayList<String> urls, int index) {
		Intent intent = new Intent(context, ScanOtherHeadIconActivity.class);
		intent.putStringArrayListExtra("urls", urls);
		intent.putExtra("index", index);
		return intent;
	}

}
