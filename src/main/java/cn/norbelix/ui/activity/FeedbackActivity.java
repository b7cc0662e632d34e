/*
 * Sends the typed text as feedback and closes the screen once the server accepts it. A tap on the
 * title bar's right text queues SEND_MSG for the background handler, which calls FeedBackTask with
 * the current user's credentials and answers the UI handler with SUC for status code 0 or FAIL for
 * any other code.
 */
package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.FeedBackTask;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;

import com.wangpai.framework.base.AppException;

public class FeedbackActivity extends BaseCommonTitleFragmentActivity implements View.OnClickListener {
	private EditText input;
	private User user;
	private TextView commit;
	
	private static final int SEND_MSG = 1010;
	private static final int SUC = 1;
	private static final int FAIL = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initTilte();
	}
	
	private void initTilte() {
		TextView tv = (TextView) findViewById(R.id.tv_common_title_bar_title);
		tv.setText("意见反馈");
		input = (EditText) findViewById(R.id.msg);
		commit = (TextView) findViewById(R.id.tv_common_title_bar_right);
		commit.setText("发送");
		commit.setOnClickListener(this);
		// Read once here; if it is null, handleBackgroundMessage ignores SEND_MSG and no toast
		// appears.
		user = UserManager.getInstance().getCurrentUser();
		AppUtil.forbidEditEnter(input);
	}

	@Override
	public void onClick(View v) {
		// Empty input sends nothing and shows nothing.
		if (v == commit && !TextUtils.isEmpty(input.getText().toString())) {
			sendEmptyBackgroundMessage(SEND_MSG);
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case SUC:
			ToastUtil.showMsg("发送成功,感谢你的反馈");
			finish();
			break;
		case FAIL:
			ToastUtil.showMsg("发送失败");
			break;
		}
	}


	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		int what = msg.what;
		try {
			if (what == SEND_MSG && user != null) {
				FeedBackTask task = new FeedBackTask();
				HttpResponse response = task.request(user.getOwnOpenid(), user.getSecretCode(), input
						.getText().toString());
				// The text is read at send time, not at tap time.
				sendEmptyUiMessage(response.getStatusCode() == 0 ? SUC : FAIL);
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
	}
	
}
