package cn.norbelix.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import cn.norbelix.R;

/**
 * 对话框里的选项：文字在左，选中标记在右（与举报对话框的勾选图标相同），不画系统圆点。
 * It sits in a RadioGroup; performClick() checks it as a plain RadioButton does.
 */
public class CustomRadioButton extends RadioButton {

	public CustomRadioButton(Context context) {
		this(context, null);
	}

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonDrawable(null);
		updateMark();
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		updateMark();
	}

	private void updateMark() {
		setCompoundDrawablesWithIntrinsicBounds(0, 0, isChecked() ? R.drawable.img_report_checked
				: R.drawable.img_report_unchecked, 0);
	}
}
