/*
 * Shows a centered dialog with a transparent background, 70% of the screen width, holding a
 * record-time label and a CartonView. The CartonView is visible only while the dialog is showing.
 * Callers update both texts through the two setters.
 */
package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.ui.widgets.CartonView;

import com.wangpai.framework.base.BaseDialog;

public class RecordingDialog extends BaseDialog {
	private CartonView cartonView;
	private TextView tvRecordTime;

	public RecordingDialog(Activity context) {
		this(context, android.R.style.Theme_Dialog);
	}

	public RecordingDialog(Activity context, int theme) {
		super(context, theme);
		setCanceledOnTouchOutside(true);

		setContentView(R.layout.dialog_recording);
		getWindow().setBackgroundDrawableResource(R.color.common_transparent);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int parentWidth = dm.widthPixels;
		// The multiply comes before the divide so integer division keeps precision; a
		// 1080-pixel-wide display gives 1080*7/10 = 756.
		lp.width = parentWidth * 7 / 10;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		// Runs after setContentView so the lookups find the inflated views; both setters and
		// show/dismiss rely on these fields.
		initView();
	}

	private void initView() {
		this.tvRecordTime = (TextView) findViewById(R.id.tv_record_time);
		this.cartonView = (CartonView) findViewById(R.id.cartonView);
	}

	public void setTimeText(String time) {
		tvRecordTime.setText(time);
	}

	public void setCartonText(String time) {
		cartonView.setText(time);
	}

	@Override
	public void show() {
		super.show();
		cartonView.setVisibility(View.VISIBLE);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		cartonView.setVisibility(View.GONE);
	}
}
