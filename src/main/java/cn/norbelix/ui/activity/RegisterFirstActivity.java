/*
 * Handles step one of sign-up: it collects a phone number, an SMS code and a password, then checks
 * the code with the server. A tap on "get code" posts a background message that calls SMSSDK for
 * China code 86. The same message immediately starts a 90-second countdown on the button through
 * repeated delayed MSG_UI_COUNT UI messages. SDK failures come back through the EventHandler that
 * initVar registers and onDestroy unregisters. The right title button validates the fields and
 * runs CheckAuthCodeTask in the background. When the check succeeds, the returned ccd and the
 * typed fields open RegisterSecondActivity.
 */
package cn.norbelix.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.protocol.CheckAuthCodeTask;
import cn.norbelix.ui.widgets.CustomProgressDialog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PreferenceUtils;

import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import org.json.JSONObject;

public class RegisterFirstActivity extends BaseCommonTitleFragmentActivity
 implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private final String TAG = getClass().getSimpleName();

	private EventHandler handler;

	/**
	 * handleUiMessage consumes codes 2, 3, 5, 7, 8 and 9. handleBackgroundMessage consumes 4 and
	 * 6.
	 */
	private final int MSG_GET_AUTH_CODE_SUCCESS = 2;

	private final int MSG_GET_AUTH_CODE_FAILED = 3;

	private final int MSG_BACK_GET_AUTH_CODE = 4;

	private final int MSG_START_CHECK_AUTH_CODE = 5;

	private final int MSG_BACK_CHECK_AUTH_CODE = 6;

	private final int MSG_AUTH_CODE_IS_RIGHT = 7;

	private final int MSG_AUTH_CODE_IS_WRONG = 8;

	private final int MSG_UI_COUNT = 9;

	private CustomProgressDialog progressDialog;

	private Activity activity;

	private EditText etPhone;

	private EditText etAuthCode;
	
	private EditText etPassword;

	private TextView tvGetAuthCode;

	private ImageView ivDeletePhone;

	private ImageView ivDeleteAuthCode;
	
	/**
	 * Remaining seconds on the get-code button; it is reset to 90 when the countdown reaches zero.
	 */
	private int countDownSeconds = 90;   //获取验证码倒计时
	
	private CheckBox cbEye;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_first);
		// Reaching this screen clears the first-run preference.
		PreferenceUtils.setFirstRunning(this, false);
		initVar();
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterEventHandler(handler);
	}

	private void initVar() {
		activity = this;
		// Callback from SMSSDK; result -1 counts as success, and event 2 is the only success that
		// gets logged.
		handler = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				if (result == -1) {
					if (event == 2) {
						LogUtil.e(TAG, "请求验证码成功");
					}
				} else {
					// Any non-success result dismisses the dialog and toasts failure. The error
					// message is then parsed as JSON only to log its "detail" field, and a parse
					// error is just printed.
					sendEmptyUiMessage(MSG_GET_AUTH_CODE_FAILED);
					try {
						((Throwable) data).printStackTrace();
						Throwable throwable = (Throwable) data;

						JSONObject object = new JSONObject(throwable
								.getMessage());
						String des = object.optString("detail");
						LogUtil.e(TAG, "错误内容：" + des);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		SMSSDK.registerEventHandler(handler);
	}
	
	private void initView() {
		setCommonRightViewText("下一步");
		setCommonTitle("注册(1/2)");
		setCommonRightViewBackground(getResources().getDrawable(
				R.drawable.selector_common_btn_bg));		
		
		etPhone = (EditText) findViewById(R.id.et_phone);
		etPassword = (EditText) findViewById(R.id.et_password);
		tvGetAuthCode = (TextView) findViewById(R.id.tv_get_auth_code);
		// The button starts in its wide, orange, idle style.
		initGetCodeView(false);
		etAuthCode = (EditText) findViewById(R.id.et_auth_code);
		ivDeletePhone = (ImageView) findViewById(R.id.iv_delete_phone);
		ivDeleteAuthCode = (ImageView) findViewById(R.id.iv_delete_auth_code);
		findViewById(R.id.user_agreement).setOnClickListener(this);
		cbEye = (CheckBox) findViewById(R.id.cb_eye);
		etPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					ivDeletePhone.setVisibility(View.GONE);
				} else {
					ivDeletePhone.setVisibility(View.VISIBLE);
				}
			}
		});
		
		etAuthCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					ivDeleteAuthCode.setVisibility(View.GONE);
				} else {
					ivDeleteAuthCode.setVisibility(View.VISIBLE);
				}
			}
		});
		
		ivDeletePhone.setOnClickListener(this);
		ivDeleteAuthCode.setOnClickListener(this);
		cbEye.setOnCheckedChangeListener(this);
		tvGetAuthCode.setOnClickListener(this);
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在获取验证码…");
		
		// Taps on the root layout hide the soft keyboard.
		AppUtil.clickHideSoftInput(this, findViewById(R.id.layout));
	}
	
	/**
	 * 初始化获取验证码的样式
	 * @param cutdown 是否处于倒计时
	 */
	private void initGetCodeView(boolean cutdown){
		// The countdown style uses a narrower width and the selector background; the idle style
		// restores the large width and the orange colour.
		if(cutdown){
			tvGetAuthCode.setWidth((int)getResources().getDimension(R.dimen.get_code));   //适应倒计时的宽度
			tvGetAuthCode.setBackgroundResource(R.drawable.selector_bg_btn_get_auth_code);
			tvGetAuthCode.setTextColor(getResources().getColor(R.color.get_code));
		}else{
			tvGetAuthCode.setWidth((int)getResources().getDimension(R.dimen.get_code_large));
			tvGetAuthCode.setBackgroundColor(getResources().getColor(R.color.common_orange));
			tvGetAuthCode.setTextColor(getResources().getColor(R.color.get_code_white));
		}
	}

	@Override
	protected void OnCommonRightViewClick() {
		String phone = etPhone.getText().toString().trim();
		String authCode = etAuthCode.getText().toString().trim();
		String password = etPassword.getText().toString().trim();
	    // Checks run in order and only the first failing one is shown. The password must be at
	    // least 6 characters after trimming.
	    if (!AppUtil.isPhoneNumber(phone)) {
			ToastUtil.showMsg("请输入正确的手机号码");
		} else if (TextUtils.isEmpty(authCode)) {
			ToastUtil.showMsg("请输入验证码");
		} else if(password==null||password.length()<6){
			ToastUtil.showMsg("密码格式不正确");
		}else {
			sendEmptyBackgroundMessage(MSG_BACK_CHECK_AUTH_CODE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_delete_phone:
			etPhone.setText("");
			break;
		case R.id.iv_delete_auth_code:
			etAuthCode.setText("");
			break;
		case R.id.tv_get_auth_code:
			String phone = etPhone.getText().toString();
			if(AppUtil.isPhoneNumber(phone)){
				// The button stays disabled during a countdown, so a second request cannot start
				// another countdown chain.
				sendEmptyBackgroundMessage(MSG_BACK_GET_AUTH_CODE);
			}else{
				ToastUtil.showMsg("请输入正确的手机号码");
			}
			
			break;
		case R.id.user_agreement:
			startActivity(new Intent(this, UserAgreementActivity.class));
			break;

		default:
			break;
		}
	}
	
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case MSG_GET_AUTH_CODE_SUCCESS:
			progressDialog.dismiss();
			// Starts the countdown, even though the SDK result is not known yet; a later SDK
			// failure only adds a failure toast.
			sendEmptyUiMessage(MSG_UI_COUNT);
			break;
		case MSG_GET_AUTH_CODE_FAILED:
			progressDialog.dismiss();
			ToastUtil.showMsg("获取短信验证码失败,请稍后重试");
			break;
		case MSG_START_CHECK_AUTH_CODE:
			progressDialog.setMessage("正在检查验证码,请稍候…");
			progressDialog.show();
			break;
		case MSG_AUTH_CODE_IS_RIGHT:
			progressDialog.dismiss();
			// The ccd from the server is passed to step two. Phone, code and password are read
			// again from the fields at this point.
			if(msg.obj!=null&&msg.obj instanceof String){
				String ccd = (String) msg.obj;
				String phone = etPhone.getText().toString().trim();
				String code = etAuthCode.getText().toString().trim();
				String password = etPassword.getText().toString().trim();
				startActivity(RegisterSecondActivity.createIntent(this, phone, code, ccd, password));
			}
			break;
		case MSG_AUTH_CODE_IS_WRONG:
			progressDialog.dismiss();
			// An empty obj, from a null response, a non-OK status or an exception, falls back to
			// this generic hint.
			String hint = "验证失败";
			if(msg.obj!=null&&msg.obj instanceof String){
				hint = (String) msg.obj;
			}
			ToastUtil.showMsg(hint);
			break;
		case MSG_UI_COUNT:
			// Each tick shows the current value and then decrements. From 90 the label shows 90
			// down to 1, one per second. The tick that shows 0 is overwritten at once by the idle
			// text.
			tvGetAuthCode.setText(countDownSeconds+"");
			if (countDownSeconds > 0) {
				tvGetAuthCode.setEnabled(false);
				countDownSeconds--;
				initGetCodeView(true);
				sendEmptyUiMessageDelayed(MSG_UI_COUNT, 1000L);
			} else {
				countDownSeconds = 90;
		        tvGetAuthCode.setEnabled(true);
		        tvGetAuthCode.setText("获取验证码");
		        initGetCodeView(false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case MSG_BACK_GET_AUTH_CODE:
			// The success message is posted before the SDK call, so the UI does not wait for the
			// SDK.
			sendEmptyUiMessage(MSG_GET_AUTH_CODE_SUCCESS);
			SMSSDK.getVerificationCode("86", etPhone.getText().toString()
					.trim());
			break;
		case MSG_BACK_CHECK_AUTH_CODE:
			sendEmptyUiMessage(MSG_START_CHECK_AUTH_CODE);
			// These values are read without trim, unlike the validation in OnCommonRightViewClick.
			String phoneNum = etPhone.getText().toString();
			String checkNum = etAuthCode.getText().toString();
			try {
				CheckAuthCodeTask task = new CheckAuthCodeTask();
				CheckAuthCodeTask.CheckAuthCodeResponse response = task.request(phoneNum, checkNum);
				// Only an OK and useful response sends the ccd forward; an OK but not useful
				// response carries the server's message as the hint.
				if(response!=null&&response.isOk()){
					if(response.isUseful()){//验证成功
						Message message = new Message();
						message.what = MSG_AUTH_CODE_IS_RIGHT;
						message.obj = response.getCcd();
						sendUiMessage(message);
					}else{  //验证不成功
						Message message = new Message();
						message.what = MSG_AUTH_CODE_IS_WRONG;
						message.obj = response.getMsg();
						sendUiMessage(message);
					}
					
				}else{//验证异常
					sendEmptyUiMessage(MSG_AUTH_CODE_IS_WRONG);
				}
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(MSG_AUTH_CODE_IS_WRONG);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_eye:
			cbEye.setChecked(isChecked);
			if (isChecked) { // 输入框只显示密码
				AppUtil.setPasswordVisible(etPassword, true);
			} else { // 输入框只显示*号
				AppUtil.setPasswordVisible(etPassword, false);
			}

			Editable etable = etPassword.getText();
			// Puts the cursor after the last character so typing continues at the end after the
			// visibility toggle.
			Selection.setSelection(etable, etable.length());
			break;
		
		default:
			break;
		}
	}

}
