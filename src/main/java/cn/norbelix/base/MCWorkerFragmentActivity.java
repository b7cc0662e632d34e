/*
 * Worker activity base that wires an optional title-bar back arrow to onBackBtnClick, which
 * finishes the activity unless overridden.
 */
package cn.norbelix.base;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.norbelix.R;

import com.wangpai.framework.base.BaseWorkerFragmentActivity;

/**
 * 自定义带有后台处理能力的后台碎片Activity
 */
public abstract class MCWorkerFragmentActivity extends BaseWorkerFragmentActivity {

	private ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Looked up right after super.onCreate, so the arrow is wired only if a layout holding it
		// is already set by then.
		ivBack = (ImageView) findViewById(R.id.iv_common_title_bar_back);
		if (ivBack != null) {
			ivBack.setOnClickListener(mBackBtnClickListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 点击左上角的返回按钮
	 */
	protected void onBackBtnClick() {
		finish();
	}

	private View.OnClickListener mBackBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackBtnClick();
		}
	};
}
