/*
 * Shows the feature introduction as three images added in order to one layout, each built by
 * buildView to span the full width and one screen height.
 */
package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.utils.AppUtil;

public class FucInstroduceActivity extends BaseCommonTitleFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuc_introduce);
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.tv_common_title_bar_title)).setText("功能介绍");
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		layout.addView(buildView(R.drawable.img_introduce_first));
		layout.addView(buildView(R.drawable.img_introduce_second));
		layout.addView(buildView(R.drawable.img_introduce_third));
	}
	
	private View buildView(int resid) {
		// If the screen size lookup throws, the image fills its parent's height instead.
		int height = ViewGroup.LayoutParams.FILL_PARENT;
		try {
			// Index 1 of the screen size is taken as the height, so each image fills one screen.
			height = AppUtil.getScreenSize(this)[1];
		} catch (Exception e) {
		}
		
		ImageView iv = new ImageView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, height);
		iv.setLayoutParams(params);
		iv.setImageBitmap(AppUtil.dealBitmap(this, resid));
		// FIT_XY stretches the bitmap to that box without keeping its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		return iv;
	}

}
