/*
 * Asks the user to choose male or female from a radio group, preselecting the button for the
 * gender passed in (0 selects male, any other value selects female). Checked changes set gender to
 * 0 or 1. Sure dismisses the dialog and reports that value to the OnSureListener; cancel dismisses
 * and forwards to an optional listener.
 */
package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import cn.norbelix.R;
import cn.norbelix.ui.widgets.CustomRadioButton;

import com.wangpai.framework.base.BaseDialog;

public class SexChoiceDiaglog extends BaseDialog {
	private OnSureListener onSureListener;
	private View.OnClickListener onCancelListener;
	private Button btnCancel;
	private CustomRadioButton male;
	private CustomRadioButton female;
	private Button btnSure;
	private RadioGroup rgGender;
	private int gender = 0;

	public SexChoiceDiaglog(Activity context, int theme, int sex) {
		super(context, theme);
		this.gender = sex;
		setCanceledOnTouchOutside(true);

		setContentView(R.layout.dialog_choice_sex);
		initView();
	}

	public SexChoiceDiaglog(Activity context, int sex) {
		this(context, R.style.MCTheme_Widget_Dialog, sex);
	}

	private void initView() {
		male = (CustomRadioButton) findViewById(R.id.rb_man);
		female = (CustomRadioButton) findViewById(R.id.rb_women);
		// The change listener is attached only further down, so this preselection does not pass
		// through it. gender keeps the passed value: passing 2 selects female but reports 2 unless
		// the user changes the choice.
		if (this.gender == 0)
			male.performClick();
		else
			female.performClick();
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSure = (Button) findViewById(R.id.btn_sure);
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener set, the click is ignored and the dialog stays open.
				if (onSureListener != null) {
					dismiss();
					onSureListener.OnSureClick(gender);

				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onCancelListener != null)
					onCancelListener.onClick(v);
			}
		});
		rgGender = (RadioGroup) findViewById(R.id.rg_gender);
		rgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_man:
					gender = 0;
					break;
				case R.id.rb_women:
					gender = 1;
					break;
				}
			}
		});
	}

	public void setOnSureListener(OnSureListener onSureListener) {
		this.onSureListener = onSureListener;
	}

	public void setOnCancelListener(View.OnClickListener onCancelListener) {
		this.onCancelListener = onCancelListener;
		// Replaces the cancel handler from initView, so later cancel clicks skip that handler's
		// dismiss.
		btnCancel.setOnClickListener(onCancelListener);
	}

	public interface OnSureListener {
		void OnSureClick(int gender);
	}
}
