/*
 * Lets the user exchange points for cash sent to an entered account, at 100 points per unit of
 * money. The balance is fetched in the background with GET_USER_POINT and shown as the amount
 * field's hint. Pressing the exchange button validates the amount and asks for confirmation in
 * ExchangeDiaglog. Confirming posts EXCHANGE_CASH to the background handler, whose server status
 * becomes one of three UI messages; on success the field is cleared and the balance fetched again.
 * The title-bar button opens ExchageCashListActivity.
 */
package cn.norbelix.ui.activity;

import android.content.Intent;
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
import cn.norbelix.protocol.ExchangeCashTask;
import cn.norbelix.protocol.GetUserPointTask;
import cn.norbelix.ui.dialog.ExchangeDiaglog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;

import com.wangpai.framework.base.AppException;

public class CreditsExchangeActivity extends BaseCommonTitleFragmentActivity implements View.OnClickListener {

	private EditText money;
	private EditText account;
	/**
	 * EXCHANGE_CASH and GET_USER_POINT run on the background handler; the other codes are results
	 * posted back to the UI handler.
	 */
	private static final int EXCHANGE_CASH = 10; // 兑换
	private static final int EXCHANGE_CASH_SUC = 11;
	private static final int EXCHANGE_CASH_FAIL = 12;
	private static final int EXCHANGE_CASH_FAIL_WEEK = 13; // 7天之内只能兑换一次
	private static final int GET_USER_POINT = 24; // 获取用户积分
	private static final int GET_USER_POINT_SUC = 25; // 获取用户积分 成功
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits_exchange);
		user = UserManager.getInstance().getCurrentUser();
		// user is assigned just before this, so the background fetch has the openid and secret
		// code it needs.
		sendEmptyBackgroundMessage(GET_USER_POINT);
		initTilte();
		AppUtil.clickHideSoftInput(CreditsExchangeActivity.this, findViewById(R.id.layout));
	}

	private void initTilte() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_common_title_bar_title);
		tvTitle.setText("积分兑换");
		tvTitle = (TextView) findViewById(R.id.tv_common_title_bar_right);
		tvTitle.setText("清单");
		tvTitle.setOnClickListener(CreditsExchangeActivity.this);

		money = (EditText) findViewById(R.id.money);
		account = (EditText) findViewById(R.id.account);

	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.exchange:
			// Empty amount or account input is ignored with no message, and so is an amount of 0
			// on the next check.
			if (TextUtils.isEmpty(money.getText().toString()) || TextUtils.isEmpty(account.getText().toString()))
				return;
			if (Integer.parseInt(money.getText().toString()) == 0)
				return;

			// The balance is converted at 100 points per unit; for example, 4500 points gives
			// 45.0, so an amount of 46 is rejected while 45 passes.
			if (Integer.parseInt(money.getText().toString()) > (user.getPoint() / 100f)) {
				ToastUtil.showMsg("积分不足");
				return;
			}

			// The checks run in order, so an amount that is affordable but under 30 is rejected
			// here; with 4500 points, only 30 to 45 get through to the dialog.
			if (Integer.parseInt(money.getText().toString()) < 30) {
				ToastUtil.showMsg("提现最小额度为30元");
				return;
			}
			
			ExchangeDiaglog dialog = new ExchangeDiaglog(CreditsExchangeActivity.this, Integer.parseInt(money.getText()
					.toString()), account.getText().toString());
			// Confirming only queues the background request; the dialog itself sends nothing.
			dialog.setOnSureListener(new ExchangeDiaglog.OnSureListener() {
                @Override
                public void OnSureClick() {
                    sendEmptyBackgroundMessage(EXCHANGE_CASH);
                }
			});
			dialog.show();

			break;
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case EXCHANGE_CASH_SUC:
			ToastUtil.showMsg("你的申请已提交成功，请耐心等候，我们将在2个工作日内，减掉相应的积分，把钱转到你的账户里");   //兑换成功
			money.setText("");
			// Fetches the balance again so the hint and the next affordability check use the new
			// value.
			sendEmptyBackgroundMessage(GET_USER_POINT);
			break;
		case EXCHANGE_CASH_FAIL:
			ToastUtil.showMsg("兑换失败");
			break;
		case EXCHANGE_CASH_FAIL_WEEK:
			ToastUtil.showMsg("7天之内只能兑换一次");
			break;
		case GET_USER_POINT_SUC: // 获取用户积分 成功
			// For 4500 points, the hint shows 4500 and the float result 45.0.
			money.setHint(user.getPoint() + "个积分，可以兑换" + (user.getPoint() / 100f) + "元");
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case EXCHANGE_CASH:
			try {
				// The amount is read again from the field when the message runs, not captured when
				// the dialog was confirmed.
				int cash = Integer.parseInt(money.getText().toString());
				// This return skips the fallback below, so no UI message is sent for a missing
				// user.
				if (user == null)
					return;
				HttpResponse response = new ExchangeCashTask().request(user.getOwnOpenid(), user.getSecretCode(), cash,
						account.getText().toString());
				// Status 0 means success and -1 means the once-per-seven-days limit. A null
				// response, a not-ok response, any other code, or an AppException falls through to
				// EXCHANGE_CASH_FAIL.
				if (response != null && response.isOk()) {
					if (response.getStatusCode() == 0){ // 成功
						sendEmptyUiMessage(EXCHANGE_CASH_SUC);
						return ;
					}
					else if (response.getStatusCode() == -1){ // 7天之内只能兑换一次
						sendEmptyUiMessage(EXCHANGE_CASH_FAIL_WEEK);
						return ;
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			sendEmptyUiMessage(EXCHANGE_CASH_FAIL);
			break;
		case GET_USER_POINT: // 获取用户积分
			try {
				if (user == null)
					return;
				GetUserPointTask.PointResponse response = new GetUserPointTask().request(user.getOwnOpenid(), user.getSecretCode());
				// The point balance and hint are updated only for an ok, useful response;
				// otherwise the old hint stays.
				if (response.isOk() && response.isUseful()) {
					// This writes to the shared current-user object, which the affordability check
					// in click also reads.
					user.setPoint(response.getPoint());
					sendEmptyUiMessage(GET_USER_POINT_SUC);
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_common_title_bar_right: {
			Intent intent = new Intent(CreditsExchangeActivity.this, ExchageCashListActivity.class);
			startActivity(intent);
			break;
		}
		}
	}

}
