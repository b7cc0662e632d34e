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
 * 加入黑名单确认框
 */
public class AddToBlackDiaglog extends BaseDialog {
	private OnSureListener onSureListener;
	private Button btnCancel;
	private Button btnSure;

	public AddToBlackDiaglog(Activity context) {
		super(context, R.style.MCTheme_Widget_Dialog);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_black);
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
				// The dialog closes before the callback.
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
