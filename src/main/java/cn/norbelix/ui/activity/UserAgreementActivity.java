package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.view.View;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;

/**
 * 用户协议：显示R.string.user_agreement
 */
public class UserAgreementActivity extends BaseCommonTitleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		setCommonTitle("用户协议");
		setCommonRightViewVisibility(View.INVISIBLE);
	}
}
