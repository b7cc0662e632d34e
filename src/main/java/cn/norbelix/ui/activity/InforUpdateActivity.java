/*
 * Edits either the current user's nickname or signature, chosen by the "flag" intent extra,
 * starting from the "value" extra. The title-bar right button posts a background message, and
 * handleBackgroundMessage checks the text and sends it under key "u_name" or "u_description". On
 * success it updates the cached User in UserManager and posts SUC, which returns RESULT_OK and
 * finishes; otherwise it posts FAIL.
 */
package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.UpdateUserInfoTask;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.RegexUtil;

import com.wangpai.framework.base.AppException;

/**
 * 更新文本信息的界面
 */
public class InforUpdateActivity extends BaseCommonTitleFragmentActivity implements View.OnClickListener {
	/**
	 * UI message codes handled by handleUiMessage.
	 */
	private static final int SUC = 1;
	private static final int FAIL = 2;
	private static final int SHOW_TIP = 3;
	private EditText input;
	private String flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_text);
		initTilte();
	}
	/**
	 * 初始化标题内容
	 */
	private void initTilte() {
		findViewById(R.id.tv_common_title_bar_right).setOnClickListener(this);
		flag = this.getIntent().getStringExtra("flag");
		input = ((EditText) findViewById(R.id.input));
		input.setText(this.getIntent().getStringExtra("value"));
		TextView tvTitle = (TextView) findViewById(R.id.tv_common_title_bar_title);
		// A nickname is limited to 12 characters on one line. Any other flag gets the signature
		// layout, with 24 characters on three lines.
		if (TextUtils.equals("nickname", flag)) {
			tvTitle.setText("修改昵称");
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
			input.setMaxLines(1);
		} else {
			tvTitle.setText("修改签名");
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24) });
			input.setMaxLines(3);
			input.setLines(3);
		}
	}

	/**
	 * 在主线程显示结果的处理
	 */
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case SUC:
			ToastUtil.showMsg("修改成功");
			setResult(RESULT_OK);
			finish();
			break;
		case FAIL:
			ToastUtil.showMsg("修改失败。网络异常，请检查你的网络");
			break;
		case SHOW_TIP:
			ToastUtil.showMsg("起个响亮的昵称吧");
			break;
		}

	}

	/**
	 * 网络交互操作，不执行在主线程
	 */
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		UserManager userManager = UserManager.getInstance();
		User user = userManager.getCurrentUser();
		// The text is read when the background message runs, that is, after the submit tap.
		String value = input.getText().toString();
		String key = null;
		if (TextUtils.equals(flag, "nickname")) {// 当前更新的是昵称
			key = "u_name";// 更改请求的key
			// An empty nickname shows a toast and returns without sending a UI message.
			if (TextUtils.isEmpty(value)) {
				ToastUtil.showMsg("请填写昵称");
				return;
			}
			// Checks one character at a time: each must be an underscore, Chinese, a digit or a
			// letter. For example, "ab_1" passes, while "a b" fails at the space.
			for (int i = 0; i < value.length(); i++) {
				String temp = value.substring(i, i + 1);
				if (!(temp.equals("_") || RegexUtil.checkChinese(temp) || RegexUtil.checkDigit(temp) || RegexUtil.checkLetter(temp))) {
					ToastUtil.showMsg("昵称输入格式不正确");
					return;
				}
			}
		} else if (TextUtils.equals(flag, "sign")) {// 当前更新的为签名
			key = "u_description";// 更改请求的key
			if (!AppUtil.checkSign(value)) {
				ToastUtil.showMsg("只能用文字、字母或常用的符号作为个性签名");
				return;
			}
		}
		try {
			if (TextUtils.isEmpty(value) && TextUtils.equals("nickname", flag)) {
				this.sendEmptyUiMessage(SHOW_TIP);
				return;
			}
			if (user == null) {
				return;
			}
			UpdateUserInfoTask updateUserinfo = new UpdateUserInfoTask();
			HttpResponse responde = updateUserinfo.request(user.getOwnOpenid(), user.getSecretCode(), key, value);
			// Status code 0 means the server accepted the change. The cached user is updated so
			// that other screens reading UserManager see the new value.
			if (responde.getStatusCode() == 0) {
				if (TextUtils.equals(flag, "nickname")) {
					user.setUserName(value);
				}
				if (TextUtils.equals(flag, "sign")) {
					user.setDescription(value);
				}
				userManager.setCurrentUser(user);// 更新现有数据的缓存
				this.sendEmptyUiMessage(SUC);
				return;
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		// Reached on a nonzero status code or an AppException.
		this.sendEmptyUiMessage(FAIL);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_common_title_bar_right:// 点击提交到服务器
			// The message code 0 is not checked by handleBackgroundMessage, which runs the update
			// for any message.
			this.sendEmptyBackgroundMessage(0);
			break;
		}
	}
}
