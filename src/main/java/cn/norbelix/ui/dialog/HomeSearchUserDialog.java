package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;

import cn.norbelix.R;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.ui.widgets.CustomRadioButton;

import com.wangpai.framework.base.BaseDialog;

/**
 * 首页筛选：性别（男 0 / 女 1 / 全部 2）和范围（同城 0 / 全部城市 1）。
 * It opens on the home list's own default: the opposite gender of the current user, all cities.
 */
public class HomeSearchUserDialog extends BaseDialog {
	private OnSureListener onSureListener;
	private View.OnClickListener onCancelListener;
	private Button btnCancel;
	private Button btnSure;
	private RadioGroup rgGender;
	private RadioGroup rgCity;
	private int gender = 2;
	private int distance = 1;

	public HomeSearchUserDialog(Activity context) {
		super(context, R.style.MCTheme_Widget_Dialog);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_home_search_user);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_input);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		initView();
	}

	private void initView() {
		User user = UserManager.getInstance().getCurrentUser();
		if (user != null && user.getGender() == 1) {
			gender = 0;
		} else if (user != null && user.getGender() == 0) {
			gender = 1;
		}
		// Preselected before the change listeners are attached.
		int genderId = gender == 0 ? R.id.rb_man : gender == 1 ? R.id.rb_women : R.id.rb_all;
		((CustomRadioButton) findViewById(genderId)).performClick();
		((CustomRadioButton) findViewById(R.id.rb_all_city)).performClick();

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
				case R.id.rb_all:
					gender = 2;
					break;
				}
			}
		});
		rgCity = (RadioGroup) findViewById(R.id.rg_city);
		rgCity.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_same_city:
					distance = 0;
					break;
				case R.id.rb_all_city:
					distance = 1;
					break;
				}
			}
		});

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnSure = (Button) findViewById(R.id.btn_sure);
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onSureListener != null) {
					onSureListener.OnSureClick(gender, distance);
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always closes; the listener is only told.
				dismiss();
				if (onCancelListener != null) {
					onCancelListener.onClick(v);
				}
			}
		});
	}

	public void setOnSureListener(OnSureListener onSureListener) {
		this.onSureListener = onSureListener;
	}

	public void setOnCancelListener(View.OnClickListener onCancelListener) {
		this.onCancelListener = onCancelListener;
	}

	public interface OnSureListener {
		/**
		 * @param gender   0 男，1 女，2 全部
		 * @param distance 1 全部城市，0 同城
		 */
		void OnSureClick(int gender, int distance);
	}
}
