/*
 * Runs the same paged "load more" grid as an activity with a common title. initView() sets the
 * content view, wires the grid, footer and tips layout, and starts the first load unless delayed.
 * The background handler raises mPageIndex, calls loadDatas() and posts UI messages. The UI
 * handler updates the tips layout or footer, merges and pads adapter data, and lowers the index
 * itself after a failed or empty page. reLoadData() resets the index, the end flag and the adapter
 * on the calling thread before asking for page 1.
 */
package cn.norbelix.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.ui.widgets.LoadingView;
import cn.norbelix.ui.widgets.TipsLayout;

import java.util.ArrayList;

/**
 * It implements OnItemLongClickListener without defining onItemLongClick, so each concrete
 * subclass must provide that method.
 */
public abstract class BaseGridFragmentActivity<T> extends
		BaseCommonTitleFragmentActivity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public static final int MSG_UI_START_LOADING = 0x1000;
	public static final int MSG_UI_LOAD_SUCCESS = 0x1001;
	public static final int MSG_UI_LOAD_FAILE = 0x1002;
	public static final int MSG_UI_ALL_DATA_HAVE_LOADED = 0x1003;
	public static final int MSG_UI_NO_DATA = 0x1004;

	/**
	 * The only background code here; reLoadData() resets state itself instead of going through a
	 * reload message.
	 */
	protected static final int MSG_BACK_LOAD_DATA = 0x2000;

	private static final int STATE_LOADING = 1;
	private static final int STATE_LOAD_MORE = 2;
	private static final int STATE_LOAD_ALL_DATA = 3;

	protected BaseGridAdapter<T> gridAdapter;
	protected TipsLayout mTipsLayout;

	/**
	 * A page shorter than this ends paging. With 10, a 6-item page marks all data as loaded.
	 */
	protected int PAGE_SIZE = 10;

	protected View mFooterView;
	/**
	 * This is 0 before any load. The background handler raises it before each fetch, and the UI
	 * handler lowers it after a failed or empty page.
	 */
	private int mPageIndex = 0;
	private boolean mHasLoadAllData;
	/**
	 * Read only by initView() inside onCreate, so a subclass must call setDelayLoad before
	 * super.onCreate to suppress the first load.
	 */
	private boolean mDelayLoad = false;
	/**
	 * When true, trailing null padding is stripped once paging ends.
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
	 * Called on the background handler for the page that getPageIndex() names (1 for the first).
	 * Null means failure, and an empty list means no more data.
	 */
	protected abstract ArrayList<T> loadDatas();

	protected void onListItemClick(T t) {
	};

	protected Context mContext;
	private int gridNumColumns;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView() runs inside onCreate, so the abstract factory methods are called before any
		// subclass code that follows super.onCreate.
		mContext = this;
		initView();
	}

	private void initView() {
		setContentView(findLayoutId());
		// findLayoutId() must name a layout with R.id.app_list and R.id.custom_tipslayout, or
		// initView throws IllegalArgumentException.
		gridView = (GridView) findViewById(R.id.app_list);
		if (gridView == null) {
			throw new IllegalArgumentException(
					"can not find R.id.gridView.");
		}

		// The padding step divides by this value, so 0 would make that modulo throw
		// ArithmeticException.
		gridNumColumns = createGridNumColumns();

		gridView.setNumColumns(gridNumColumns);

		mTipsLayout = (TipsLayout) findViewById(R.id.custom_tipslayout);
		if (mTipsLayout == null) {
			throw new IllegalArgumentException(
					"can not find R.id.custom_tipslayout.");
		}

		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		gridAdapter = createGrideAdapter();
		gridView.setAdapter(gridAdapter);

		mFooterView = getLayoutInflater().inflate(R.layout.view_footer_loading,
				null);
		// The spinner starts hidden because its visibility is what the footer click and scroll
		// handlers test before loading.
		mFooterView.findViewById(R.id.custom_loading_view).setVisibility(
				View.GONE);
		mFooterView.findViewById(R.id.tv_loading_tips).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The spinner is looked up in the activity's view hierarchy, and a load is
						// sent only while it is hidden and paging hasn't ended.
						if (findViewById(R.id.custom_loading_view)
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
	}

	/**
	 * The next MSG_BACK_LOAD_DATA raises the index from 0 to 1, so loadDatas() fetches the first
	 * page into an emptied adapter.
	 */
	public void reLoadData() {
		mHasLoadAllData = false;
		mPageIndex = 0;
		if (gridAdapter != null) {
			gridAdapter.clearDatas();
		}
		sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
	}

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

	private boolean hasEnoughData = false;

	/**
	 * While true, every successful page also ends paging, whatever its size.
	 */
	protected void setHasEnoughData(boolean has) {
		hasEnoughData = has;
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);

		switch (msg.what) {
		case MSG_UI_START_LOADING: {
			// Index 1 is the first page, which uses the tips layout's loading state; later pages
			// use the footer spinner.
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
				if (gridDatas != null) {
					// The previous page's trailing null padding is removed before appending, and
					// index 0 is never removed.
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
					gridAdapter.addDatas(datas);
					// Logs the whole page through its toString on every success.
					Log.d("tag", "图片数据="+datas.toString());
					if (!mHasLoadAllData && gridAdapter.getDatas() != null
							&& gridAdapter.getDatas().size() > 0) {
						int gridDatasCount = gridAdapter.getDatas().size();
						// Pads the last row with nulls plus one extra. With 4 columns and 10
						// items, lastRowCount = 2 and addNum = 3, giving 13 entries.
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

			// Runs even when msg.obj is not a list.
			setFooterViewState(STATE_LOAD_MORE);
			mTipsLayout.hide();
			break;
		}

		case MSG_UI_LOAD_FAILE: {
			// The background handler raised the index before a fetch that failed, so it is lowered
			// here and the same page is requested next. For the first page, 1 becomes 0 and the
			// tips error state shows; for the third page, 3 becomes 2 and only a toast appears.
			if (mPageIndex > 0) {
				mPageIndex--;
			}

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
				// Trailing null padding is stripped only when mRemoveFooterViewAfterAllDataLoaded
				// is set.
				if (index > 0 && mRemoveFooterViewAfterAllDataLoaded) {
					for (int i = index - 1; i > 0; i--) {
						if (gridDatas.get(i) == null) {
							gridDatas.remove(i);
						} else {
							break;
						}
					}
				}
			}
			break;
		}

		case MSG_UI_NO_DATA: {
			// An empty page rolls the index back the same way, so an empty page 3 leaves it at 2.
			// If the first page was empty, the tips layout is only hidden.
			if (mPageIndex > 0) {
				mPageIndex--;
			}

			if (mPageIndex == 0) {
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
				}
			}
			break;
		}
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);

		switch (msg.what) {
		case MSG_BACK_LOAD_DATA:
			// Raised before loadDatas() so that getPageIndex() reports the page being fetched;
			// only the UI handler lowers it again.
			mPageIndex++;
			sendEmptyUiMessage(MSG_UI_START_LOADING);

			ArrayList<T> t = loadDatas();
			if (t != null) {
				if (t.size() > 0) {
					Message message = obtainUiMessage();
					message.what = MSG_UI_LOAD_SUCCESS;
					message.obj = t;
					message.sendToTarget();

					// Posted after MSG_UI_LOAD_SUCCESS, so this page is appended and padded before
					// paging is marked as finished.
					if (hasEnoughData || t.size() < PAGE_SIZE) {
						sendEmptyUiMessage(MSG_UI_ALL_DATA_HAVE_LOADED);
					}
				} else {
					sendEmptyUiMessage(MSG_UI_NO_DATA);
				}
			} else {
				sendEmptyUiMessage(MSG_UI_LOAD_FAILE);
			}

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
		// Scroll-triggered loading works only when the layout contains R.id.loading_layout.
		View layoutLoading = findViewById(R.id.loading_layout);

		if (layoutLoading != null
				&& (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
			/**
			 * 判断滚动到底部
			 */
			if (view.getLastVisiblePosition() >= view.getCount() - 1) {
				if (mHasLoadAllData) {
					((TextView) mFooterView.findViewById(R.id.tv_loading_tips))
							.setText("全部加载完毕");
					mFooterView.findViewById(R.id.custom_loading_view)
							.setVisibility(View.GONE);
				} else {
					// Showing the spinner before sending marks a request as running, so repeated
					// scroll events skip until the footer state resets it.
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
