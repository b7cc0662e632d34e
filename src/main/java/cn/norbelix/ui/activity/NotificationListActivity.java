/*
 * Lists stored system messages with status 0, newest first by _id, and lets the title-bar action
 * erase them. onCreate marks the current user's messages read through NotificationOperator and
 * cancels the posted notification with id 1. The base list activity supplies mListView and calls
 * createAdapter and loadDatas to fill the list.
 */
package cn.norbelix.ui.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.NotificationOperator;
import cn.norbelix.entity.SysMessage;
import cn.norbelix.ui.adapter.NotificationListAdapter;
import cn.norbelix.ui.widgets.ToastUtil;

import java.util.ArrayList;

/**
 * 通知列表
 */
public class NotificationListActivity extends
		BaseListFragmentActivity<SysMessage> implements View.OnClickListener {
	/**
	 * Shared operator instance used for the read-marking, the query and the delete below.
	 */
	private NotificationOperator operator = NotificationOperator.getInstance();
	private TextView clear;
	private NotificationManager nManager;
	private NotificationListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		mListView.setDividerHeight(0);
		operator.updateToRead(UserManager.getInstance().getCurrentUser()
				.getOwnOpenid());
	}

	@Override
	protected String initTitle() {
		return "通知";
	}

	private void init() {
		clear = (TextView) findViewById(R.id.tv_common_title_bar_right);
		clear.setText("清空");
		clear.setOnClickListener(this);
		nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the posted notification with id 1 whenever this list is opened.
		nManager.cancel(1);
	}

	@Override
	protected int findLayoutId() {
		return R.layout.activity_notification;
	}

	@Override
	protected BaseListAdapter<SysMessage> createAdapter() {
		// Kept in a field so onClick can clear its data directly.
		adapter = new NotificationListAdapter(this, mListView);
		return adapter;
	}

	@Override
	protected ArrayList<SysMessage> loadDatas() {
		ArrayList<SysMessage> list = null;
		try {
			// Any failure, including the cast, yields an empty list rather than null, so the base
			// class always receives a list.
			list = (ArrayList<SysMessage>) operator.query("status=0", null,
					"_id desc");
		} catch (Exception e) {
			list = new ArrayList<SysMessage>();
		}
		return list;
	}

	@Override
	public void onClick(View v) {
		if (v == clear) {
			Log.d("tag", "id="
					+ UserManager.getInstance().getCurrentUser().getOwnOpenid());
			// delete(null, null) passes no selection, so every row goes, not only the status 0
			// rows shown. The adapter is then emptied by hand because no reload follows.
			operator.delete(null, null);
			adapter.getDatas().clear();
			adapter.notifyDataSetChanged();
			ToastUtil.showMsg("消息已清空");
		}
	}
}
