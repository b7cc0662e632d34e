/*
 * Base fragment for a paged list whose pages load on a background handler and are shown on the UI
 * thread. onCreateView builds the list, footer and tips layout, then posts MSG_BACK_LOAD_DATA.
 * handleBackgroundMessage raises mPageIndex, calls the subclass's loadDatas and reports the
 * outcome as UI messages; handleUiMessage applies those to the adapter, footer and tips layout. A
 * footer tap, the tips refresh button or, when the layout holds R.id.loading_layout, scrolling to
 * the end asks for the next page, until mHasLoadAllData is set; reLoadData starts again from page
 * 1.
 */
package cn.norbelix.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.ui.widgets.LoadingView;
import cn.norbelix.ui.widgets.TipsLayout;

import java.util.ArrayList;

public abstract class BaseListFragment<T> extends MCWorkerFragment implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	// 显示界面
	public static final int MSG_UI_START_LOADING = 0x1000;
	public static final int MSG_UI_LOAD_SUCCESS = 0x1001;
	public static final int MSG_UI_LOAD_FAILE = 0x1002;
	public static final int MSG_UI_ALL_DATA_HAVE_LOADED = 0x1003;
	public static final int MSG_UI_NO_DATA = 0x1004;
	/**
	 * The two reload codes are private, so only reLoadData can start the reset pair of background
	 * and UI messages.
	 */
	private static final int MSG_UI_RELOAD_DATA = 0x1005;

	// 数据加载
	protected static final int MSG_BACK_LOAD_DATA = 0x2000;
	private static final int MSG_BACK_RELOAD_DATA = 0x2001;

	// 字段
	protected int PAGE_SIZE = 10;
	/**
	 * Number of the last page loaded; 0 before the first load and after a reload, and one higher
	 * while a fetch is running.
	 */
	private int mPageIndex = 0;
	/**
	 * Footer states, used only by setFooterViewState.
	 */
	private static final int STATE_LOADING = 1, STATE_LOAD_MORE = 2, STATE_LOAD_ALL_DATA = 3;

	/**
	 * Read once in onCreateView, so setDelayLoad must be called before the view is created; when
	 * true, nothing loads until the footer, the refresh button or reLoadData asks for it.
	 */
	private boolean mDelayLoad = false;
	/**
	 * When true, the footer row leaves the list once paging ends, instead of staying as an "all
	 * loaded" row.
	 */
	private boolean mRemoveFooterViewAfterAllDataLoaded = false;
	/**
	 * Set on the UI thread when a short, empty or hasEnoughData-limited page arrives; it blocks
	 * footer taps and scroll loads until MSG_UI_RELOAD_DATA clears it.
	 */
	private boolean mHasLoadAllData;
	// 当前数据是否满足一页
	private boolean hasEnoughData = false;

	/**
	 * Full-area tips used for the first page's loading and failure states; later pages report
	 * through the footer.
	 */
	protected TipsLayout mTipsLayout;
	

	// 控件
	private View mFooterView;
	protected ListView mListView;
	protected BaseListAdapter<T> mAdapter;

	protected Context mContext;

	/**
	 * The layout must contain R.id.lv_list and R.id.custom_tipslayout, or onCreateView throws
	 * IllegalArgumentException.
	 */
	protected abstract int findLayoutId();

	protected abstract BaseListAdapter<T> createAdapter();

	/**
	 * Called on the background handler with getPageIndex() already set to the page wanted,
	 * starting at 1; null means failure, an empty list means no more data, and fewer than
	 * PAGE_SIZE items marks the last page.
	 */
	protected abstract ArrayList<T> loadDatas();

	/**
	 * Called before the footer and adapter are attached, so header views go into the list ahead of
	 * them.
	 */
	protected void addHeaderView(ListView listView) {
	}

	/**
	 * Receives only adapter items; header and footer taps are filtered out in onItemClick.
	 */
	protected void onListItemClick(T data) {
	}

	protected void setDelayLoad(boolean isDelayLoad) {
		this.mDelayLoad = isDelayLoad;
	}

	protected void setRemoveFooterViewAfterAllDataLoaded(boolean remove) {
		this.mRemoveFooterViewAfterAllDataLoaded = remove;
	}

	protected int getPageIndex() {
		return mPageIndex;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null until onCreate runs, then the hosting activity.
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(findLayoutId(), null);
		mListView = (ListView) view.findViewById(R.id.lv_list);
		if (mListView == null) {
			throw new IllegalArgumentException("can not find R.id.lv_list.");
		}
		
		mTipsLayout = (TipsLayout) view.findViewById(R.id.custom_tipslayout);
		if (mTipsLayout == null) {
			throw new IllegalArgumentException("can not find R.id.custom_tipslayout.");
		}
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);

		// Headers and footer are added before setAdapter, which older ListView releases require.
		addHeaderView(mListView);

		mFooterView = inflater.inflate(R.layout.view_footer_loading, null);
		// The footer spinner starts hidden; its visibility also serves as the load-in-progress
		// flag checked by the footer tap and by onScrollStateChanged.
		mFooterView.findViewById(R.id.custom_loading_view).setVisibility(View.GONE);
		mFooterView.findViewById(R.id.tv_loading_tips).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps do nothing while the spinner shows a load running or after paging has
				// ended.
				if (getView().findViewById(R.id.custom_loading_view).getVisibility() == View.VISIBLE
						|| mHasLoadAllData) {

				} else {
					// load data
					 sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
				}
			}
		});
		mListView.addFooterView(mFooterView);

		mAdapter = createAdapter();
		mListView.setAdapter(mAdapter);

		mTipsLayout.setOnRefreshButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
			}
		});

		// First-page load unless delayed.
		if (!mDelayLoad) {
			sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
		}
		return view;
	}

	/**
	 * 重新加载数据
	 */
	public void reLoadData() {
		// The page index is reset on the worker thread, after any load already running there. The
		// adapter is emptied in MSG_UI_RELOAD_DATA, after that load's results.
		sendEmptyBackgroundMessage(MSG_BACK_RELOAD_DATA);
	}

	/**
	 * Maps a STATE_ value to footer text and spinner visibility; any other value leaves the footer
	 * unchanged.
	 */
	private void setFooterViewState(int state) {
		TextView textView = (TextView) mFooterView.findViewById(R.id.tv_loading_tips);
		LoadingView loadingView = (LoadingView) mFooterView.findViewById(R.id.custom_loading_view);

		switch (state) {
		case STATE_LOADING:
			textView.setText("正在加载...");
			loadingView.setVisibility(View.VISIBLE);
			break;
		case STATE_LOAD_MORE:
			textView.setText("加载更多");
			loadingView.setVisibility(View.GONE);
			break;
		case STATE_LOAD_ALL_DATA:
			textView.setText("全部加载完毕");
			loadingView.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);

		switch (msg.what) {
		case MSG_UI_START_LOADING:
			// mPageIndex is 1 only for the first fetch, which gets the full-area loading tip;
			// later fetches show the footer spinner instead.
			if (mPageIndex == 1) {
				mTipsLayout.show(TipsLayout.TYPE_LOADING);
			} else {
				setFooterViewState(STATE_LOADING);
				mTipsLayout.hide();
			}
			break;
		// Items are appended, so pages build up until MSG_UI_RELOAD_DATA clears the adapter. The
		// "load more" footer set here is overwritten when MSG_UI_ALL_DATA_HAVE_LOADED follows,
		// since the background side posts it after this message; with PAGE_SIZE 10, a 7-item page
		// ends as "all loaded".
		case MSG_UI_LOAD_SUCCESS:
			// 加载数据成功
			if (msg.obj instanceof ArrayList<?>) {
				ArrayList<T> datas = (ArrayList<T>) msg.obj;
				mAdapter.addDatas(datas);
				mAdapter.notifyDataSetChanged();
			}
			// 如果数据不足一个页数，无法判定还有数据，要显示出Footer，让用户点击触发加载更多的响应
			setFooterViewState(STATE_LOAD_MORE);
			mTipsLayout.hide();
			break;
		case MSG_UI_LOAD_FAILE:
			// The worker thread has rolled back the increment, so a retry fetches the same page.
			// Reaching 0 means the first page failed, so the tips layout shows instead of a toast.
			if (mPageIndex != 0) {
				setFooterViewState(STATE_LOAD_MORE);
				mTipsLayout.hide();
				showToast("数据加载失败");
			} else {
				mTipsLayout.show(TipsLayout.TYPE_LOAD_FAILE);
			}
			break;
		// Sent after a page shorter than PAGE_SIZE, or after any non-empty page once
		// setHasEnoughData(true) was called.
		case MSG_UI_ALL_DATA_HAVE_LOADED:
			mHasLoadAllData = true;
			setFooterViewState(STATE_LOAD_ALL_DATA);
			if (mRemoveFooterViewAfterAllDataLoaded) {
				mListView.removeFooterView(mFooterView);
			}
			break;
		// An index of 0 here means the very first page came back empty, so the full-area loading
		// tip is hidden.
		case MSG_UI_NO_DATA:
			// An empty page has also rolled back the index, and ends paging like a short page.
			if(mPageIndex == 0) {
				mTipsLayout.hide();
			}
			mHasLoadAllData = true;
			setFooterViewState(STATE_LOAD_ALL_DATA);
			if (mRemoveFooterViewAfterAllDataLoaded) {
				mListView.removeFooterView(mFooterView);
			}
			break;
		// Second half of reLoadData: mPageIndex is already 0, so after the flag and adapter are
		// cleared the load posted here fetches page 1.
		case MSG_UI_RELOAD_DATA:
			mHasLoadAllData = false;
			if (mAdapter != null) {
				mAdapter.clearDatas();
			}
			sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);

		switch (msg.what) {
		case MSG_BACK_LOAD_DATA:
			// The page index goes up before loadDatas runs, so getPageIndex() returns the page
			// being fetched, starting at 1. The failure and no-data paths step it back here, so it
			// is only ever changed on this thread.
			mPageIndex++;

			// 开始加载数据
			sendEmptyUiMessage(MSG_UI_START_LOADING);
			// Runs synchronously on the background handler, so further load requests queue behind
			// it.
			ArrayList<T> datas = loadDatas();
			if (datas != null) {
				// 加载成功
				if (datas.size() > 0) {
					// 有数据
					Message uiMessage = obtainUiMessage();
					uiMessage.what = MSG_UI_LOAD_SUCCESS;
					uiMessage.obj = datas;
					uiMessage.sendToTarget();

					// 该页数据已经全部加载完毕
					if (hasEnoughData || datas.size() < PAGE_SIZE) {
						// With PAGE_SIZE 10, a 10-item page keeps paging open and a 7-item page
						// ends it; a full last page is only known to be last when the next fetch
						// returns empty.
						sendEmptyUiMessage(MSG_UI_ALL_DATA_HAVE_LOADED);
					}
				} else {
					// 没有数据
					mPageIndex--;
					sendEmptyUiMessage(MSG_UI_NO_DATA);
				}
			} else {
				// 加载失败
				mPageIndex--;
				sendEmptyUiMessage(MSG_UI_LOAD_FAILE);
			}
			break;
		case MSG_BACK_RELOAD_DATA:
			mPageIndex = 0;
			sendEmptyUiMessage(MSG_UI_RELOAD_DATA);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 注意Footer 和 Header
		if (position > (mListView.getHeaderViewsCount() - 1)
				&& (position - mListView.getHeaderViewsCount()) < mAdapter.getCount()) {
			T data = mAdapter.getItem(position - mListView.getHeaderViewsCount());
			onListItemClick(data);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scroll loading runs only if the view holds R.id.loading_layout; otherwise pages load
		// only through the footer tap or the refresh button.
		View layoutLoading = getView().findViewById(R.id.loading_layout);
		if (layoutLoading != null) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				// getCount() includes headers and footer, so this fires once the footer row is in
				// view. The spinner check keeps a second scroll from posting another load while
				// one is running.
				if (view.getLastVisiblePosition() >= (view.getCount() - 1)) {
					// 滚动到最后一行数据
					
					// 判断是否数据都已经加载完
					if (mHasLoadAllData) {
						// 数据都已经加载完
						TextView tvTips = (TextView) mFooterView.findViewById(R.id.tv_loading_tips);
						tvTips.setText("全部加载完毕");
						mFooterView.findViewById(R.id.custom_loading_view).setVisibility(View.GONE);
					} else if (mFooterView.findViewById(R.id.custom_loading_view).getVisibility() != View.VISIBLE) {
						// 显示正在加载
						mFooterView.findViewById(R.id.custom_loading_view).setVisibility(View.VISIBLE);
						// load data
						sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
					}

				}
			}
		}
	}

	/**
	 * Empty; needed only to satisfy OnScrollListener.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * When true, the first non-empty page ends paging whatever its size; it is read on the
	 * background handler at each load.
	 */
	protected void setHasEnoughData(boolean hasEnoughData) {
		this.hasEnoughData = hasEnoughData;
	}
}
