/*
 * Shows the current user's coin balance and points, first from the cached User and then refreshed
 * from the server. Background handlers call the two request tasks, write the new values into the
 * shared User and post UI messages, and the UI handler reads those values back from the same
 * object. Clicking the points row opens the exchange screen, and the recharge row opens the wallet
 * screen.
 */
package cn.norbelix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.GetGoldTask;
import cn.norbelix.protocol.GetUserPointTask;

import com.wangpai.framework.base.AppException;

/**
 * 我的钱包和我的积分界面
 */
public class WalletAndPointActivity extends
        BaseCommonTitleFragmentActivity implements View.OnClickListener {
	
	/**获取当前剩余珍币数量*/
	private static final int GET_MONEY =29;
	/**获取珍币成功*/
	private static final int GET_MONEY_SUC =30;
	
	/**获取当前剩余积分*/
	private static final int GET_USER_POINT =24;
	
	/**获取积分成功*/
	private static final int GET_USER_POINT_SUC =25;
 
	private TextView tvWallet;
	private TextView tvPoint;
	
	private ViewGroup wallet;
	private ViewGroup point;
	private ViewGroup recharge;
	/**
	 * Shared by both handlers: background code writes money and points, the UI code reads them.
	 */
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet_point);
		initTilte();
		user = UserManager.getInstance().getCurrentUser();
		tvWallet = (TextView) findViewById(R.id.tv_wallet);
		tvPoint=(TextView) findViewById(R.id.tv_point);
		wallet = (ViewGroup) findViewById(R.id.wallet);
		recharge=(ViewGroup) findViewById(R.id.recharge);
		point= (ViewGroup) findViewById(R.id.point);
		wallet.setOnClickListener(this);
		recharge.setOnClickListener(this);
		point.setOnClickListener(this);
		
		// Shows the cached balance and points immediately, before the network refresh below; with
		// no current user there is nothing cached to show.
		if(user!=null){
			sendEmptyUiMessage(GET_MONEY_SUC);
			sendEmptyUiMessage(GET_USER_POINT_SUC);
		}
		
		//获取最新珍币和积分
		sendEmptyBackgroundMessage(GET_MONEY);
		// Both refreshes run on the background handler, and each updates only its own field.
		sendEmptyBackgroundMessage(GET_USER_POINT);
		
		
	}

	private void initTilte() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_common_title_bar_title);
		tvTitle.setText("我的钱包");
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reads user without a null check; these messages are only posted when user is non-null.
	 */
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		
		switch(msg.what){
		
		case GET_MONEY_SUC:
			tvWallet.setText(user.getMoney()+"");
			break;
			
		case GET_USER_POINT_SUC:
			tvPoint.setText("("+user.getPoint()+")");
			break;
			
		default:
			
			break;
		}
		
	}
	
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		
		switch(msg.what){
		
		case GET_MONEY:
			try {
				if(user!=null){
					GetGoldTask.MoneyResponse response=new GetGoldTask().request(user.getOwnOpenid(), user.getSecretCode());
					// A response that is not ok or not useful, or an AppException, leaves the
					// cached value on screen.
					if(response.isOk()&&response.isUseful()){
						user.setMoney(response.getMoney());
						sendEmptyUiMessage(GET_MONEY_SUC);
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
			
		case GET_USER_POINT:
			try {
				if(user!=null){
					GetUserPointTask.PointResponse response=new GetUserPointTask().request(user.getOwnOpenid(), user.getSecretCode());
					// Same rule as the balance: the points text changes only after a successful
					// response.
					if(response.isOk()&&response.isUseful()){
						user.setPoint(response.getPoint());
						sendEmptyUiMessage(GET_USER_POINT_SUC);
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			
			break;
			
		default:
			
			break;
		}
		
	}
	
	/**
	 * Rows are told apart by comparing the view against the stored fields.
	 */
	@Override
	public void onClick(View v) {
		if(v==wallet){
		}else if(v==point){
			startActivity(new Intent(this, CreditsExchangeActivity.class));
		}else if(v==recharge){
			startActivity(new Intent(this, MyWalletActivity.class));
		}
	}
	
}
