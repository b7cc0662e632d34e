package cn.norbelix.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import cn.norbelix.R;

import com.wangpai.framework.base.BaseDialog;

import java.util.Calendar;

/**
 * 选择出生日期。OnSureClick gets the month 1-based (1 = January), as the callers build
 * "yyyy-MM-dd" from it.
 */
public class BirthdayPickerDialog extends BaseDialog {
	private DatePicker datePicker;
	private Button btnSure, btnCancel;
	private OnSureListener onSureListener;

	/**
	 * Opens at today's date.
	 */
	public BirthdayPickerDialog(Context context, int theme) {
		this(context, theme, System.currentTimeMillis());
	}

	/**
	 * @param time 打开时显示的日期，毫秒
	 */
	public BirthdayPickerDialog(Context context, int theme, long time) {
		super(context, theme);
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_birthday_picker);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		btnSure = (Button) findViewById(R.id.btn_sure);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits a value still being typed into a spinner.
				datePicker.clearFocus();
				dismiss();
				if (onSureListener != null) {
					onSureListener.OnSureClick(datePicker.getYear(), datePicker.getMonth() + 1,
							datePicker.getDayOfMonth());
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setOnSureListener(OnSureListener listener) {
		onSureListener = listener;
	}

	public interface OnSureListener {
		/**
		 * @param month 1 到 12
		 */
		void OnSureClick(int year, int month, int day);
	}
}
