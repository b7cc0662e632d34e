/*
 * Decides where the app goes at launch. A user with a non-empty own openid goes straight to the
 * main screen. Anyone else first sees a toast for any reason code in the launching intent, then
 * goes to login or, on first run, pages through a three-page intro. The dots in point follow the
 * pager through selectPoint. Login is reached from the third page's button or by resting on that
 * last page, and each way out finishes this activity.
 */
package cn.norbelix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.norbelix.R;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PreferenceUtils;

import com.igexin.sdk.PushManager;
import com.wangpai.framework.base.BaseWorkerFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 欢迎页面
 */
public class WelcomeActivity extends BaseWorkerFragmentActivity {
	
	/**
	 * Intro pages in display order, read by position in the adapter; index 2 is the last page, the
	 * one the scroll check watches.
	 */
	private List<View> list = new ArrayList<View>();
	private ViewPager viewPager;
	private ViewGroup point;
	/**
	 * Counts settled scroll callbacks on the last page.
	 */
	private int time = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_welcome);
		 
		PushManager.getInstance().initialize(this.getApplicationContext());
		
		User currentUser = UserManager.getInstance().getCurrentUser();
		if(currentUser != null && !TextUtils.isEmpty(currentUser.getOwnOpenid())) {
			startActivity(new Intent(WelcomeActivity.this , MainActivity.class));
			finish();
		} else {
            Intent intent = getIntent();
            if (intent != null){
                // A missing extra gives -1, so no toast is shown; 100 and 101 each pick their own
                // message.
                int nCode = intent.getIntExtra("code" , -1);
                if (nCode == 100){
                    ToastUtil.showMsg("你的登录已经超时，请重新登录。");
                } else if (nCode == 101){
                    ToastUtil.showMsg("您的账号在其他手机登录，如若不是本人操作，密码可能已经泄露");
                }
            }

			if (!PreferenceUtils.isFirstRunning(WelcomeActivity.this)) {
				startActivity();
			} else {
				viewPager = (ViewPager) findViewById(R.id.viewpager);
				point = (ViewGroup) findViewById(R.id.point);
				
				list.add(buildView(R.drawable.img_introduce_first));
				list.add(buildView(R.drawable.img_introduce_second));
				list.add(buildThirdView());
				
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
					public Object instantiateItem(View container, int position) {
						((ViewPager)container).addView(list.get(position) , 0);
						return list.get(position);
					}
					
					@Override
					public void destroyItem(View container, int position, Object object) {
						((ViewPager)container).removeView(list.get(position));
					}
				});
				
				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int position) {
						selectPoint(position);
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						// Example: resting on page 2 delivers callbacks with zero offset; five of
						// them raise time from 0 to 5 and the sixth opens login. Starting to drag
						// back gives a nonzero offset and the count starts over.
						if(position == 2){
							if(positionOffset == 0 && positionOffsetPixels == 0){
								if(time == 5){
									startActivity();
						        }else{
						        	time++;
						        }
							}else {
								if(time != 0)
									time = 0;
							}
						}
					}                                                       
 					
					@Override
					public void onPageScrollStateChanged(int state) {}
				});
			
				// onPageSelected does not fire for the initial page, so the first dot is marked by
				// hand.
				selectPoint(0);
			}	
		}
	}
	
	/**
	 * Clears every dot, then marks dot i; point needs at least i + 1 children, one per page.
	 */
	private void selectPoint(int i){
		for(int k=0; k<point.getChildCount(); k++){
			point.getChildAt(k).setSelected(false);
		}
		point.getChildAt(i).setSelected(true);
	}
	
	/**
	 * Shared exit to login, used by the button, the scroll check and later launches.
	 */
	private void startActivity() {
		startActivity(new Intent(WelcomeActivity.this , LoginActivity.class));
		WelcomeActivity.this.finish();
	}
	
	private ImageView buildView(int image){
		ImageView v = new ImageView(this);
		
		v.setImageBitmap(AppUtil.dealBitmap(this,image));
		v.setScaleType(ImageView.ScaleType.FIT_XY);
		
		return v;
	}
	
	private View buildThirdView() {
		View view = getLayoutInflater().inflate(R.layout.view_welcome_third, null);
		
		view.findViewById(R.id.goplay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity();
			}
		});
		
		return view;
	}
}
