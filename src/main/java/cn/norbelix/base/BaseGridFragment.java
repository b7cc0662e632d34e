/*
 * Drives a paged "load more" grid inside a fragment; a subclass supplies the layout, the column
 * count, the adapter and a loadDatas() that fetches one page. Loads run through the background
 * message handler, which raises the page index, calls loadDatas() and posts UI messages. The UI
 * handler then shows the tips layout or a footer state, appends the results to the adapter and
 * pads the grid with null entries. A load starts from the first onCreateView (unless delayed), the
 * footer text, the tips refresh button, scrolling to the bottom, or reLoadData(). mPageIndex and
 * mHasLoadAllData are shared by both handlers and decide which indicator each state uses.
 */
package cn.norbelix.base;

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
import cn.norbelix.ui.widgets.LoadingView;
import cn.norbelix.ui.widgets.TipsLayout;

import java.util.ArrayList;

public abstract class BaseGridFragment<T> extends MCWorkerFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * UI-handler codes sit in the 0x1000 range and background-handler codes in the 0x2000 range,
	 * so the codes of the two switches below don't overlap.
	 */
	public static final int MSG_UI_START_LOADING = 0x1000;
	public static final int MSG_UI_LOAD_SUCCESS = 0x1001;
	public static final int MSG_UI_LOAD_FAILE = 0x1002;
	public static final int MSG_UI_ALL_DATA_HAVE_LOADED = 0x1003;
	public static final int MSG_UI_NO_DATA = 0x1004;
	private static final int MSG_UI_RELOAD_DATA = 0x1005;

	protected static final int MSG_BACK_LOAD_DATA = 0x2000;
	private static final int MSG_BACK_RELOAD_DATA = 0x2001;

	/**
	 * Footer modes for setFooterViewState: a spinner with loading text, the idle "load more" text,
	 * and the final all-loaded text.
	 */
	private static final int STATE_LOADING = 1;
	private static final int STATE_LOAD_MORE = 2;
	private static final int STATE_LOAD_ALL_DATA = 3;

	protected BaseGridAdapter<T> gridAdapter;
	protected TipsLayout mTipsLayout;

	/**
	 * A page shorter than this is taken as the last one. With 10, a 6-item page ends paging, while
	 * a page of exactly 10 leads to one more request that ends with MSG_UI_NO_DATA if it comes
	 * back empty.
	 */
	protected int PAGE_SIZE = 10;

	private View mFooterView;
	/**
	 * This is 0 before the first load; the background handler raises it to 1 before fetching the
	 * first page.
	 */
	private int mPageIndex = 0;
	/**
	 * Set once a short or empty page arrives, it stops footer and scroll loads until
	 * MSG_UI_RELOAD_DATA clears it.
	 */
	private boolean mHasLoadAllData;
	/**
	 * Read only in onCreateView, so it must be set before the view is created. When true, nothing
	 * loads until something sends a load, for example reLoadData().
	 */
	private boolean mDelayLoad = false;
	/**
	 * When true, the trailing null padding is stripped once paging ends.
	 */
	private boolean mRemoveFooterViewAfterAllDataLoaded = false;

	protected void setDelayLoad(boolean delayLoad) {
		mDelayLoad = delayLoad;
	}

	protected void setRemoveFooterViewAfterAllDataLoaded(
			boolean removefootViewAfterAllDataLoaded) {
		mRemoveFooterViewAfterAllDataLoaded = removefootViewAfterAllDataLoaded;
	}

	protected int getPageIndex() {
		return mPageIndex;
	}

	protected GridView gridView;

	protected abstract int findLayoutId();

	protected abstract int createGridNumColumns();

	protected abstract BaseGridAdapter<T> createGrideAdapter();

	/**
	 * Runs on the background handler and returns one page: null counts as a failure, an empty list
	 * as no more data, and a list shorter than PAGE_SIZE as the last page.
	 */
	protected abstract ArrayList<T> loadDatas();

	protected void onListItemClick(T t) {
	};

	protected Context mContext;
	private int gridNumColumns;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied to the root.
		View view = inflater.inflate(findLayoutId(), null);

		// The layout must contain R.id.app_list and R.id.custom_tipslayout; if either is missing,
		// an IllegalArgumentException is thrown here.
		gridView = (GridView) view.findViewById(R.id.app_list);
		if (gridView == null) {
			throw new IllegalArgumentException(
					"can not find R.id.gridView.");
		}

		// Kept in a field because the padding step divides by it; a value of 0 would make that
		// modulo throw ArithmeticException.
		gridNumColumns = createGridNumColumns();

		gridView.setNumColumns(gridNumColumns);

		mTipsLayout = (TipsLayout) view.findViewById(R.id.custom_tipslayout);
		if (mTipsLayout == null) {
			throw new IllegalArgumentException(
					"can not find R.id.custom_tipslayout.");
		}

		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(this);

		gridAdapter = createGrideAdapter();
		gridView.setAdapter(gridAdapter);

		// The footer starts with its spinner hidden, because the click and scroll handlers test
		// the spinner's visibility before sending a request.
		mFooterView = inflater.inflate(R.layout.view_footer_loading, null);
		mFooterView.findViewById(R.id.custom_loading_view).setVisibility(
				View.GONE);
		mFooterView.findViewById(R.id.tv_loading_tips).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A load is sent only when the custom_loading_view found in the fragment's
						// view is not visible and paging hasn't ended.
						if (getView().findViewById(R.id.custom_loading_view)
								.getVisibility() != View.VISIBLE
								&& !mHasLoadAllData) {
							sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
						}
					}
				});
		gridAdapter.setFooterView(mFooterView);

		// The refresh button loads without checking mHasLoadAllData or the spinner.
		mTipsLayout.setOnRefreshButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
			}
		});

		if (!mDelayLoad) {
			sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
		}

		return view;
	}

	/**
	 * Starts again from page 1. The index is reset to 0 on the background thread, after any load
	 * already running there, because the background handler increments it before loading. The
	 * adapter is emptied in MSG_UI_RELOAD_DATA, after that load's results.
	 */
	public void reLoadData() {
		sendEmptyBackgroundMessage(MSG_BACK_RELOAD_DATA);
	}

	/**
	 * Any other state value leaves the footer unchanged.
	 */
	private void setFooterViewState(int state) {
		TextView tv = (TextView) mFooterView.findViewById(R.id.tv_loading_tips);
		LoadingView loadingView = (LoadingView) mFooterView
				.findViewById(R.id.custom_loading_view);
		if (state == STATE_LOADING) {
			tv.setText("正在加载...");
			loadingView.setVisibility(View.VISIBLE);
		} else if (state == STATE_LOAD_MORE) {
			tv.setText("加载更多");
			loadingView.setVisibility(View.GONE);
		} else if (state == STATE_LOAD_ALL_DATA) {
			tv.setText("全部加载完毕");
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * While true, every successful page also ends paging, whatever its size.
	 */
	private boolean hasEnoughData = false;

	protected void setHasEnoughData(boolean has) {
		hasEnoughData = has;
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);

		switch (msg.what) {
		case MSG_UI_START_LOADING: {
			// Index 1 means the first page, which uses the tips layout's loading state; later
			// pages use the footer spinner.
			if (mPageIndex == 1) {
				// tips layout loading state
				mTipsLayout.show(TipsLayout.TYPE_LOADING);
			} else {
				setFooterViewState(STATE_LOADING);
				mTipsLayout.hide();
			}
			break;
		}

		case MSG_UI_LOAD_SUCCESS: {
			if (msg.obj instanceof ArrayList<?>) {

				@SuppressWarnings("unchecked")
				ArrayList<T> datas = (ArrayList<T>) msg.obj;
				ArrayList<T> gridDatas = gridAdapter.getDatas();
				// Trailing nulls left as padding by the previous page are removed before
				// appending, so new items follow the last real item. The loop stops above index 0,
				// so the first entry is never removed.
				if (gridDatas != null) {
					if (gridDatas.size() > 0) {
						int index = gridDatas.size();
						for (int i = index - 1; i > 0; i--) {
							if (gridDatas.get(i) == null) {
								gridDatas.remove(i);
							} else {
								break;
							}
						}
					}
					// Padding is added only while paging continues. For a short page,
					// MSG_UI_ALL_DATA_HAVE_LOADED is posted after this message, so it finds the
					// padding already in place.
					gridAdapter.addDatas(datas);

					if (!mHasLoadAllData && gridAdapter.getDatas() != null
							&& gridAdapter.getDatas().size() > 0) {
						int gridDatasCount = gridAdapter.getDatas().size();
						// Fills the last partial row with nulls and adds one more, so the final
						// null starts a new row. With 3 columns and 7 items, lastRowCount = 1 and addNum =
						// 3, giving 10 entries. With 6 items, one null is added.
						int lastRowCount = gridDatasCount % gridNumColumns;
						int addNum = 1;
						if (lastRowCount != 0) {
							addNum = gridNumColumns - lastRowCount + 1;
						}
						for (int i = 0; i < addNum; i++) {
							gridAdapter.getDatas().add(null);
						}
					}

					gridAdapter.notifyDataSetChanged();
				}
			}

			// Runs even when msg.obj is not a list, and returns the footer to its idle "load more"
			// text.
			setFooterViewState(STATE_LOAD_MORE);
			mTipsLayout.hide();
			break;
		}

		case MSG_UI_LOAD_FAILE: {
			// The background handler has rolled the index back, so the next attempt requests the
			// same page. A failed first page shows the tips error state.
			if (mPageIndex == 0) {
				// tips layout error state
				mTipsLayout.show(TipsLayout.TYPE_LOAD_FAILE);
			} else {
				setFooterViewState(STATE_LOAD_MORE);
				mTipsLayout.hide();
				showToast("数据加载失败");
			}
			break;
		}

		case MSG_UI_ALL_DATA_HAVE_LOADED: {
			mHasLoadAllData = true;
			setFooterViewState(STATE_LOAD_ALL_DATA);
			ArrayList<T> gridDatas = gridAdapter.getDatas();
			if (gridDatas != null) {
				int index = gridDatas.size();
				// Padding is stripped only when mRemoveFooterViewAfterAllDataLoaded is set;
				// otherwise the last page's null cells stay.
				if (index > 0 && mRemoveFooterViewAfterAllDataLoaded) {
					for (int i = index - 1; i > 0; i--) {
						if (gridDatas.get(i) == null) {
							gridDatas.remove(i);
						} else {
							break;
						}
					}
					gridAdapter.notifyDataSetChanged();
				}
			}
			break;
		}

		case MSG_UI_NO_DATA: {
			// An empty page (its index already rolled back by the background handler) stops paging.
			if (mPageIndex == 0) {
				// A first page that came back empty leaves the grid blank, with no tips state
				// shown.
				mTipsLayout.hide();
			}

			mHasLoadAllData = true;
			setFooterViewState(STATE_LOAD_ALL_DATA);

			ArrayList<T> gridDatas = gridAdapter.getDatas();
			if (gridDatas != null) {
				int index = gridDatas.size();
				if (index > 0 && mRemoveFooterViewAfterAllDataLoaded) {
					for (int i = index - 1; i > 0; i--) {
						if (gridDatas.get(i) == null) {
							gridDatas.remove(i);
						} else {
							break;
						}
					}
					gridAdapter.notifyDataSetChanged();
				}
			}
			break;
		}

		case MSG_UI_RELOAD_DATA: {
			// Runs after MSG_BACK_RELOAD_DATA has reset the index, so the load sent here fetches
			// page 1 into an emptied adapter.
			mHasLoadAllData = false;
			if (gridAdapter != null) {
				gridAdapter.clearDatas();
			}
			sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
			break;
		}
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);

		switch (msg.what) {
		case MSG_BACK_LOAD_DATA:
			// Incremented before loading, so loadDatas can read getPageIndex() as the 1-based
			// number of the page being fetched. Only this thread changes it: a failed or empty
			// page rolls it back here.
			mPageIndex++;
			sendEmptyUiMessage(MSG_UI_START_LOADING);

			ArrayList<T> t = loadDatas();
			if (t != null) {
				if (t.size() > 0) {
					// The list itself is handed to the UI handler, so loadDatas() must not change
					// it after returning it.
					Message message = obtainUiMessage();
					message.what = MSG_UI_LOAD_SUCCESS;
					message.obj = t;
					message.sendToTarget();

					// Posted after MSG_UI_LOAD_SUCCESS, so the UI handler appends and pads this
					// page before it marks paging as finished.
					if (hasEnoughData || t.size() < PAGE_SIZE) {
						sendEmptyUiMessage(MSG_UI_ALL_DATA_HAVE_LOADED);
					}
				} else {
					mPageIndex--;
					sendEmptyUiMessage(MSG_UI_NO_DATA);
				}
			} else {
				mPageIndex--;
				sendEmptyUiMessage(MSG_UI_LOAD_FAILE);
			}

			break;

		case MSG_BACK_RELOAD_DATA:
			mPageIndex = 0;
			sendEmptyUiMessage(MSG_UI_RELOAD_DATA);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> view, View v, int position, long id) {
		T t = gridAdapter.getItem(position);
		onListItemClick(t);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Bottom-of-grid loading works only when the fragment's view contains R.id.loading_layout;
		// without it, scrolling never sends a load.
		View layoutLoading = getView().findViewById(R.id.loading_layout);

		if (layoutLoading != null
				&& (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
			/**
			 * 判断滚动到底部
			 */
			if (view.getLastVisiblePosition() >= view.getCount() - 1) {
				// Reached when the last adapter position is on screen. Once paging has ended, only
				// the footer text is refreshed.
				if (mHasLoadAllData) {
					((TextView) mFooterView.findViewById(R.id.tv_loading_tips))
							.setText("全部加载完毕");
					mFooterView.findViewById(R.id.custom_loading_view)
							.setVisibility(View.GONE);
				} else {
					// Showing the spinner before sending the load marks a request as running, so
					// later scroll events skip until setFooterViewState hides the spinner again.
					if (mFooterView.findViewById(R.id.custom_loading_view)
							.getVisibility() != View.VISIBLE) {
						mFooterView.findViewById(R.id.custom_loading_view)
								.setVisibility(View.VISIBLE);
						sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

}
