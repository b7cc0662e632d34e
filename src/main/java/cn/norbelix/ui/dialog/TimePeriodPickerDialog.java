/*
 * Dialog with two cyclic number wheels for choosing a start and an end value, centered at 90% of
 * the screen width. The start wheel opens on the current hour and the end wheel on item 0. Sure
 * dismisses the dialog and passes both wheels' current item indices to OnSureListener. Cancel
 * dismisses it and then calls the optional cancel listener.
 */
package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.norbelix.R;
import cn.norbelix.ui.widgets.NumericWheelAdapter;
import cn.norbelix.ui.widgets.WheelView;

import com.wangpai.framework.base.BaseDialog;

import java.util.Calendar;

public class TimePeriodPickerDialog extends BaseDialog {

	private Button btnSure, btnCancel;
	private WheelView wheelStart;
	private WheelView wheelEnd;
	private OnSureListener onSureListener;
	private View.OnClickListener onCancelListener;

	public TimePeriodPickerDialog(Activity activity) {
		this(activity, R.style.MCTheme_Widget_Dialog);
	}

	public TimePeriodPickerDialog(Activity activity, int theme) {
		super(activity, theme);

		// Must come before setContentView, or Android rejects the feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.common_translucence);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_time_period_picker);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int parentWidth = dm.widthPixels;
		// 90% of the screen width: a 1080 px display gives 972 px.
		lp.width = parentWidth * 9 / 10;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		
		initView();
	}

	private void initView() {
		btnSure = (Button) findViewById(R.id.btn_sure);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissal happens before the callback, so the caller's listener runs with the
				// dialog already closed.
				dismiss();
				if(onCancelListener != null){
					onCancelListener.onClick(v);
				}
			}
		});
		wheelStart = (WheelView) findViewById(R.id.wheel);
		wheelStart.setAdapter(new NumericWheelAdapter(0,24));
		wheelStart.setCyclic(true);
		// Hour of day (0 to 23) is used directly as the item index, so at 14:30 the start wheel
		// opens on item 14.
		wheelStart.setCurrentItem(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		wheelStart.setVisibleItems(3); // 设置显示行数
		
		wheelEnd = (WheelView) findViewById(R.id.wheel2);
		wheelEnd.setAdapter(new NumericWheelAdapter(0,24));
		wheelEnd.setCyclic(true);
		wheelEnd.setCurrentItem(0);
		wheelEnd.setVisibleItems(3); // 设置显示行数

		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (onSureListener != null) {
					// These are item indices from the wheels; any mapping to displayed values is
					// left to the caller.
					onSureListener.OnSureClick(wheelStart.getCurrentItem(), wheelEnd.getCurrentItem());
				}
			}
		});

	}
	
	/**
	 * Overrides the construction-time defaults. It is safe right after construction because
	 * initView has already created both wheels.
	 */
	public void setCurrentItem(int start, int end) {
		wheelStart.setCurrentItem(start);
		wheelEnd.setCurrentItem(end);
	}
	
	public void setOnCancelListener(View.OnClickListener listener){
		onCancelListener = listener;
	}

	public void setOnSureListener(OnSureListener listener) {
		onSureListener = listener;
	}

	public interface OnSureListener {
		void OnSureClick(int startIndex, int endIndex);
	}

}
