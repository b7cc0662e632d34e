/*
 * Hosts three ranking lists (recommend, godness and rich) as child fragments stacked in one
 * container, and switches between them with three text tabs by hiding all three and showing one.
 * onActivityCreated runs initVar and setupViews first, since setupViews finds the views and
 * creates or recovers the fragments. It then clicks the godness tab, so that list is shown first.
 */
package cn.norbelix.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseViewPagerAdapter;
import cn.norbelix.base.MCWorkerFragment;

public class RankingFragment extends MCWorkerFragment implements View.OnClickListener {
	
	private BaseViewPagerAdapter         adapter;
	private ViewPager 					 viewPager;
	private float        				 scale;
	private Fragment[]                    mFragments;
	
	private TextView                     tvRecommend;
	private TextView                     tvGodness;
	private TextView                     tvRich;
	private ImageView                      ivRight;
	
	private View preView;
	private boolean isGridState;

	private int WIDTH;
	private int offset = 0;// 偏移量  
	private int currIndex = 0;// 当前页卡编号
	private int screenW;
	private View        view;
	private View        layoutContainer;
	public static RankingFragment newInstance() {
		RankingFragment mFragment = new RankingFragment();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Only the inflation is cached; the view lookups happen in onActivityCreated, which runs
		// again when the cached view is reused.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_ranking, container,false);
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	}

	@Override
	@SuppressLint("HandlerLeak")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initVar();
		setupViews();
		// setupViews marks tvRecommend as selected, so this click moves the selection to godness
		// and shows fragment 1.
		tvGodness.performClick();
		
	}
	
	// 初始化变量
	private void initVar() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		scale = getResources().getDisplayMetrics().density;
		screenW = dm.widthPixels;
		// A third of the screen width, one slot per tab; a 1080-pixel screen gives 360.
		WIDTH = screenW / 3;
		adapter = new BaseViewPagerAdapter(getActivity().getSupportFragmentManager());
	}
	
	private void setupViews() {
		viewPager         = (ViewPager)findViewById(R.id.viewpager);
		layoutContainer   = findViewById(R.id.layout_container);
		tvRecommend       = (TextView)findViewById(R.id.tv_recommend);      
		tvGodness         = (TextView)findViewById(R.id.tv_godness);
		tvRich            = (TextView)findViewById(R.id.tv_rich);
		ivRight           = (ImageView) findViewById(R.id.iv_common_right);
		
		tvRecommend.setOnClickListener(this);      
		tvGodness.setOnClickListener(this);
		tvRich.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		
		tvRecommend.setSelected(true);
		preView  =  tvRecommend;
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		mFragments = new Fragment[3];
		// 三个fragment已经添加过（视图重建或界面恢复后再次走到这里）时沿用它们，不再重复添加
		mFragments[0] = fragmentManager.findFragmentByTag("rank_recommend");
		mFragments[1] = fragmentManager.findFragmentByTag("rank_godness");
		mFragments[2] = fragmentManager.findFragmentByTag("rank_rich");
		// Only the first tag is checked, so a missing recommend fragment is taken to mean none of
		// the three exist. The transaction is committed only on this path.
		if (mFragments[0] == null) {
			// 第一步：添加三个fragment到Fragment数组中
			mFragments[0] = RankingRecommendFragment.newInstance();
			mFragments[1] = RankingGodnessFragment.newInstance();
			mFragments[2] = RankingRichFragment.newInstance();
			fragmentTransaction.add(R.id.layout_container, mFragments[0],"rank_recommend");
			fragmentTransaction.add(R.id.layout_container, mFragments[1],"rank_godness");
			fragmentTransaction.add(R.id.layout_container, mFragments[2],"rank_rich");
			fragmentTransaction.commit();
		}
		
	}

	private void setCurrentFragment(int fragmentIndex) {
		// Each call hides all three and shows the chosen one, so exactly one list is visible
		// whatever was shown before; fragmentIndex must be 0, 1 or 2.
		getFragmentManager().beginTransaction().hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2]).show(mFragments[fragmentIndex]).commit();
	}

	@Override
	public void onClick(View v) {
		// The selection moves for any clicked view, including ivRight. ivRight has no case below,
		// so idx stays -1 and the visible list does not change.
		preView.setSelected(false);
		v.setSelected(true);
		preView = v;
		int idx = -1;
		switch (v.getId()) {
			case R.id.tv_recommend:
				idx = 0;
				break;
			case R.id.tv_godness:
				idx = 1;
				break;
			case R.id.tv_rich:
				idx = 2;
				break;
		}
		if (idx != -1) {
			setCurrentFragment(idx);
		}
	}
}
