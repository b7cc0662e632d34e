package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;

import cn.norbelix.R;

import com.wangpai.framework.base.BaseDialog;

/**
 * 确认框：确定/取消两个按钮，layout 由子类给出
 */
public class SureDiaglog extends BaseDialog {
	private OnSureListener onSureListener;
	private Button btnCancel;
	private Button btnSure;

	protected SureDiaglog(Activity context, int layout) {
		super(context, R.style.MCTheme_Widget_Dialog);
		setCanceledOnTouchOutside(true);
		setContentView(layout);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_input);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 80% of the screen width.
		lp.width = dm.widthPixels * 8 / 10;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		initView();
	}

	private void initView() {
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSure = (Button) findViewById(R.id.btn_sure);
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the callback, which may finish the activity.
				dismiss();
				if (onSureListener != null) {
					onSureListener.OnSureClick();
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

	public void setOnSureListener(OnSureListener onSureListener) {
		this.onSureListener = onSureListener;
	}

	public interface OnSureListener {
		void OnSureClick();
	}
}
