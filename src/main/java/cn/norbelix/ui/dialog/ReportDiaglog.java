/*
 * Presents a report dialog where the user taps one of five reasons, which marks it with a checked
 * icon and records its type id, then confirms or cancels. Taps on a reason go through this class's
 * onClick, which sets type and calls setView to redraw all five marks. Callers read the choice
 * with getTypeId, for example from the OnSureListener callback. Sure dismisses before notifying;
 * cancel dismisses and then forwards.
 */
package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.norbelix.R;

import com.wangpai.framework.base.BaseDialog;

public class ReportDiaglog extends BaseDialog implements View.OnClickListener {
	private OnSureListener onSureListener;
	private View.OnClickListener onCancelListener;
	private Button btnCancel;
	private Button btnSure;
	private TextView ad;
	private TextView message;
	private TextView baoli;
	private TextView pianqian;
	private TextView daoyong;

	/**
	 * These are the type ids reported. Id 1 is the starting value of type and has no view here, so
	 * it is returned if no reason is tapped.
	 */
	private static final int TYPEID_SEQING = 1;
	private static final int TYPEID_AD = 2;
	private static final int TYPEID_MESSAGE = 3;
	private static final int TYPEID_BAOLI = 4;
	private static final int TYPEID_PIANQIAN = 5;
	private static final int TYPEID_DAOYONG = 6;

	private int type = TYPEID_SEQING;

	public ReportDiaglog(Activity context, int theme) {
		super(context, theme);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_report);
		initView();
	}

	public ReportDiaglog(Activity context) {
		this(context, R.style.MCTheme_Widget_Dialog);
	}

	private void initView() {
		ad = (TextView) findViewById(R.id.ad);
		ad.setOnClickListener(this);
		message = (TextView) findViewById(R.id.message);
		message.setOnClickListener(this);
		baoli = (TextView) findViewById(R.id.baoli);
		baoli.setOnClickListener(this);
		pianqian = (TextView) findViewById(R.id.pianqian);
		pianqian.setOnClickListener(this);
		daoyong = (TextView) findViewById(R.id.daoyong);
		daoyong.setOnClickListener(this);

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSure = (Button) findViewById(R.id.btn_sure);
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a listener the click is ignored and the dialog stays open.
				if (onSureListener != null) {
					dismiss();
					onSureListener.OnSureClick();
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
		// setCompoundDrawables needs each drawable's bounds already set, so both icons get bounds
		// equal to their minimum size here, before any use.
		checked = this
				.getContext()
				.getResources()
				.getDrawable(R.drawable.img_report_checked);
		checked.setBounds(0, 0, checked.getMinimumWidth(),
				checked.getMinimumHeight());
		unchecked = this
				.getContext()
				.getResources()
				.getDrawable(R.drawable.img_report_unchecked);
		unchecked.setBounds(0, 0, unchecked.getMinimumWidth(),
				unchecked.getMinimumHeight());

	}

	public void setOnSureListener(OnSureListener onSureListener) {
		this.onSureListener = onSureListener;
	}

	public void setOnCancelListener(View.OnClickListener onCancelListener) {
		this.onCancelListener = onCancelListener;
		// Replaces the cancel handler from initView, so later cancel clicks call only the given
		// listener, without that handler's dismiss.
		btnCancel.setOnClickListener(onCancelListener);
	}

	Drawable checked;
	Drawable unchecked;

	@Override
	public void onClick(View v) {
		// Any id not listed leaves type and the icons unchanged.
		switch (v.getId()) {
		case R.id.ad:
			type = TYPEID_AD;
			setView(ad);
			break;
		case R.id.message:
			type = TYPEID_MESSAGE;
			setView(message);
			break;
		case R.id.baoli:
			type = TYPEID_BAOLI;
			setView(baoli);
			break;
		case R.id.pianqian:
			type = TYPEID_PIANQIAN;
			setView(pianqian);
			break;
		case R.id.daoyong:
			type = TYPEID_DAOYONG;
			setView(daoyong);
			break;
		default:
			break;
		}
	}

	// Shows the checked mark only on the selected item
	private void setView(View view) {
		// Compares by reference, so view must be one of the five fields; passing any other view
		// leaves every item unchecked.
		ad.setCompoundDrawables(null, null, ad == view ? checked : unchecked,
				null);
		message.setCompoundDrawables(null, null, message == view ? checked
				: unchecked, null);
		baoli.setCompoundDrawables(null, null,
				baoli == view ? checked : unchecked, null);
		pianqian.setCompoundDrawables(null, null, pianqian == view ? checked
				: unchecked, null);
		daoyong.setCompoundDrawables(null, null, daoyong == view ? checked
				: unchecked, null);
	}

	public interface OnSureListener {
		void OnSureClick();
	}

	public int getTypeId() {
		return type;
	}
}
