/*
 * Builds a centered confirmation dialog, 80% of the screen width, that asks whether to remove the
 * given name and offers sure and cancel buttons. Sure dismisses the dialog and then notifies the
 * OnSureListener. Cancel dismisses it and then forwards to an optional click listener. Listeners
 * are read at click time, so they can be set at any point after construction.
 */
package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.norbelix.R;

import com.wangpai.framework.base.BaseDialog;

public class RemoveFanDiaglog extends BaseDialog {
	private OnSureListener onSureListener;
	private View.OnClickListener onCancelListener;
	private Button btnCancel;
	private Button btnSure;

	public RemoveFanDiaglog(Activity context, int theme, String name) {
		super(context, theme);
		setCanceledOnTouchOutside(true);

		setContentView(R.layout.dialog_attention_cancel);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_input);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int parentWidth = dm.widthPixels;
		lp.width = parentWidth * 8 / 10;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		TextView tv = (TextView) findViewById(R.id.name);
		// The name is placed inside a fixed prompt that reads "Are you sure you want to remove
		// ...?"; a null name prints as "null".
		tv.setText("确定要移除" + name + "吗？");
		initView();
	}

	public RemoveFanDiaglog(Activity context, String name) {
		this(context, R.style.MCTheme_Widget_Dialog, name);
	}

	private void initView() {
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSure = (Button) findViewById(R.id.btn_sure);
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener set, the click does nothing and the dialog stays open.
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

	}

	public void setOnSureListener(OnSureListener onSureListener) {
		this.onSureListener = onSureListener;
	}

	public void setOnCancelListener(View.OnClickListener onCancelListener) {
		this.onCancelListener = onCancelListener;
		// Replaces the cancel handler installed in initView, so a later cancel click calls only
		// the given listener and no longer dismisses through that handler.
		btnCancel.setOnClickListener(onCancelListener);
	}

	public interface OnSureListener {
		void OnSureClick();
	}
}
