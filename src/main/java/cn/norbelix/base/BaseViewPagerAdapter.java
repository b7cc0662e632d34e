/*
 * Supplies ViewPager pages from a list of Fragments kept in the order they were added, so position
 * n is the n-th added fragment.
 */
package cn.norbelix.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 以一组Fragment为页面的ViewPager Adapter
 */
public class BaseViewPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

	public BaseViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addFragment(Fragment fragment) {
		mFragments.add(fragment);
		// Tells the ViewPager that the count changed so the new page can be reached;
		// FragmentPagerAdapter asks getItem only when a page is first created.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
