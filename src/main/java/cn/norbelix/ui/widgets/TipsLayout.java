package cn.norbelix.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norbelix.R;

/**
 * 列表上方的整屏提示：show(1) 加载中，show(2) 加载失败（点击刷新），hide() 隐藏。
 */
public class TipsLayout extends FrameLayout {

	public static final int TYPE_LOADING = 1;
	public static final int TYPE_LOAD_FAILE = 2;

	private View mLoadingView;
	private View mLoadFaileView;
	private TextView mWrongMsg;

	public TipsLayout(Context context) {
		this(context, null);
	}

	public TipsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_loading, this);
		inflater.inflate(R.layout.view_loading_faile, this);
		mLoadingView = findViewById(R.id.layout_loading);
		mLoadFaileView = findViewById(R.id.layout_load_faile);
		mWrongMsg = (TextView) findViewById(R.id.tv_loading_wrong);
		mLoadFaileView.setVisibility(View.GONE);
		// Takes the touches while shown, so the list underneath cannot be tapped.
		setClickable(true);
	}

	/**
	 * @param type TYPE_LOADING (1) or TYPE_LOAD_FAILE (2); any other value only makes the layout
	 *             visible.
	 */
	public void show(int type) {
		if (type == TYPE_LOADING) {
			mLoadFaileView.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.VISIBLE);
		} else if (type == TYPE_LOAD_FAILE) {
			mLoadingView.setVisibility(View.GONE);
			mLoadFaileView.setVisibility(View.VISIBLE);
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * The whole failure view is the refresh button.
	 */
	public void setOnRefreshButtonClickListener(View.OnClickListener listener) {
		mLoadFaileView.setOnClickListener(listener);
	}

	/**
	 * Text shown under the failure icon.
	 */
	public void setWrongMsg(String msg) {
		mWrongMsg.setText(msg);
	}
}
