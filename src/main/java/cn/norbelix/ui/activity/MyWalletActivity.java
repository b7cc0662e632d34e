/*
 * Shows the user's gold balance and turns a chosen or typed amount into a gold count for
 * RechargeActivity. The stored balance is shown at once. A fresh one is fetched on the background
 * thread whenever the static refresh flag is set at onResume, then saved to the current user and
 * redrawn through a UI message.
 */
package cn.norbelix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.MyWalletTask;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;

import com.wangpai.framework.base.AppException;

/**
 * 充值：显示金币余额，选择充值金额后进入RechargeActivity支付（100金币=1元）。
 * The balance is fetched again whenever refresh is set, which RechargeActivity does after a
 * payment.
 */
public class MyWalletActivity extends BaseCommonTitleFragmentActivity implements View.OnClickListener {

	/** 需要重新获取余额 */
	public static boolean refresh = false;

	/**
	 * REQUEST_RECHARGE and MSG_BACK_GET_MONEY share the value 1 but belong to different channels:
	 * activity results and background messages.
	 */
	private static final int REQUEST_RECHARGE = 1;
	private static final int MSG_BACK_GET_MONEY = 1;
	private static final int MSG_UI_SHOW_MONEY = 2;

	private TextView tvMoney;
	private EditText etCusMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_wallet);
		setCommonTitle("充值");
		setCommonRightViewVisibility(View.INVISIBLE);
		tvMoney = (TextView) findViewById(R.id.money);
		etCusMoney = (EditText) findViewById(R.id.cus_money);
		// Each preset amount carries its gold count in its tag.
		ViewGroup amounts = (ViewGroup) findViewById(R.id.ll);
		for (int i = 0; i < amounts.getChildCount(); i++) {
			amounts.getChildAt(i).setOnClickListener(this);
		}
		findViewById(R.id.recharge).setOnClickListener(this);
		AppUtil.clickHideSoftInput(this, findViewById(R.id.layout));
		showMoney();
		// Set after the first showMoney so that the onResume which follows fetches the balance
		// once.
		refresh = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (refresh) {
			// Cleared before the fetch is queued, so later resumes do not fetch again until a
			// payment result or a new screen sets it.
			refresh = false;
			sendEmptyBackgroundMessage(MSG_BACK_GET_MONEY);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.recharge) {
			// 自定义金额，单位元
			String text = etCusMoney.getText().toString().trim();
			// Accepts 1 to 5 digits with a non-zero value. "0" and "000" are refused, "007" passes
			// as 7, and the largest, 99999, still fits an int after multiplying by 100.
			if (TextUtils.isEmpty(text) || !text.matches("\\d{1,5}") || Integer.parseInt(text) == 0) {
				ToastUtil.showMsg("请输入充值金额");
				return;
			}
			// Yuan become gold at 100 each, so 25 gives 2500.
			recharge(Integer.parseInt(text) * 100);
		} else if (v.getTag() != null) {
			// Preset tags hold the gold count itself, not yuan, and must parse as an int.
			recharge(Integer.parseInt(v.getTag().toString()));
		}
	}

	private void recharge(int gold) {
		Intent intent = new Intent(this, RechargeActivity.class);
		intent.putExtra("num", gold);
		startActivityForResult(intent, REQUEST_RECHARGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onActivityResult runs before onResume, so the flag set here makes the coming onResume
		// fetch the new balance.
		if (requestCode == REQUEST_RECHARGE && resultCode == RESULT_OK) {
			refresh = true;
		}
	}

	private void showMoney() {
		User user = UserManager.getInstance().getCurrentUser();
		if (user != null) {
			tvMoney.setText(user.getMoney() + "金币");
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case MSG_BACK_GET_MONEY:
			User user = UserManager.getInstance().getCurrentUser();
			if (user == null) {
				return;
			}
			try {
				MyWalletTask.MyWalletResponse response = new MyWalletTask().request(user.getOwnOpenid(),
						user.getSecretCode());
				// When the reply is not ok or not useful, nothing is redrawn and the old balance
				// stays on screen.
				if (response != null && response.isOk() && response.isUseful()) {
					user.setMoney(response.getMoney());
					UserManager.getInstance().setCurrentUser(user);
					sendEmptyUiMessage(MSG_UI_SHOW_MONEY);
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case MSG_UI_SHOW_MONEY:
			showMoney();
			break;
		}
	}
}
