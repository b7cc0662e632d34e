/*
 * Hosts two child fragments, a user grid and a user list, in one container and switches between
 * them with the title bar's right button. setupViews runs from onActivityCreated, once the
 * inflated layout can be searched, and creates and adds both children. onClick then calls
 * setCurrentFragment with the index of the hidden one and flips isGridState. Because switching
 * only hides and shows, both children stay attached and keep their state between switches.
 */
package cn.norbelix.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.norbelix.R;
import cn.norbelix.base.MCWorkerFragment;

/**
 * 首页
 * 
 */
public class HomeFragment extends MCWorkerFragment implements
		View.OnClickListener {

	private ImageView ivRight;
	private HomeGridFragment gridFragment;
	private HomeListFragment listFragment;
	/**
	 * Index 0 is the grid fragment and index 1 the list fragment; setCurrentFragment indexes into
	 * this array.
	 */
	private Fragment mFragments[];
	/**
	 * True while the grid is shown; it starts true to match the list being hidden in setupViews.
	 */
	private boolean isGridState = true;

	public static HomeFragment newInstance() {
        HomeFragment cf = new HomeFragment();
        return cf;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		ivRight = (ImageView) findViewById(R.id.iv_common_right);
		
		ivRight.setOnClickListener(this);
		mFragments = new Fragment[2];
		mFragments[0] = gridFragment = HomeGridFragment.newInstance();
		mFragments[1] = listFragment = HomeListFragment.newInstance();
		
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Both fragments are added to layout_container here. The list fragment starts hidden, so
		// the grid fragment is what appears first.
		fragmentTransaction.add(R.id.layout_container, mFragments[0]);
		fragmentTransaction.add(R.id.layout_container, mFragments[1]);
		fragmentTransaction.hide(mFragments[1]);
		fragmentTransaction.commit();
	}
	
	/**
	 * index must be 0 or 1. Hiding both before showing one lets the call work whichever child is
	 * visible now.
	 */
	private void setCurrentFragment(int index){
		getFragmentManager()
				.beginTransaction()
				.hide(mFragments[0])
				.hide(mFragments[1])
				.show(mFragments[index])
				.commit();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_common_right:
			// Uses the state before the flip: from grid (true) it shows index 1, the list, then
			// isGridState becomes false, so the next tap shows index 0.
			setCurrentFragment(isGridState ? 1 : 0);
			isGridState = !isGridState;
			break;
		}
	}

}
