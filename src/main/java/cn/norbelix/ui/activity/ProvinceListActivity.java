/*
 * First step of a two-screen place picker: it lists provinces fetched with ProvinceTask and opens
 * CityListActivity for the tapped province's pid. When the city screen returns RESULT_OK, this
 * screen passes RESULT_OK on to its own caller and closes. The base list activity supplies
 * mListView and mFooterView and calls createAdapter and loadDatas.
 */
package cn.norbelix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.Province;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.ProvinceTask;
import cn.norbelix.ui.adapter.ProvinceListAdapter;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;

/**
 * 省份列表
 */
public class ProvinceListActivity extends
		BaseListFragmentActivity<Province> {
	/**
	 * Request code used only between this screen and CityListActivity.
	 */
	private static final int REQUSTCODE_CITY = 111;
	private ProvinceListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class's footer view is removed, so the province list is shown without it.
		mListView.removeFooterView(mFooterView);
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
	}

	@Override
	protected String initTitle() {
		return "选择省份";
	}

	@Override
	protected int findLayoutId() {
		return R.layout.view_common_title_listview;
	}

	@Override
	protected BaseListAdapter<Province> createAdapter() {
		adapter = new ProvinceListAdapter(this, mListView);
		return adapter;
	}

	@Override
	protected ArrayList<Province> loadDatas() {
		// Without a current user, or when the request throws an AppException, the method returns
		// null and the base class handles the empty result.
		ArrayList<Province> list = null;
		User user = UserManager.getInstance().getCurrentUser();
		ProvinceTask task = new ProvinceTask();
		if (user == null)
			return list;
		try {
			ProvinceTask.ProvinceResponse respone = task.request(user.getOwnOpenid(),
					user.getSecretCode());
			list = (ArrayList<Province>) respone.getProvinceList();
		} catch (AppException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		Intent intent = new Intent(this, CityListActivity.class);
		// The tapped province's pid is the only data passed to the city list.
		intent.putExtra("pid", adapter.getItem(position).getPid());
		startActivityForResult(intent, REQUSTCODE_CITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a confirmed city choice closes this screen; backing out of the city list returns
		// here. No data is passed on, because PersonalInfoActivity rereads the city from
		// UserManager.
		if(requestCode == REQUSTCODE_CITY&&resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
}
