/*
 * Lists the current user's blacklist and lets the user remove entries from it. loadDatas fetches
 * the whole list with ListBlackTask. The adapter's removeFromBack posts REMOVE_BLACK with the row
 * position to the background handler. That handler calls AttentionRemoveBlackTask and, when the
 * response is useful, ok and has status 0, sends REMOVE_BLACK_SUC with the User to the UI handler.
 * The UI handler removes the user from the adapter data, calls onSingleTapUp(null) on the slide
 * list and shows a toast.
 */
package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.AttentionRemoveBlackTask;
import cn.norbelix.protocol.ListBlackTask;
import cn.norbelix.ui.adapter.BlacksListAdapter;
import cn.norbelix.ui.widgets.DelSlideListView;
import cn.norbelix.ui.widgets.ListViewonSingleTapUpListenner;
import cn.norbelix.ui.widgets.OnDeleteListioner;
import cn.norbelix.ui.widgets.ToastUtil;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;

/**
 * 黑名单管理
 */
public class BlacksListActivity extends BaseListFragmentActivity<User> implements OnDeleteListioner, ListViewonSingleTapUpListenner {

	private static final int REMOVE_BLACK = 10;
	private static final int REMOVE_BLACK_SUC = 11;
	
	private BlacksListAdapter adapter;
	private User user;
	DelSlideListView mDelSlideListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// user is assigned before super.onCreate, so it is already set for any overridden hook the
		// base onCreate invokes.
		user = UserManager.getInstance().getCurrentUser();
		super.onCreate(savedInstanceState);
		findViewById(R.id.tv_common_title_bar_right_iv).setVisibility(View.INVISIBLE);
		// The layout's list view must be a DelSlideListView, or this cast throws
		// ClassCastException.
		mDelSlideListView = (DelSlideListView) mListView;
		mDelSlideListView.setDeleteListioner(this);
		mDelSlideListView.setSingleTapUpListenner(this);
	}
	
	@Override
	protected String initTitle() {
		return "黑名单管理";
	}
	@Override
	protected int findLayoutId() {
		return R.layout.activity_list_black;
	}
	@Override
	protected BaseListAdapter<User> createAdapter() {
		adapter = new BlacksListAdapter(this, mListView){

			@Override
			public void removeFromBack(int position) {
				Message msg = new Message();
				msg.what = REMOVE_BLACK;
				msg.obj = position;
				sendBackgroundMessage(msg);
			}
		};
		return adapter;
	}
	@Override
	protected ArrayList<User> loadDatas() {
		ListBlackTask.BlackBookResponse result;
		try {
			// Without a current user, no request is made and null is returned.
			if(user == null) return null;
			
			result = new ListBlackTask().request(user.getOwnOpenid(), user.getSecretCode(), user.getUserName());
			
			if (result.isOk()) {
				if (result.isUseful()) {
					// A useful response yields the server's list, and an empty one yields a new
					// empty list. Any other outcome, or an AppException, falls through to null.
					return (ArrayList<User>) result.getUserList();
				} else {
					if (result.isEmpty()) {
						return new ArrayList<User>();
					}
				}
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case REMOVE_BLACK_SUC:
			// msg.obj is the removed user; the adapter data changes only on the UI thread.
			adapter.getDatas().remove(msg.obj);
			mDelSlideListView.onSingleTapUp(null);
			adapter.notifyDataSetChanged();
			ToastUtil.showMsg("成功从黑名单中移除");
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		AttentionRemoveBlackTask task;
		switch (msg.what) {
		case REMOVE_BLACK:
			try {
				String openId = adapter.getItem((Integer)msg.obj).getOpenid();
				task = new AttentionRemoveBlackTask();
				HttpResponse response = task.request(user.getOwnOpenid(), user.getSecretCode(), user.getUserName(), openId);
				// All three checks must pass; a failed or non-zero response leaves the list
				// unchanged and shows nothing.
				if (response.isUseful() && response.isOk() && response.getStatusCode() == 0) {
					Message message = new Message();
					message.what = REMOVE_BLACK_SUC;
					// The User is read again by position after the request, and that object is
					// what the UI handler removes by reference.
					message.obj = adapter.getItem((Integer)msg.obj);
					sendUiMessage(message);
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		try {
			User user = adapter.getItem(position);
			// The adapter's own User object is changed: its openid is copied into ownOpenid, the
			// field AttentionListActivity also fills before calling createIntent.
			user.setOwnOpenid(user.getOpenid());
			startActivity(OtherHomePageActivity.createIntent(BlacksListActivity.this, user));
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onDelete(int index) {
		
	}

	@Override
	public boolean isCandelete(int index) {
		// Every row may be deleted by sliding.
		return true;
	}

	@Override
	public void onSingleTapUp() {
		
	}

	@Override
	public void onBack() {
		
	}
}
