/*
 * Shows users in a list backed by CommonListAdapter, with paging and layout left to
 * BaseListFragment through the overridden hooks.
 */
package cn.norbelix.ui.fragment;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragment;
import cn.norbelix.entity.User;
import cn.norbelix.ui.adapter.CommonListAdapter;

import java.util.ArrayList;

/**
 * 列表显示
 * 
 */
public class HomeListFragment extends BaseListFragment<User> {

	public static HomeListFragment newInstance() {
        HomeListFragment cf = new HomeListFragment();
        return cf;
    }

	@Override
	protected int findLayoutId() {
		return R.layout.fragment_home_list;
	}

	@Override
	protected BaseListAdapter<User> createAdapter() {
		return new CommonListAdapter(mContext, mListView);
	}

	@Override
	protected ArrayList<User> loadDatas() {
		ArrayList<User> users = new ArrayList<User>();
		// Builds PAGE_SIZE users with fixed fields. Ids start at pageIndex*10, e.g. page 2 gives
		// 20, 21 and onward.
		for (int i = 0; i < PAGE_SIZE; i++) {
			User user = new User();
			user.setUserId(getPageIndex() * 10 + i);
			user.setAdress("北京");
			user.setAge(20);
			user.setGender(1);
			user.setLastLoginTime(103284453443L);
			user.setUserName("小皮卡丘");
			user.setDefaultHeaderPhotoUrl("http://h.hiphotos.baidu.com/image/h%3D360/sign=2a79579c950a304e4d22a6fce1c9a7c3/ac4bd11373f082028dc9b2a749fbfbedaa641bca.jpg");
			users.add(user);
		}
		return users;
	}
}
