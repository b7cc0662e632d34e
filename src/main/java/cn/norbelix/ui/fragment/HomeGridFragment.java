/*
 * Shows users in a grid that pages in more when the user scrolls to the end or taps the footer.
 * handleBackgroundMessage raises mPageIndex, asks loadApps for a page and posts UI messages for
 * start, success, empty, failure and end-of-data. handleUiMessage turns these into footer text,
 * tips layout states and adapter changes. While the footer is enabled, the adapter's data list
 * ends with a null entry for the footer row, and each data change keeps it last. The first load is
 * posted 200 ms after the view is created.
 */
package cn.norbelix.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.MCWorkerFragment;
import cn.norbelix.entity.User;
import cn.norbelix.ui.adapter.HomeGridAdapter;
import cn.norbelix.ui.widgets.TipsLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页应用列表页面
 * 
 */
public class HomeGridFragment extends MCWorkerFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Message codes shared by both handlers; the background handler acts only on
	 * MSG_BACK_LOAD_DATA.
	 */
	protected final int MSG_UI_START_LOADING = 1;
	protected final int MSG_UI_LOAD_SUCCESS = 2;
	protected final int MSG_UI_LOAD_FAILE = 3;
	protected final int MSG_NO_DATA = 4;
	protected final int MSG_BACK_LOAD_DATA = 5;
	protected final int MSG_ALL_DATA_HAVE_LOADED = 21;
	/**
	 * A page shorter than this means there is no more data to page in.
	 */
	protected final int PAGE_SIZE = 10;

	protected GridView mAppGridView;
	protected HomeGridAdapter mAppAdapter;
	protected View mFooterView;
	protected TipsLayout tipsLayout;
	private boolean mHasLoadAllData;
	/**
	 * Last page requested, with 0 meaning none yet. It rises before each load and drops again when
	 * a load fails or comes back empty, so a retry asks for the same page.
	 */
	private int mPageIndex = 0;

	public static HomeGridFragment newInstance() {
		HomeGridFragment cf = new HomeGridFragment();
		return cf;
	}

	
	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_gridview, null);
		mAppGridView = (GridView) view.findViewById(R.id.app_list);
		if (mAppGridView == null) {
			throw new IllegalArgumentException("can not find R.id.app_list.");
		}
		tipsLayout = (TipsLayout) view.findViewById(R.id.custom_tipslayout);
		tipsLayout.setOnRefreshButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tips layout's refresh button retries through the same background load path.
				sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
			}
		});
		mAppGridView.setOnScrollListener(this);
		mAppAdapter = new HomeGridAdapter(getActivity(), mAppGridView);
		mAppAdapter.setFooterView(getFooterView());
		mAppAdapter.setFooterViewEnable(true);
		mAppGridView.setAdapter(mAppAdapter);
		// placeholder item for the footer
		mAppAdapter.getDatas().add(null);
		mAppGridView.setOnItemClickListener(this);
		sendEmptyBackgroundMessageDelayed(MSG_BACK_LOAD_DATA, 200);
		return view;
	}

	private View getFooterView() {
		if (mFooterView == null) {
			mFooterView = ((LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.view_footer_loading, null);
			TextView info = (TextView) mFooterView
					.findViewById(R.id.tv_loading_tips);
			info.setText("加载更多");
			mFooterView.findViewById(R.id.custom_loading_view).setVisibility(
					View.GONE);
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The loading view is visible while a load runs, so this check keeps a tap
					// from starting a second load.
					if (getView().findViewById(R.id.custom_loading_view).getVisibility() != View.VISIBLE) {
						sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
					}
				}
			});
		}
		return mFooterView;
	}

	private void showFootProgressBar() {
		if (mFooterView != null) {
			((TextView) mFooterView.findViewById(R.id.tv_loading_tips))
					.setText("正在加载...");
			mFooterView.findViewById(R.id.custom_loading_view).setVisibility(
					View.VISIBLE);
		}
	}

	private void hideFootProgressBar() {
		if (mFooterView != null) {
			((TextView) mFooterView.findViewById(R.id.tv_loading_tips))
					.setText("加载更多");
			mFooterView.findViewById(R.id.custom_loading_view).setVisibility(
					View.GONE);
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case MSG_UI_START_LOADING:// onload start
			showFootProgressBar();
			// Only the first page shows the full loading tips; later pages use just the footer.
			if (mPageIndex == 1) {
				tipsLayout.show(TipsLayout.TYPE_LOADING);
			}
			break;
		case MSG_UI_LOAD_SUCCESS:// onload success
			hideFootProgressBar();
			tipsLayout.hide();
			if (msg.obj instanceof ArrayList) {
				ArrayList<User> users = (ArrayList<User>) msg.obj;
				// The trailing null is removed before appending and added back after, so it stays
				// last, e.g. [a, b, null] plus [c] gives [a, b, c, null].
				if (mAppAdapter.isFooterViewEnable()) {
					int size = mAppAdapter.getDatas().size();
					if (size > 0) {
						mAppAdapter.getDatas().remove(size - 1);
					}
				}
				mAppAdapter.addDatas(users);
				if (mAppAdapter.isFooterViewEnable()) {
					mAppAdapter.getDatas().add(null);
				}
				mAppAdapter.notifyDataSetChanged();
			}
			break;
		case MSG_UI_LOAD_FAILE:
			// After the decrement, 0 means the first page failed, so the tips layout shows the
			// failure state. A later page only shows a toast and keeps the rows already loaded.
			if (mPageIndex > 0) {
				mPageIndex--;
			}
			hideFootProgressBar();
			if (mPageIndex != 0) {
				showToast("数据加载失败");

			} else {
				tipsLayout.show(TipsLayout.TYPE_LOAD_FAILE);
			}
			break;
		case MSG_NO_DATA:
			if (mPageIndex > 0) {
				mPageIndex--;
			}
			if (mPageIndex == 0) {
				showToast("暂无数据");
				tipsLayout.hide();
			}
			break;
		case MSG_ALL_DATA_HAVE_LOADED:
			// Disabling the footer and dropping the trailing null ends paging, since
			// onScrollStateChanged checks isFooterViewEnable.
			if (mAppAdapter.isFooterViewEnable()) {
				mAppAdapter.setFooterViewEnable(false);
				int size = mAppAdapter.getDatas().size();
				if (mAppAdapter.getDatas().get(size - 1) == null) {
					mAppAdapter.getDatas().remove(size - 1);
				}
			}
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		switch (msg.what) {
		case MSG_BACK_LOAD_DATA:
			mPageIndex++;
			sendEmptyUiMessage(MSG_UI_START_LOADING);
			ArrayList<User> users = loadApps();
			if (users != null) {
				// Queued ahead of the success message. For a short page of, say, 7 users, the
				// footer is already disabled when they are appended, so no null is added back.
				if (users.size() < PAGE_SIZE) {
					sendEmptyUiMessage(MSG_ALL_DATA_HAVE_LOADED);
				}
				if (users.size() > 0) {
					Message message = new Message();
					message.what = MSG_UI_LOAD_SUCCESS;
					message.obj = users;
					// The triggering message's bundle is passed on with the users.
					if (msg.getData() != null) {
						message.setData(msg.getData());
					}
					sendUiMessage(message);
				} else {
					sendEmptyUiMessage(MSG_NO_DATA);
				}
			} else {
				sendEmptyUiMessage(MSG_UI_LOAD_FAILE);
			}

		}
	}

	public void clearDatas() {
		// Resetting to 0 makes the next load request page 1.
		mPageIndex = 0;
		if (mAppAdapter != null) {
			mAppAdapter.clearDatas();
		}
	}

	protected ArrayList<User> loadApps() {
		ArrayList<User> users = new ArrayList<User>();
		for (int i = 0; i < 10; i++) {
			User user = new User();
			// Builds ten users with fixed fields. Ids start at pageIndex*10, e.g. page 2 gives ids
			// 20 to 29.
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

	protected int getPageIndex() {
		return mPageIndex;
	}

	protected boolean isShowDescription() {
		return true;
	}

	protected boolean isShowShadowBorder() {
		return false;
	}

	protected boolean isShowBorder() {
		return true;
	}

	protected boolean canLoadMore() {
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page only when paging is on, the scroll is idle or flinging, the last
		// item is in view, and no load is running.
		if (mAppAdapter.isFooterViewEnable()
				&& (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
				&& view.getLastVisiblePosition() >= view.getCount() - 1) {
			if (getView().findViewById(R.id.custom_loading_view).getVisibility() != View.VISIBLE) {
				sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!mAppAdapter.isFooterViewEnable()
				|| position >= mAppAdapter.getCount() - 1) {
			mAppAdapter.isFooterViewEnable();
		}

	}

	public List<User> getData() {
		return mAppAdapter.getDatas();
	}
	

}
