/*
 * Shows the current user's fans as a paged list and lets the user remove a fan after confirming in
 * a dialog. Pages come from loadDatas, which calls ListFansTask with the base list activity's page
 * size and index. A removal takes two messages: confirming posts ATTENTION_CANCEL with the row
 * position to the background handler, which calls RemoveFanTask and, on status 0, posts
 * ATTENTION_CANCEL_SUC with the Attention to the UI handler, which drops the row and lowers the
 * fan count.
 */
package cn.norbelix.ui.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.Attention;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.ListFansTask;
import cn.norbelix.protocol.RemoveFanTask;
import cn.norbelix.ui.adapter.FanListAdapter;
import cn.norbelix.ui.dialog.RemoveFanDiaglog;
import cn.norbelix.ui.widgets.ToastUtil;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;

public class FansListActivity extends BaseListFragmentActivity<Attention> {
	/**
	 * Kept so the dialog callback and both message handlers reach the adapter built in
	 * createAdapter.
	 */
	private FanListAdapter adapter;
	/** 取消关注的消息 */
	private static int ATTENTION_CANCEL = 10;
	/** 取消关注成功 */
	private static int ATTENTION_CANCEL_SUC = ATTENTION_CANCEL + 1;
	/**
	 * Current user, read once in onCreate; the handlers use it for credentials and the fan count,
	 * while loadDatas reads the user afresh.
	 */
	private User user;
	private NotificationManager nManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = UserManager.getInstance().getCurrentUser();
		nManager = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		nManager.cancel(3);
		
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
	}

	@Override
	protected String initTitle() {
		return "粉丝";
	}

	@Override
	protected int findLayoutId() {
		return R.layout.view_common_title_listview;
	}

	@Override
	protected BaseListAdapter<Attention> createAdapter() {
		adapter = new FanListAdapter(this, mListView){

			@Override
			public void removeFan(final int position) {
				RemoveFanDiaglog diaglog = new RemoveFanDiaglog(FansListActivity.this, adapter.getItem(position).getName());
				diaglog.setOnSureListener(new RemoveFanDiaglog.OnSureListener() {
					@Override
					public void OnSureClick() {
						// The position is boxed into an Integer in obj; handleBackgroundMessage
						// unboxes it to look the row up again.
						Message message = new Message();
						message.what = ATTENTION_CANCEL;
						message.obj = position;
						sendBackgroundMessage(message);
					}
				});
				diaglog.show();
			}
			
			@Override
			public void headIconClick(View v, Attention attention) {
				// A new User is filled from the Attention because the next screen takes a User;
				// this local hides the field of the same name.
				User user = new User();
				user.setOwnOpenid(attention.getOpenId());
				user.setUserName(attention.getName());
				user.setAge(attention.getAge());
				user.setGender(attention.getSex());
				user.setCity(attention.getCity());
				user.setDefaultHeaderPhotoUrl(attention.getPicUrl());
				user.setDescription(attention.getDecription());
				startActivity(OtherHomePageActivity.createIntent(FansListActivity.this, user));
			}
		};
		return adapter;
	}

	@Override
	protected ArrayList<Attention> loadDatas() {
		User user = UserManager.getInstance().getCurrentUser();
		// With no signed-in user no request is made.
		if (user == null) {
			return null;
		}
		try {
			ListFansTask task = new ListFansTask();
			ListFansTask.FansResponse fansResponse = task.request(user.getOwnOpenid(), user.getSecretCode(),
					user.getUserName(), PAGE_SIZE, this.getPageIndex());
			// Returns the list when the reply is ok and useful, an empty list when ok and empty,
			// and null otherwise, including when the request throws.
			if (fansResponse.isOk()) {
				if (fansResponse.isUseful()) {
					return (ArrayList<Attention>) fansResponse.getFanList();
				} else if (fansResponse.isEmpty()) {
					return new ArrayList<Attention>();
				}
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		// The removed item rides in msg.obj; the adapter data changes here on the UI thread, and
		// the redraw makes the removal visible.
		if (msg.what == ATTENTION_CANCEL_SUC) {
			// msg.obj is typed Object, so this calls remove(Object) and matches the Attention
			// itself, not an index.
			adapter.getDatas().remove(msg.obj);
			adapter.notifyDataSetChanged();
			// The count is stored as a string, so it is parsed, decremented and stored back, e.g.
			// "12" becomes "11".
			user.setFansNum(String.valueOf(Integer.parseInt(user.getFansNum()) - 1));
			ToastUtil.showMsg("成功移除粉丝");
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if (msg.what == ATTENTION_CANCEL) {
			try {
				Attention attention = adapter.getItem((Integer) msg.obj);
				RemoveFanTask task = new RemoveFanTask();
				HttpResponse response = task.request(user.getOwnOpenid(), user.getSecretCode(),
						user.getUserName(), adapter.getItem((Integer) msg.obj).getOpenId());
				// Any other status sends nothing, so the list and count stay unchanged.
				if (response.getStatusCode() == 0) {
					// Removes by object rather than by index. The object was fetched before the
					// request and is removed on the UI thread.
					Message message = new Message();
					message.what = ATTENTION_CANCEL_SUC;
					message.obj = attention;
					sendUiMessage(message);
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
	}
}
