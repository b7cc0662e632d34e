/*
 * Lets the user pick a per-minute call price from a list of options supplied by the server.
 * createAdapter seeds the adapter with the current price label, and loadDatas fetches the options
 * once with CallChargeTask. An item click stores that item's id in Constants.charge, marks the
 * row's remark as the selected charge and redraws the list.
 */
package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.CallCharge;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.CallChargeTask;
import cn.norbelix.ui.adapter.CallChargeListAdapter;
import cn.norbelix.utils.Constants;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;

/**
 * 设置通话收费
 */
public class CallChargeListActivity extends BaseListFragmentActivity<CallCharge>{

	private CallChargeListAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
		// The footer is removed, so the options are shown as one list with no footer.
		mListView.removeFooterView(mFooterView);
	}
	
	@Override
	protected String initTitle() {
		return "设置收费";
	}
	@Override
	protected int findLayoutId() {
		return R.layout.activity_charge;
	}
	@Override
	protected BaseListAdapter<CallCharge> createAdapter() {
		// A price of 0 shows as "免费"; any other value, for example 5, shows as "5金币/分钟". Unlike
		// loadDatas, this does not check for a null user.
		int price = UserManager.getInstance().getCurrentUser().getTalkPrice();
		adapter = new CallChargeListAdapter(this, mListView, price == 0 ? "免费" : price + "金币/分钟");
		return adapter;
	}
	@Override
	protected ArrayList<CallCharge> loadDatas() {
		User user = UserManager.getInstance().getCurrentUser();
		if (user == null) {
			return null;
		}
		CallChargeTask.CallChargeResponse result;
		try {
			result = new CallChargeTask().request(user.getOwnOpenid(), user.getSecretCode());
			// The list is returned without checking isOk, so whatever the response holds,
			// including null, is passed on.
			return (ArrayList<CallCharge>) result.getCallChargeList();
		} catch (AppException e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		// The selection is kept in the static Constants.charge as the adapter's item id narrowed
		// to int.
		Constants.charge = (int) adapter.getItemId(position);
		String name = adapter.getItem(position).getRemark();
		adapter.setDefaultCharge(name);
		adapter.notifyDataSetChanged();
	}
}
