/*
 * Shows a recharge amount and pays it through Alipay. onCreate reads the "num" extra and shows it
 * as gold, and as money equal to num/100 rounded to two decimals. A tap on the alipay view posts
 * GET_ALIPAY_ORDER to the background handler. That handler asks the server for an order and, on
 * status 0, posts MSG_BACK_PAY with the order string. MSG_BACK_PAY runs AlipayUtil.pay and turns
 * its result into a UI message that either reports failure or finishes with RESULT_OK.
 */
package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.alipay.AlipayUtil;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.GetAlipayOrderInfoTask;
import cn.norbelix.ui.widgets.ToastUtil;

import com.wangpai.framework.base.AppException;

import java.text.DecimalFormat;

public class RechargeActivity extends BaseCommonTitleFragmentActivity {
	private final int MSG_BACK_GET_ORDER_ID = 1;
	private final int MSG_GET_ORDER_ID_SUCCESS = 2;
	private final int MSG_GET_ORDER_ID_FAILED = 3;
	private final int MSG_START_GET_ORDER_ID = 4;
	private final int MSG_BACK_PAY = 5;
	private final int GET_ALIPAY_ORDER = 6;
	
	
	private int num;
	/**
	 * Set when the activity object is built, before onCreate; the order request later reads its
	 * openid and secret code.
	 */
	private User user = UserManager.getInstance().getCurrentUser();
	private TextView money;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		initTilte();
		// A missing extra gives 0, so both labels read zero, e.g. "0金币" and "￥0.0".
		num = getIntent().getIntExtra("num", 0);

		TextView gold = (TextView) findViewById(R.id.gold);
		money = (TextView) findViewById(R.id.money);
		gold.setText(num+"金币");
		// Worked case: num=150 gives 1.5, and the label reads "￥1.5" because a double drops the
		// trailing zero. This label text is also the amount sent with the order.
		money.setText("￥"+parseDouble(num/100.0));
		
	}

	private void initTilte() {
		TextView title = (TextView) findViewById(R.id.tv_common_title_bar_title);
		title.setText("支付");
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
	}

	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.alipay:
			sendEmptyBackgroundMessage(GET_ALIPAY_ORDER);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case MSG_BACK_GET_ORDER_ID:
			sendEmptyUiMessage(MSG_START_GET_ORDER_ID);
			break;
		case GET_ALIPAY_ORDER:
			try {
				GetAlipayOrderInfoTask task = new GetAlipayOrderInfoTask();
				GetAlipayOrderInfoTask.GetAlipayOrderResponse response = task
						.request(user.getOwnOpenid(),user.getSecretCode(), money.getText().toString().split("￥")[1]);
				// A null response or a non-zero status code is dropped silently, so the user gets
				// no toast on this path.
				if (response != null && response.getStatusCode()==0) {
					Message me =new Message();
					me.obj=response.getOrder();
					me.what=MSG_BACK_PAY;
					sendBackgroundMessage(me);
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			
			break;
		case MSG_BACK_PAY:
			// Only results 1 and 2 post a UI message; any other result leaves the screen
			// unchanged.
			int result = AlipayUtil.pay(this,msg.obj.toString());
			if (result == 1) {// 支付成功
				sendEmptyUiMessage(MSG_GET_ORDER_ID_SUCCESS);
			} else if (result == 2) {// 支付失败
				sendEmptyUiMessage(MSG_GET_ORDER_ID_FAILED);
			}
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case MSG_GET_ORDER_ID_SUCCESS:
			ToastUtil.showMsg("支付成功");
			setResult(RESULT_OK);
			//设置刷新
			MyWalletActivity.refresh=true;
			finish();
			break;
		case MSG_GET_ORDER_ID_FAILED:
			ToastUtil.showMsg("支付失败");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 保留两位小数
	 */
	private double parseDouble(double data){
		// Builds the pattern "0.00", one zero per loop pass, so the loop bound of 2 sets the
		// decimal places.
		StringBuffer sb = new StringBuffer("0.");
		for (int i = 0; i < 2; i++) {
			sb.append("0");
		}
		// DecimalFormat rounds to two places, e.g. 1.234 becomes "1.23"; parsing the text back
		// gives the double that onCreate shows.
		DecimalFormat df = new DecimalFormat(sb.toString());
		String d = df.format(data);
		return Double.parseDouble(d);
	}
	

}
