package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TextView;

import cn.norbelix.R;

import com.wangpai.framework.base.BaseDialog;

/**
 * 选择头像来源：拍照或从相册选择，贴在屏幕底部。
 * The two listeners do the work and dismiss the dialog themselves; cancel only dismisses.
 */
public class ChoiceHeaderPhotoDialog extends BaseDialog {
	private TextView tvTakePhoto;
	private TextView tvAlbum;

	public ChoiceHeaderPhotoDialog(Activity context) {
		super(context, R.style.MCTheme_Widget_Dialog);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_choice_header_photo);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(lp);
		tvTakePhoto = (TextView) findViewById(R.id.tv_take_photo);
		tvAlbum = (TextView) findViewById(R.id.tv_album);
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setOnTakePhotoListener(View.OnClickListener listener) {
		tvTakePhoto.setOnClickListener(listener);
	}

	public void setOnAlbumListener(View.OnClickListener listener) {
		tvAlbum.setOnClickListener(listener);
	}
}
