package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.widget.TextView;

import cn.norbelix.R;

/**
 * 取消关注确认框：与移除粉丝同一布局（dialog_attention_cancel）和同样的按钮，只是提示语不同。
 * OnSureListener is the one inherited from RemoveFanDiaglog.
 */
public class AttentionCancelDiaglog extends RemoveFanDiaglog {

	public AttentionCancelDiaglog(Activity context, String name) {
		super(context, name);
		TextView tv = (TextView) findViewById(R.id.name);
		tv.setText("确定要取消关注" + name + "吗？");
	}
}
