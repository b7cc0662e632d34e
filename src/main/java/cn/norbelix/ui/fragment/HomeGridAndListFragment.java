/*
 * Shows pages of users in both a three-column grid and a list, loaded with RequestHomeListTask
 * using the signed-in user's openid and secret code plus the sex and city filters. loadDatas and
 * pullDownToRefreshDatas make the requests and report problems to the UI through SET_WRONG_MSG,
 * which writes the text into the tips layout. The search dialog changes the filters and reloads.
 * The LOAD_SELECTED_DATA background message clears and refills both adapters with the same page,
 * then REFRESH_SELECTED_DATA redraws both and scrolls them to the top.
 */
package cn.norbelix.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.app.MCApplication;
import cn.norbelix.base.BaseGridAdapter;
import cn.norbelix.base.BaseGridAndListFragment;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.RequestHomeListTask;
import cn.norbelix.ui.activity.OtherHomePageActivity;
import cn.norbelix.ui.adapter.CommonListAdapter;
import cn.norbelix.ui.adapter.HomeGridAdapter;
import cn.norbelix.ui.dialog.HomeSearchUserDialog;
import cn.norbelix.ui.widgets.CustomProgressDialog;

import com.wangpai.framework.base.AppException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 显示为表格形式
 * 
 */
public class HomeGridAndListFragment extends BaseGridAndListFragment<User>
		implements View.OnClickListener {

	private ImageView ivCommonRight;
	private ImageView ivCommonOther;
	private HomeSearchUserDialog dialog;
	private CustomProgressDialog progressDialog;
	private HomeGridAdapter gridAdapter;
	private CommonListAdapter adapter;
	private static final int LOAD_SELECTED_DATA = 10;
	private static final int REFRESH_SELECTED_DATA = 11;
	private static final int SET_WRONG_MSG = 14;
	private static final int SHOW = 13;
	private static final int DISMISS = 12;
	/**
	 * Gender filter sent with each request. onCreate sets it to the opposite of the user's gender,
	 * and it stays 2 when the gender is neither 0 nor 1. The search dialog overwrites it.
	 */
	private int sex = 2;
	/**
	 * City filter. Null sends no city; the search dialog sets it from the current location.
	 */
	private String city = null;
	private User user;
	/**
	 * Time of the previous title-bar tap, in milliseconds, used to detect a double tap.
	 */
	private long lastClick;
	private View linear_nonet;
	private View listHead;
	private View nonetView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = UserManager.getInstance().getCurrentUser();
		// search for the opposite gender by default
		if (user.getGender() == 1) {
			this.sex = 0;
		} else if (user.getGender() == 0) {
			this.sex = 1;
		}
		// 21 splits evenly over the 3 grid columns from createGridNumColumns, so a full page fills
		// seven grid rows.
		PAGE_SIZE = 21;
		progressDialog = new CustomProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		// The dialog can be dismissed with back but not by touching outside it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在加载…");
	}

	public static HomeGridAndListFragment newInstance() {
		HomeGridAndListFragment cf = new HomeGridAndListFragment();
		return cf;
	}

	@Override
	protected int findLayoutId() {
		return R.layout.fragment_home_grid_and_list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ivCommonRight = (ImageView) findViewById(R.id.iv_common_right);
		ivCommonOther = (ImageView) findViewById(R.id.iv_common_other);
		TextView tvCommonTitle = (TextView) findViewById(R.id.tv_common_title);
		tvCommonTitle.setText("暖聊");

		ivCommonRight.setOnClickListener(this);
		ivCommonOther.setOnClickListener(this);
		// double tap on the title bar reloads the data
		findViewById(R.id.titleview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// lastClick starts at 0, so the first tap never reloads. A second tap under 500 ms
				// after the previous one does, e.g. taps 300 ms apart.
				if (System.currentTimeMillis() - lastClick < 500) {
					reLoadData();
				}
				lastClick = System.currentTimeMillis();
			}
		});
	}

	@Override
	protected BaseListAdapter<User> createAdapter() {
		adapter = new CommonListAdapter(mContext, mListView);
		return adapter;
	}

	@Override
	protected int createGridNumColumns() {
		return 3;
	}

	@Override
	protected ArrayList<User> loadDatas() {
		User user = this.user;
		if (user != null) {
			String openId = user.getOwnOpenid();
			String secretCode = user.getSecretCode();
			try {
				String startTime = "";
				// startTime anchors the next page at the last login time of the last user already
				// held by the view now shown. It stays empty when that adapter has no rows, as on
				// the first page.
				if (isGridState){
					if(gridAdapter != null){
						if(gridAdapter.getCount() > 0){
							// The pattern has no separator between the day and the hour.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
							ArrayList<User> gridDatas = gridAdapter.getDatas();
							// Walks back from the end of the grid data to the last non-null entry.
							for (int i = gridDatas.size()-1; i > 0;i--){
								User lastUser = gridDatas.get(i);
								if(lastUser != null){
									startTime = sdf.format(lastUser.getLastLoginTime());
									break;
								}
							}
						}
					}
				}else{
					if(adapter != null){
						if(adapter.getCount() > 0){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
							User lastUser = adapter.getDatas().get(adapter.getCount()-1);
							startTime = sdf.format(lastUser.getLastLoginTime());
						}
					}
				}
				RequestHomeListTask.HomeUserListResponse response = new RequestHomeListTask().request(
						openId, secretCode, sex, city, getPageIndex(),
						PAGE_SIZE, startTime);
				if (response != null) {
					// Only a response that is both ok and useful yields users, and the tips text
					// is set to the no-match message first. Any other outcome falls through to the
					// load-failed message below, with null returned.
					if (response.isOk() && response.isUseful()) {
						Message me = new Message();
						me.obj = "抱歉，没有发现你想找的人，请重新筛选";
						me.what = SET_WRONG_MSG;
						sendUiMessage(me);
						return response.getUsers();
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
		// Reached when there is no user, the request throws AppException, or the response is
		// missing or not usable. Null tells the caller the load failed.
		Message me = new Message();
		me.obj = "抱歉，加载失败了";
		me.what = SET_WRONG_MSG;
		sendUiMessage(me);
		return null;
	}

	@Override
	protected ArrayList<User> pullDownToRefreshDatas() {
		User user = this.user;
		if (user != null) {
			String openId = user.getOwnOpenid();
			String secretCode = user.getSecretCode();
			try {
				String startTime = "";
				// Always asks for page 1 with an empty startTime, so a pull-down refresh ignores
				// the current page index and anchor.
				RequestHomeListTask.HomeUserListResponse response = new RequestHomeListTask().request(
						openId, secretCode, sex, city, 1,
						PAGE_SIZE, startTime);
				if (response != null) {
					if (response.isOk() && response.isUseful()) {
						Message me = new Message();
						me.obj = "抱歉，没有发现你想找的人，请重新筛选";
						me.what = SET_WRONG_MSG;
						sendUiMessage(me);
						return response.getUsers();
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
		Message me = new Message();
		me.obj = "抱歉，加载失败了";
		me.what = SET_WRONG_MSG;
		sendUiMessage(me);
		return null;
	}

	@Override
	protected BaseGridAdapter<User> createGrideAdapter() {
		gridAdapter = new HomeGridAdapter(mContext, mListView);
		return gridAdapter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_common_right:
			// The icon is picked from isGridState as it stands before changeToGrid switches the
			// view.
			if (isGridState) {
				ivCommonRight.setImageResource(R.drawable.img_home_grid);
			} else {
				ivCommonRight.setImageResource(R.drawable.img_list);
			}
			changeToGrid();
			break;
		case R.id.iv_common_other:
			showSearchUserDialog();
			break;
		}
	}

	private void showSearchUserDialog() {
		// The dialog and its listeners are built once and reused on later taps.
		if (dialog == null) {
			dialog = new HomeSearchUserDialog(getActivity());
			Window dialogWindow = dialog.getWindow();
			dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.TOP);
			getActivity().getWindowManager();
			dialog.setOnSureListener(new HomeSearchUserDialog.OnSureListener() {
				@Override
				public void OnSureClick(int gender, int distance) {
					sex = gender;
					// distance 1 clears the city filter. Any other value uses the current
					// location's city, and leaves city as it was when no location is known.
					if (distance == 1) {
						city = null;
					} else if (MCApplication.getLocation() != null) {
						city = MCApplication.getLocation().getCity();
					}
					reLoadData();
				}
			});
			dialog.setOnCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		dialog.show();
	}

	@Override
	protected void onListItemClick(User t) {
		super.onListItemClick(t);
		getActivity().startActivity(OtherHomePageActivity.createIntent(
				getActivity(), t));
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		// Resets to page 1 and empties both adapters before loading, so loadDatas sees no rows and
		// sends an empty startTime for a fresh first page.
		case LOAD_SELECTED_DATA:
			setPageIndex(1);
			adapter.getDatas().clear();
			gridAdapter.getDatas().clear();
			ArrayList<User> list = loadDatas();
			// The progress dialog is dismissed whether or not the load worked.
			sendEmptyUiMessage(DISMISS);
			if (list == null) {
				sendEmptyUiMessage(MSG_UI_LOAD_FAILE);
				return;
			}
			// Both adapters get the same list, so switching between grid and list shows the same
			// users.
			adapter.getDatas().addAll(list);
			gridAdapter.getDatas().addAll(list);
			sendEmptyUiMessage(MSG_UI_LOAD_SUCCESS);
			// Queued after the success message, so the redraw and scroll to the top act on the
			// refilled data.
			sendEmptyUiMessage(REFRESH_SELECTED_DATA);
			break;
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case REFRESH_SELECTED_DATA:
			adapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			mListView.setSelection(0);
			gridView.setSelection(0);
			break;
		case SHOW:
			progressDialog.show();
			break;
		case DISMISS:
			progressDialog.dismiss();
			break;
		case SET_WRONG_MSG:
			// msg.obj is the message string set in loadDatas or pullDownToRefreshDatas.
			mTipsLayout.setWrongMsg(msg.obj.toString());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * nonetView is assigned in addHeaderView, which must run first. true hides the header's no-network
	 * row and false shows it.
	 */
	public void setNonetVisibility(boolean flag) {
		Log.d("tag", "homeGrid flag="+flag);
		if(flag){
			nonetView.setVisibility(View.GONE);
		}else{
			nonetView.setVisibility(View.VISIBLE);
		}
		
	}
	@Override
	protected void addHeaderView(ListView listView) {
		// The header is added before super.addHeaderView runs, and nonetView is kept for
		// setNonetVisibility.
		listHead = LayoutInflater.from(getActivity()).inflate(R.layout.view_nonet_listview_head, null);		
		nonetView = listHead.findViewById(R.id.linear_nonet);
		listView.addHeaderView(listHead);
		super.addHeaderView(listView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
