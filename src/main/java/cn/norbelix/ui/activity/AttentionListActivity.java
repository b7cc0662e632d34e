/*
 * Shows the current user's followed list page by page and lets the user unfollow an entry.
 * loadDatas returns one page from AttentionListTask, sized by PAGE_SIZE and chosen by
 * getPageIndex(). The adapter's attentionCancel opens a confirmation dialog, whose confirm posts
 * ATTENTION_CANCEL with the row position to the background handler. That handler calls
 * AttentionCancelTask and, on status code 0, sends ATTENTION_CANCEL_SUC carrying the Attention to
 * the UI handler. The UI handler removes the entry, lowers the user's follow count by one and
 * shows a toast.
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
import cn.norbelix.entity.Attention;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.AttentionCancelTask;
import cn.norbelix.protocol.AttentionListTask;
import cn.norbelix.ui.adapter.AttentionListAdapter;
import cn.norbelix.ui.dialog.AttentionCancelDiaglog;
import cn.norbelix.ui.widgets.ToastUtil;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;

/**
 * 关注(我关注)
 * */
public class AttentionListActivity extends BaseListFragmentActivity<Attention> {
	
	private AttentionListAdapter adapter;
	private User user;
	/**
	 * Message codes shared by the background and UI handlers; the two values must differ for the
	 * handlers to tell the cancel request from its success.
	 */
	private static int ATTENTION_CANCEL =10;
	private static int ATTENTION_CANCEL_SUC =11;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured once at creation and used by both message handlers, while loadDatas reads the
		// current user afresh on each load.
		user = UserManager.getInstance().getCurrentUser();
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
	}

	@Override
	protected String initTitle() {
		return "关注";
	}

	@Override
	protected int findLayoutId() {
		return R.layout.view_common_title_listview;
	}

	@Override
	protected BaseListAdapter<Attention> createAdapter() {
		adapter = new AttentionListAdapter(this, mListView){
			@Override
			public void attentionCancel(final int position) {
				// The dialog shows the name of the entry at the tapped position.
				AttentionCancelDiaglog diaglog = new AttentionCancelDiaglog(AttentionListActivity.this, adapter.getItem(position).getName());
				diaglog.setOnSureListener(new AttentionCancelDiaglog.OnSureListener() {
					
					@Override
					public void OnSureClick() {
						Message message = new Message();
						message.what = ATTENTION_CANCEL;
						// The position is boxed as an Integer and cast back in
						// handleBackgroundMessage.
						message.obj = position;
						sendBackgroundMessage(message);
					}
				});
				diaglog.show();
			}
			@Override
			public void headIconClick(View v, Attention item) {
				// A User is built from the entry's fields because
				// OtherHomePageActivity.createIntent takes a User, with the entry's openId placed
				// in ownOpenid.
				User other = new User();
				other.setOwnOpenid(item.getOpenId());
				other.setUserName(item.getName());
				other.setAge(item.getAge());
				other.setGender(item.getSex());
				other.setCity(item.getCity());
				other.setDefaultHeaderPhotoUrl(item.getPicUrl());
				other.setDescription(item.getDecription());
				startActivity(OtherHomePageActivity.createIntent(AttentionListActivity.this, other));
			}
		};
		return adapter;
	}

	@Override
	protected ArrayList<Attention> loadDatas() {
		User user = UserManager.getInstance().getCurrentUser();
		if (user == null) {
			// Null is returned with no user, when the call throws, or when the response is neither
			// ok-and-useful nor empty. An empty list is returned only when the response reports
			// empty, which keeps an empty result distinct from a failure.
			return null;
		}
		AttentionListTask.AttentionResponse result;
		try {
			result = new AttentionListTask().request(user.getOwnOpenid(), user.getSecretCode(), user.getUserName(),PAGE_SIZE, getPageIndex());
			if (result.isOk()) {
				if (result.isUseful()) {
					return (ArrayList<Attention>) result.getAttentionList();
				} else {
					if (result.isEmpty()) {
						return new ArrayList<Attention>();
					}
				}
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		return  null;
	}
	
	
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		if(msg.what == ATTENTION_CANCEL_SUC){
			// msg.obj is the cancelled entry; the adapter data changes only on the UI thread.
			adapter.getDatas().remove(msg.obj);
			adapter.notifyDataSetChanged();
			// The follow count is stored as a string and lowered by one, for example "5" becomes
			// "4". A non-numeric value throws NumberFormatException here.
			user.setForceNum(String.valueOf(Integer.parseInt(user.getForceNum())-1));
			ToastUtil.showMsg("成功取消关注");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
	}
	
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if(msg.what == ATTENTION_CANCEL){
			AttentionCancelTask task;
			try {
				// The entry is fetched before the request and later removed by reference on the UI
				// thread.
				Attention attention = adapter.getItem((Integer) msg.obj);
				task = new AttentionCancelTask();
				HttpResponse response = 
						task.request(user.getOwnOpenid(), user.getSecretCode(), user.getUserName(), adapter.getItem((Integer) msg.obj).getOpenId());
				// Only status code 0 counts as success; any other code changes nothing and shows
				// nothing.
				if (response.getStatusCode() == 0) {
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
