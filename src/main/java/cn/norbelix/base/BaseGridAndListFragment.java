/*
 * Shows paged data in either a ListView or a GridView, each in its own pull-to-refresh container,
 * and changeToGrid switches between them. Fetching runs in handleBackgroundMessage on a worker
 * thread, and results come back as UI messages to handleUiMessage, which fills the adapters and
 * drives the footer and tips views. Both threads share mPageIndex: each load increments it before
 * calling loadDatas and rolls it back on failure or an empty page. Loads start from onCreateView
 * (unless delayed), a footer tap, the tips refresh button, scrolling to the end, or reLoadData. A
 * pull-down refresh fetches the first page through pullDownToRefreshDatas instead.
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
import android.widget.ListView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.ui.widgets.LoadingView;
import cn.norbelix.ui.widgets.PullToRefreshView;
import cn.norbelix.ui.widgets.TipsLayout;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.NetUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

//包含 Listview，Gridview和下拉刷新三种形式的加载更多的Fragment基类
public abstract class BaseGridAndListFragment<T> extends MCWorkerFragment implements
        AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener, AbsListView.OnScrollListener {
    /**
     * 开始加载的msg
     */
    public final static int MSG_UI_START_LOADING = 0x1000;
    /**
     * Codes from 0x1000 are handled in handleUiMessage, and codes from 0x2000 in
     * handleBackgroundMessage.
     */
    public final static int MSG_UI_LOAD_SUCCESS = 0x1001;
    public final static int MSG_UI_LOAD_FAILE = 0x1002;
    public final static int MSG_UI_ALL_DATA_HAVE_LOADED = 0x1003;
    public final static int MSG_UI_NO_DATA = 0x1004;
    public final static int MSG_UI_PULL_DOWN_REFRESH_SUCCESS = 0x1005;
    public final static int MSG_UI_PULL_DOWN_REFRESH_FAILED = 0x1006;
    public final static int MSG_UI_START_PULL_DOWN_REFRESH = 0x1007;
    private final static int MSG_UI_RELOAD_DATA = 0x1008;
    protected final static int MSG_BACK_LOAD_DATA = 0x2000;
    protected final static int MSG_BACK_PULL_DOWN_REFRESH = 0x2001;
    private final static int MSG_BACK_RELOAD_DATA = 0x2002;

    private View view;
    /**
     * A page with fewer items than this marks all data as loaded, and subclasses may change the
     * value.
     */
    protected int PAGE_SIZE = 20;
    /**
     * 加载的页码
     */
    private int mPageIndex = 0;
    /**
     * changeToGrid shows this container with the list and the second one with the grid.
     */
    private PullToRefreshView mPullToRefreshView1;
    private PullToRefreshView mPullToRefreshView2;
    /**
     * One footer instance serves both views: it is a ListView footer and is also handed to the
     * grid adapter. The visibility of its spinner doubles as the "load in progress" flag.
     */
    private View mFooterView;
    protected TipsLayout mTipsLayout;
    protected ListView mListView;
    protected GridView gridView;
    protected BaseListAdapter<T> listAdapter;
    protected BaseGridAdapter<T> gridAdapter;
    /**
     * 所有数据是否已经获取
     */
    private boolean mHasLoadAllData;
    /**
     * Read only on the first onCreateView, so it must be set before then. When true, nothing loads
     * until a load message is sent, for example through reLoadData.
     */
    private boolean mDelayLoad = false;
    /**
     * 是否在全部加载完毕之后移除页脚
     */
    private boolean mRemoveFooterViewAfterAllDataLoaded = false;
    protected Context mContext;
    /**
     * Chooses which adapter MSG_UI_LOAD_SUCCESS fills, and only changeToGrid flips it.
     */
    protected boolean isGridState = false;
    private int gridNumColumns = 3;
    /**
     * When true, every non-empty page or refresh is treated as the last one.
     */
    private boolean hasEnoughData = false;
    private final static int STATE_LOADING = 1;
    private final static int STATE_LOAD_MORE = 2;
    private final static int STATE_LOAD_ALL_DATA = 3;
    /**
     * Set by onScroll, and true only while the view is at its top. Refresh results that arrive
     * while it is false are dropped.
     */
    private boolean canPullDownToRefresh;

    /**
     * 获取下一页数据
     *
     * @return
     */
    protected abstract ArrayList<T> loadDatas();

    /**
     * 下拉刷新获取第一页数据
     *
     * @return
     */
    protected abstract ArrayList<T> pullDownToRefreshDatas();

    /**
     * 加载适配器子类
     *
     * @return
     */
    protected abstract BaseListAdapter<T> createAdapter();

    /**
     * 加載Grid适配器的子类
     *
     * @return
     */
    protected abstract BaseGridAdapter<T> createGrideAdapter();

    /**
     * 网格每行的列数
     *
     * @return
     */
    protected abstract int createGridNumColumns();

    /**
     * 布局id，由子类实现
     *
     * @return
     */
    protected abstract int findLayoutId();

    /**
     * listItem点击重载
     *
     * @param data
     */
    protected void onListItemClick(T data) {

    }

    /**
     * 是否延迟加载
     *
     * @param delayLoad 默认false
     */
    protected void setDelayLoad(boolean delayLoad) {
        // Has effect only if called before onCreateView inflates the view.
        this.mDelayLoad = delayLoad;
    }

    /**
     * 是否在全部加载完毕之后移除页脚，默认不移除
     *
     * @param remove
     */
    protected void setRemoveFooterViewAfterAllDataLoaded(boolean remove) {
        this.mRemoveFooterViewAfterAllDataLoaded = remove;
    }

    /**
     * 获取当前加载的页码
     *
     * @return
     */
    protected int getPageIndex() {
        return mPageIndex;
    }

    /**
     * 设置初始加载的页面码
     *
     * @param pageIndex
     */
    protected void setPageIndex(int pageIndex) {
        // Each load increments the index before calling loadDatas, so with the default 0 the first
        // fetch sees 1, the value at which MSG_UI_LOAD_SUCCESS replaces the adapter content.
        this.mPageIndex = pageIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached for the fragment's life. When it is reused, it is first
        // detached from its old parent, because a view that still has a parent cannot be added to
        // the new container.
        if (view == null) {
            view = inflater.inflate(findLayoutId(), null);
            mListView = (ListView) view.findViewById(R.id.lv_list);

            if (mListView == null) {
                throw new IllegalArgumentException(
                        "can not find R.id.lv_list.");
            }

            gridView = (GridView) view.findViewById(R.id.app_list);
            if (gridView == null) {
                throw new IllegalArgumentException(
                        "can not find R.id.gridView.");
            }

            gridNumColumns = createGridNumColumns();
            gridView.setNumColumns(gridNumColumns);

            mTipsLayout = (TipsLayout) view
                    .findViewById(R.id.custom_tipslayout);
            if (mTipsLayout == null) {
                throw new IllegalArgumentException(
                        "can not find R.id.custom_tipslayout.");
            }

            // 设置滑动监听
            mListView.setOnScrollListener(this);
            mListView.setOnItemClickListener(this);
            // The header hook and addFooterView both run before setAdapter, because older ListView
            // versions accept header and footer views only before an adapter is set.
            addHeaderView(mListView);

            gridView.setOnScrollListener(this);
            gridView.setOnItemClickListener(this);
            gridAdapter = createGrideAdapter();
            gridView.setAdapter(gridAdapter);

            // 添加页脚
            mFooterView = inflater.inflate(R.layout.view_footer_loading, null);
            // The spinner starts hidden, which means "idle" to the footer tap and
            // onScrollStateChanged.
            mFooterView.findViewById(R.id.custom_loading_view)
                    .setVisibility(View.GONE);
            mFooterView.findViewById(R.id.tv_loading_tips)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 如果没有加载全部数据，并且当前没有正在加载数据则点击触发加载
                            if (getView().findViewById(R.id.custom_loading_view)
                                    .getVisibility() != View.VISIBLE
                                    && !mHasLoadAllData) {
                                // A tap loads the next page only when no load is showing and more
                                // data remains.
                                sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
                            }
                        }
                    });
            mPullToRefreshView1 = (PullToRefreshView) view
                    .findViewById(R.id.swipe_container1);
            mPullToRefreshView2 = (PullToRefreshView) view
                    .findViewById(R.id.swipe_container2);
            mPullToRefreshView1.setOnHeaderRefreshListener(this);
            mPullToRefreshView2.setOnHeaderRefreshListener(this);

            // The same view goes to both the list and the grid, and only one of them is visible at
            // a time.
            gridAdapter.setFooterView(mFooterView);
            mListView.addFooterView(mFooterView);

            listAdapter = createAdapter();
            mListView.setAdapter(listAdapter);
            mTipsLayout
                    .setOnRefreshButtonClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
                        }
                    });
            // The initial load of page 1.
            if (!mDelayLoad) {
                sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
            }
        } else {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
        return view;
    }

    // 可供子类重写
    protected void addHeaderView(ListView listView) {

    }

    public void reLoadData() {
        // The view reset is posted to the UI thread. The page counter is reset on the worker
        // thread, after any load already running there, and the adapters are emptied in
        // MSG_UI_RELOAD_DATA, after that load's results.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag stops a refresh result that is still in flight from being
                // applied after the reset. The same step closes any header whose state is 4.
                canPullDownToRefresh = false;
                mTipsLayout.show(TipsLayout.TYPE_LOADING);
                if (mPullToRefreshView1 != null
                        && mPullToRefreshView1.getHeadState() == 4) {
                    mPullToRefreshView1.onHeaderRefreshComplete();
                }
                if (mPullToRefreshView2 != null
                        && mPullToRefreshView2.getHeadState() == 4) {
                    mPullToRefreshView2.onHeaderRefreshComplete();
                }
            }
        });

        sendEmptyBackgroundMessage(MSG_BACK_RELOAD_DATA);
    }

    private void setFooterViewState(int state) {
        // Any state other than the three constants leaves the footer as it is.
        TextView tv = (TextView) mFooterView.findViewById(R.id.tv_loading_tips);
        LoadingView loadingView = (LoadingView) mFooterView.findViewById(R.id.custom_loading_view);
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

    @SuppressWarnings("unchecked")
    @Override
    public void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        switch (msg.what) {
            case MSG_UI_START_LOADING:
                // The worker has already incremented the index, so 1 means the first page and gets
                // the full-screen loading tip. Later pages show the footer spinner instead.
                if (mPageIndex == 1) {
                    mTipsLayout.show(TipsLayout.TYPE_LOADING);
                } else {
                    setFooterViewState(STATE_LOADING);
                    mTipsLayout.hide();
                }
                break;
            case MSG_UI_LOAD_SUCCESS:
                if (msg.obj instanceof ArrayList) {
                    ArrayList<T> datas = (ArrayList<T>) msg.obj;
                    if (isGridState) {
                        // 刷新Grid数据
                        int size;
                        int footerSize;
                        // On page 1 the new data replaces the grid content rather than adding to
                        // it.
                        if (mPageIndex == 1 && gridAdapter != null) {
                            gridAdapter.getDatas().clear();
                        }
                        ArrayList<T> clist = gridAdapter.getDatas();
                        if (clist != null) {
                            if (clist.size() > 0) {
                                size = clist.size();
                                // Strips the null placeholders from the tail before the new page
                                // is appended. The loop stops at index 1, so element 0 is never
                                // removed.
                                for (int i = size - 1; i > 0; i--) {
                                    if (clist.get(i) == null) {
                                        clist.remove(i);
                                    } else {
                                        break;
                                    }
                                }
                            }
                            gridAdapter.addDatas(datas);
                            // 尚未全部加载完毕且已有数据时，在末尾补齐占位项
                            if (!mHasLoadAllData && gridAdapter.getDatas() != null
                                    && gridAdapter.getDatas().size() > 0) {
                                size = gridAdapter.getDatas().size();
                                // Pads the grid with one placeholder per missing cell in the last
                                // row, plus one more. With 3 columns and 7 items, 7 % 3 = 1 gives
                                // 3 - 1 + 1 = 3 nulls, for 10 in all. With 6 items there is 1
                                // null.
                                footerSize = size % gridNumColumns != 0 ? gridNumColumns - size % gridNumColumns + 1 : 1;
                                for (int i = 0; i < footerSize; i++) {
                                    gridAdapter.getDatas().add(null);
                                }
                            }
                            gridAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // As in the grid branch, page 1 replaces the list content.
                        if (mPageIndex == 1 && listAdapter != null) {
                            listAdapter.getDatas().clear();
                        }
                        // 刷新ListView数据
                        listAdapter.addDatas(datas);
                        listAdapter.notifyDataSetChanged();
                    }
                }
                // This step runs even when obj is not a list.
                setFooterViewState(STATE_LOAD_MORE);
                mTipsLayout.hide();
                break;
            case MSG_UI_LOAD_FAILE:
                // MSG_BACK_LOAD_DATA has undone its increment, so a retry asks for the same page
                // again.
                // Back at 0 means the first page failed. The full tips layout is shown, and its
                // refresh button sends the load again.
                if (mPageIndex != 0) {
                    setFooterViewState(STATE_LOAD_MORE);
                    mTipsLayout.hide();
                } else
                    mTipsLayout.show(TipsLayout.TYPE_LOAD_FAILE);
                break;
            case MSG_UI_NO_DATA:
                // An empty page (its counter already rolled back by MSG_BACK_LOAD_DATA) or an
                // empty refresh closes the refresh header, then falls through to mark all data as
                // loaded.
                if (mPageIndex == 0) {
                    mTipsLayout.show(TipsLayout.TYPE_LOAD_FAILE);
                }
                // Both headers are closed whether or not a refresh was running.
                mPullToRefreshView1.onHeaderRefreshComplete();
                mPullToRefreshView2.onHeaderRefreshComplete();
                // 继续按全部加载完毕处理
            case MSG_UI_ALL_DATA_HAVE_LOADED:
                // Once set, scrolling and footer taps stop requesting pages. Only a successful
                // refresh or MSG_UI_RELOAD_DATA clears it.
                mHasLoadAllData = true;
                setFooterViewState(STATE_LOAD_ALL_DATA);

                if (isGridState) {
                    /* 移除末尾的占位项 */
                    ArrayList<T> datas = gridAdapter.getDatas();
                    if (datas != null) {
                        int size = datas.size();
                        if (size > 0 && mRemoveFooterViewAfterAllDataLoaded) {
                            // Removes the trailing placeholders only when the remove flag is set;
                            // otherwise the padding stays in the grid.
                            for (int i = size - 1; i > 0; i--) {
                                if (datas.get(i) == null) {
                                    datas.remove(i);
                                } else {
                                    break;
                                }
                            }
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    if (mRemoveFooterViewAfterAllDataLoaded) {
                        mListView.removeFooterView(mFooterView);
                    }
                }
                break;

            case MSG_UI_START_PULL_DOWN_REFRESH:

                break;
            case MSG_UI_PULL_DOWN_REFRESH_SUCCESS:
                // A refresh result is applied only while the view is still at its top and no
                // reload has started since.
                if (canPullDownToRefresh) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // Each header first gets the refresh time, as "yyyy-MM-dd HH:mm", and is then
                    // closed.
                    mPullToRefreshView1.onHeaderRefreshComplete(sdf.format(System
                            .currentTimeMillis()));
                    mPullToRefreshView1.onHeaderRefreshComplete();

                    mPullToRefreshView2.onHeaderRefreshComplete(sdf.format(System
                            .currentTimeMillis()));
                    mPullToRefreshView2.onHeaderRefreshComplete();
                    // With the index at 1, the reposted MSG_UI_LOAD_SUCCESS replaces the adapter
                    // content the same way a first page does, and the next MSG_BACK_LOAD_DATA
                    // requests page 2.
                    mPageIndex = 1;
                    Message message = new Message();
                    message.what = MSG_UI_LOAD_SUCCESS;
                    message.obj = msg.obj;
                    message.arg1 = msg.arg1;
                    sendUiMessage(message);
                    ToastUtil.showMsg("刷新成功");
                }
                break;
            case MSG_UI_PULL_DOWN_REFRESH_FAILED:
                ToastUtil.showMsg("刷新失败，请检查网络");
                mPullToRefreshView1.onHeaderRefreshComplete();
                mPullToRefreshView2.onHeaderRefreshComplete();
                break;
            case MSG_UI_RELOAD_DATA:
                // Clearing the flag lets paging resume after a reload.
                mHasLoadAllData = false;
                // Page 1, requested below, replaces the adapter content.
                if (listAdapter != null) {
                    listAdapter.clearDatas();
                }
                if (gridAdapter != null) {
                    gridAdapter.clearDatas();
                }
                // MSG_BACK_RELOAD_DATA has already set the index to 0, so this load requests page
                // 1.
                sendEmptyBackgroundMessage(MSG_BACK_LOAD_DATA);
                break;
            default:
                break;
        }

    }

    @Override
    public void handleBackgroundMessage(Message msg) {
        super.handleBackgroundMessage(msg);
        switch (msg.what) {
            case MSG_BACK_LOAD_DATA:
                // Incremented before fetching, and decremented here again on failure or no data, so
                // loads and resets on this thread see it in order.
                mPageIndex++;
                // Posted before the fetch, so the UI shows loading first, and the result is queued
                // after it.
                sendEmptyUiMessage(MSG_UI_START_LOADING);
                // Runs on the worker thread. Null counts as a failure, and an empty list means
                // there is no more data.
                ArrayList<T> datas = loadDatas();
                if (datas != null) {
                    if (datas.size() > 0) {
                        Message message = obtainUiMessage();
                        message.what = MSG_UI_LOAD_SUCCESS;
                        message.obj = datas;
                        message.sendToTarget();

                        // With PAGE_SIZE 20, a page of 13 items sends MSG_UI_LOAD_SUCCESS and then
                        // MSG_UI_ALL_DATA_HAVE_LOADED, so the last page is shown before the footer
                        // changes.
                        if (hasEnoughData
                                || datas.size() < PAGE_SIZE) {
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
                // Runs in queue order on the worker thread, so it comes after any load already
                // queued there.
                mPageIndex = 0;
                sendEmptyUiMessage(MSG_UI_RELOAD_DATA);
                break;
            case MSG_BACK_PULL_DOWN_REFRESH:
                sendEmptyUiMessage(MSG_UI_START_PULL_DOWN_REFRESH);
                // Leaves mPageIndex alone; MSG_UI_PULL_DOWN_REFRESH_SUCCESS sets it to 1.
                datas = pullDownToRefreshDatas();
                if (datas != null) {
                    if (datas.size() > 0) {
                        // A non-empty refresh re-enables paging before its result reaches the UI.
                        mHasLoadAllData = false;
                        Message message = obtainUiMessage();
                        message.what = MSG_UI_PULL_DOWN_REFRESH_SUCCESS;
                        message.obj = datas;
                        message.sendToTarget();
                        if (hasEnoughData
                                || datas.size() < PAGE_SIZE) {
                            sendEmptyUiMessage(MSG_UI_ALL_DATA_HAVE_LOADED);
                        }
                    } else {
                        // An empty refresh is handled the same way as an empty page, but leaves
                        // the page counter alone, as nothing incremented it.
                        sendEmptyUiMessage(MSG_UI_NO_DATA);
                    }
                } else {
                    sendEmptyUiMessage(MSG_UI_PULL_DOWN_REFRESH_FAILED);
                }

                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // In the grid, taps on the footer and on null placeholder cells are ignored.
        if (isGridState) {
            if (view != mFooterView) {
                T data = gridAdapter.getItem(position);
                if (data != null) {
                    onListItemClick(data);
                }
            }
        } else {
            // List positions include the header rows. With 1 header and 20 items, positions 1 to
            // 20 map to items 0 to 19, while position 0 (the header) and 21 (the footer) are
            // ignored.
            if (position > mListView.getHeaderViewsCount() - 1
                    && position - mListView.getHeaderViewsCount() < listAdapter
                    .getCount()) {
                T data = listAdapter.getItem(position - mListView.getHeaderViewsCount());
                onListItemClick(data);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll loading works only when the fragment's view contains R.id.loading_layout.
        View vLoading = getView().findViewById(R.id.loading_layout);

        if (vLoading == null) {
            return;
        }

        // With no network, scrolling never starts a load.
        if (NetUtils.isNetworkEnabled(getActivity())) {
            // Fires when the last row is visible (getCount includes the footer) and scrolling has
            // stopped or is flinging.
            if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                    && view.getLastVisiblePosition() >= (view.getCount() - 1)) {
                if (mHasLoadAllData) {
                    TextView tv = (TextView) mFooterView
                            .findViewById(R.id.tv_loading_tips);
                    tv.setText("全部加载完毕");
                    mFooterView.findViewById(R.id.custom_loading_view)
                            .setVisibility(View.GONE);
                } else {
                    // The spinner check stops repeated scroll events from queuing more than one
                    // load. setFooterViewState hides it again when the load ends.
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
        View child = view.getChildAt(0);
        // The view counts as at its top while the first child is at most 50 pixels above it. At a
        // top of -60 refresh is disabled, and at -30 it stays allowed.
        if (firstVisibleItem > 0
                || (firstVisibleItem == 0 && child != null && child.getTop() < -50)) {
            canPullDownToRefresh = false;
            if (mPullToRefreshView1 != null
                    && mPullToRefreshView1.getHeadState() == 4) {
                mPullToRefreshView1.onHeaderRefreshComplete();
            }
            if (mPullToRefreshView2 != null
                    && mPullToRefreshView2.getHeadState() == 4) {
                mPullToRefreshView2.onHeaderRefreshComplete();
            }
        } else {
            canPullDownToRefresh = true;
        }

    }

    public void changeToGrid() {
        isGridState = !isGridState;
        int size;
        int footerSize;
        if (isGridState) {
            // 从list转化为grid
            gridAdapter.clearDatas();
            mListView.setVisibility(View.GONE);
            mPullToRefreshView1.setVisibility(View.GONE);
            mPullToRefreshView2.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);
            ArrayList<T> datas = listAdapter.getDatas();
            if (datas != null && datas.size() > 0) {
                gridAdapter.addDatas(datas);
                size = datas.size();
                footerSize = size % gridNumColumns != 0 ? gridNumColumns
                        - size % gridNumColumns + 1 : 1;
                for (int i = 0; i < footerSize; i++) {
                    gridAdapter.getDatas().add(null);
                }
            }
            gridAdapter.notifyDataSetChanged();
        } else {
            listAdapter.clearDatas();
            mPullToRefreshView1.setVisibility(View.VISIBLE);
            mPullToRefreshView2.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            // 去掉尾部的null数据项
            ArrayList<T> datas = gridAdapter.getDatas();
            if (datas != null && datas.size() > 0) {
                size = datas.size();
                for (int i = size - 1; i > 0; i--) {
                    if (datas.get(i) == null) {
                        datas.remove(i);
                    } else {
                        break;
                    }
                }
                listAdapter.addDatas(datas);
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView refreshView) {
        // The background request is posted through the refresh view's handler after 10 ms, and the
        // worker then runs pullDownToRefreshDatas.
        refreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendEmptyBackgroundMessage(MSG_BACK_PULL_DOWN_REFRESH);
            }
        }, 10L);
    }

    protected void setHasEnoughData(boolean hasEnoughData) {
        // The value applies both to paged loads and to pull-down refreshes.
        this.hasEnoughData = hasEnoughData;
    }

}
