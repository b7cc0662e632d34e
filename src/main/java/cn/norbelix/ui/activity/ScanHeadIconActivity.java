/*
 * Shows the current user's own head pictures in a swipeable pager and lets the user delete the
 * picture on screen. refresh builds one inflated page per URL in the user's picture list and sets
 * a fresh adapter, and initTitle writes the "n/total" title and loads the picture for the selected
 * page. click checks that the picture is not the one in use, then posts the page index to the
 * background handler, which sends the delete request. On success the UI handler removes that URL
 * from the user's list, steps back one page and rebuilds the pager through refresh. The page views
 * in list, headUrlList and count are all indexed by the same position, so they must stay in step.
 */
package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.HeadIconDelTask;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.Constants;
import cn.norbelix.utils.PicassoUtils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ScanHeadIconActivity extends BaseCommonTitleFragmentActivity {
	private TextView title;
	//当前用户
	private User user;
	//存viewPager显示的View
	private List<View> list = new ArrayList<View>();
	//头像图片地址
	private ArrayList<String> headUrlList;
	//正在删除
	private boolean isDeleting;
	private ViewPager viewPager;
	/**
	 * Number of pictures, set by refresh and used by initTitle as the total; it stays 0 until the
	 * first non-empty refresh.
	 */
	private int count = 0;
	/**
	 * DEL_HEAD_ICON goes to the background handler, while 12, 13 and 14 go to the UI handler, so
	 * all four codes must stay distinct.
	 */
	private static final int DEL_HEAD_ICON = 11;
	//刷新ImageView
	private static final int REFRESH_IMAGEVIEW = 13;
	/**
	 * Shared match-parent params, applied to an ImageView after its picture loads so that it fills
	 * its page.
	 */
	private RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	private static final int DEL_HEAD_ICON_SUC = 12;
	//删除失败
	private static final int DEL_HEAD_ICON_FAIL = 14;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_headicon);
		init();
	}
	private void init() {
		title = (TextView) findViewById(R.id.tv_common_title_bar_title);
		((ImageView)findViewById(R.id.tv_common_title_bar_right_iv)).setImageResource(R.drawable.img_recover);
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
		//图片浏览器
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		// Runs before refresh has set count, so the title briefly reads "1/0"; list is still empty
		// here, so initTitle returns right after setting the title.
		initTitle(0);
		user = UserManager.getInstance().getCurrentUser();
		//刷新图像
		int curIndex = getIntent().getIntExtra("index", 0);
		refresh(curIndex);
	}
	//刷新或打开图像浏览器
	private void refresh(int curIndex){
		// headUrlList is read again from the user on every refresh, so after a delete it reflects
		// the list that was just stored back.
		headUrlList = user.getPicUrlList();
			// With no pictures, the method returns without setting an adapter, and the pager and
			// count keep whatever they held before.
			if (headUrlList == null || headUrlList.isEmpty()) {
				return;
			} else {
				count = headUrlList.size();
				// Clamps a start index that is too large, e.g. index 5 with 3 pictures becomes 2;
				// negative values are not adjusted.
				if (curIndex > count -1){
					curIndex = count -1;
				} 
				// New views are inflated on each refresh, so the "tag" marks set by initTitle are
				// lost and every page loads its picture again.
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
						// After a delete the list can be shorter than the pages the pager still
						// holds, so positions past the end are skipped.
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
				// initTitle is also called directly so that the title and picture are set even
				// when no page-selected callback follows, for example when the index is already
				// the current one.
				viewPager.setCurrentItem(curIndex);
				initTitle(curIndex);
			}
	}
	public void click(View view) {
		if(isDeleting){
			ToastUtil.showMsg("正在操作中，请稍候…");
			return;
		}
		// Refuses the delete when there is no list, when the page is out of range, or when the
		// page's URL equals the default header photo URL in either headUrlList or the user's
		// current list.
		if(user.getPicUrlList() == null || viewPager.getCurrentItem() >= user.getPicUrlList().size()||
			TextUtils.equals(user.getDefaultHeaderPhotoUrl(), headUrlList.get(viewPager.getCurrentItem()))||
			TextUtils.equals(user.getDefaultHeaderPhotoUrl(), user.getPicUrlList().get(viewPager.getCurrentItem()))){
			ToastUtil.showMsg("请勿删除正在使用的头像");
			return;
		}
		//在界面线程置位，并带上此刻的下标，删除期间翻页也删的是这一张
		isDeleting = true;
		Message msg = new Message();
		msg.what = DEL_HEAD_ICON;
		// The index is boxed as an Integer, and both handlers unbox it to pick the same URL.
		msg.obj = viewPager.getCurrentItem();
		sendBackgroundMessage(msg);
	}
	/**
	 * A page is loaded only once: the "tag" mark on its view stops swiping back from loading it
	 * again.
	 */
	private void initTitle(int current) {
		title.setText((current + 1) + "/" + count);
		if (list == null || list.isEmpty()) {
			return;
		}
		ViewGroup view = (ViewGroup) list.get(current);
		if (view.getTag() == null || !TextUtils.equals(view.getTag().toString(), "tag")) {
			view.setTag("tag");
			// Expects the first child of the item layout to be the ImageView.
			final ImageView iv = (ImageView) view.getChildAt(0);
			String url;
			// Paths that AppUtil.isQiniu accepts get the CDN prefix, and a small version is loaded
			// straight away; the full URL is then loaded into the same view below, with a
			// placeholder.
			if(AppUtil.isQiniu(headUrlList.get(current))){
				url = "http://cdn.chatapp.example/" + headUrlList.get(current);
				Picasso.with(this).load(AppUtil.getSmallUrl(url)).into(iv);
			}else{
				url = "http://app.chatapp.example/" + headUrlList.get(current);
			}
			// On success the ImageView is posted to the UI handler, which applies the match-parent
			// params.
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
	}
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case REFRESH_IMAGEVIEW:
			ImageView iv = (ImageView) msg.obj;
			iv.setLayoutParams(params);
			break;
		case DEL_HEAD_ICON_SUC:
			int position = (Integer) msg.obj;
			// remove(Object) drops the first equal URL, so if the list holds duplicates an earlier
			// copy goes instead of the one at position.
			user.getPicUrlList().remove(user.getPicUrlList().get(position));
			UserManager.getInstance().getCurrentUser().setPicUrlList(user.getPicUrlList());
			// Moves back one page, e.g. deleting position 2 of 4 shows position 1; deleting
			// position 0 shows the new first picture.
			if(position > 0){
				position --;
			}
			refresh(position);
			ToastUtil.showMsg("删除成功");
			Constants.REFRESH_HEAD_ICON = true;
			break;
		case DEL_HEAD_ICON_FAIL:
			ToastUtil.showMsg("删除失败");
			break;
		default:
			break;
		}
	}
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case DEL_HEAD_ICON:
			try {
				if(user != null){
					// Runs off the UI thread; the index taken at click time picks the URL to
					// delete.
					HttpResponse response = new HeadIconDelTask().request(user.getOwnOpenid(), user.getSecretCode(),"norbelix-photo", headUrlList.get((Integer) msg.obj));
					if(!response.isOk() || !response.isUseful()){
						sendEmptyUiMessage(DEL_HEAD_ICON_FAIL);
						return;
					}
					Message me = new Message();
					me.obj = msg.obj;
					me.what = DEL_HEAD_ICON_SUC;
					sendUiMessage(me);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendEmptyUiMessage(DEL_HEAD_ICON_FAIL);
			}finally{
				// Runs on success, on failure and when user is null, so the button is always
				// released.
				isDeleting = false;
			}
		}
	}
}
