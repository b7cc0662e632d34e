/*
 * Lists the current user's charm-value records, fetched page by page from the server through
 * CharmRecordTask, 20 records a page, with the page index taken from getPageIndex(). The title-bar
 * button opens CharmRuleListActivity. On creation the screen cancels the app's notification with
 * id 2.
 */
package cn.norbelix.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.CharmRecord;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.CharmRecordTask;
import cn.norbelix.ui.adapter.CharmValueListAdapter;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;

/**
 * 魅力值
 *
 */
public class CharmRecordListActivity extends BaseListFragmentActivity<CharmRecord> implements View.OnClickListener {


	private User user;
	private NotificationManager nManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// user is assigned before super.onCreate, so it is already set if the base class calls
		// loadDatas during its own onCreate.
		user = UserManager.getInstance().getCurrentUser();
		super.onCreate(savedInstanceState);
		nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the posted notification with id 2, as the notification manager identifies
		// notifications by id.
		nManager.cancel(2);
		TextView tv = (TextView) findViewById(R.id.tv_common_title_bar_right);
		tv.setText("帮助");
		tv.setOnClickListener(CharmRecordListActivity.this);
	}
	
	@Override
	protected String initTitle() {
		return "魅力值";
	}

	@Override
	protected int findLayoutId() {
		return R.layout.view_common_title_listview;
	}

	@Override
	protected BaseListAdapter<CharmRecord> createAdapter() {
		return new CharmValueListAdapter(CharmRecordListActivity.this, mListView);
	}

	@Override
	protected ArrayList<CharmRecord> loadDatas() {
		try {
			// With no logged-in user, loadDatas makes no request and returns null.
			if (user == null)
				return null;
			// The same PAGE_SIZE value is sent to the server as the page size.
			PAGE_SIZE = 20;
			CharmRecordTask.CharmRecordResponse response = new CharmRecordTask().request(user.getOwnOpenid(),
					user.getSecretCode(), PAGE_SIZE, getPageIndex());
			// A useful response yields its record list and an empty one yields a new empty list.
			// Any other response, a null one, or an AppException ends at the return null below.
			if (response != null && response.isOk()) {
                if (response.isUseful())
                    return (ArrayList<CharmRecord>) response.getCharmRecordList();
                else if (response.isEmpty())
                    return new ArrayList<CharmRecord>();
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		return null;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_common_title_bar_right:
            Intent intent = new Intent(CharmRecordListActivity.this, CharmRuleListActivity.class);
            startActivity(intent);
            break;

        default:
            break;
        }
    }

}
