package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.view.View;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.entity.CharmRecord;
import cn.norbelix.ui.adapter.CharmRuleListAdapter;

import java.util.ArrayList;

/**
 * 魅力值规则：how the charm value goes up and down. The rules are fixed here; action 1 is a
 * minus rule.
 */
public class CharmRuleListActivity extends BaseListFragmentActivity<CharmRecord> {

	private static final Object[][] RULES = {
			{ 0, 1, "每新增一个粉丝" },
			{ 1, 1, "每失去一个粉丝" },
			{ 1, 1, "每移除一个粉丝" },
			{ 0, 1, "接听电话，每通话一分钟" },
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCommonRightViewVisibility(View.INVISIBLE);
	}

	@Override
	protected int findLayoutId() {
		return R.layout.activity_charm_rule;
	}

	@Override
	protected String initTitle() {
		return "魅力值规则";
	}

	@Override
	protected BaseListAdapter<CharmRecord> createAdapter() {
		return new CharmRuleListAdapter(this, mListView);
	}

	/**
	 * The whole list is the first page; later pages are empty, which ends the paging.
	 */
	@Override
	protected ArrayList<CharmRecord> loadDatas() {
		ArrayList<CharmRecord> list = new ArrayList<CharmRecord>();
		if (getPageIndex() > 1) {
			return list;
		}
		for (int i = 0; i < RULES.length; i++) {
			CharmRecord rule = new CharmRecord();
			rule.setId(i + 1);
			rule.setAction((Integer) RULES[i][0]);
			rule.setCharmNum((Integer) RULES[i][1]);
			rule.setDescrition((String) RULES[i][2]);
			list.add(rule);
		}
		return list;
	}
}
