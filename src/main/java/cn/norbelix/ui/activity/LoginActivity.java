/*
 * Runs the login screen, which accepts a phone number and password or starts a WeChat, Sina or QQ
 * sign-in through AuthLogin, and turns every path into a User that is posted as MSG_BACK_LOGIN.
 * handleBackgroundMessage sends that User to LoginTask, stores the server's user in UserManager,
 * then logs into the ECDevice voice SDK with the returned session credentials. The SDK connect
 * callback posts MSG_LOGIN_SUCCESS to handleUiMessage, which opens SplashActivity, starts the
 * heartbeat and finishes this activity. Failures come back as UI messages that reset the login
 * button and the third-party buttons. The fields flag, loginInstance and params are shared across
 * these steps, and the first-login preference makes only the first connect or disconnect decide
 * the outcome.
 */
package cn.norbelix.ui.activity;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.app.MCApplication;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.LoginTask;
import cn.norbelix.ui.widgets.CustomProgressDialog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.AuthLogin;
import cn.norbelix.utils.HomeKeydownBroadCast;
import cn.norbelix.utils.NetUtils;
import cn.norbelix.utils.PreferenceUtils;
import cn.norbelix.voice.mina.HeartBeatManager;

import com.speedtong.sdk.ECDevice;
import com.speedtong.sdk.ECError;
import com.speedtong.sdk.ECInitialize;
import com.speedtong.sdk.VoipCall;
import com.speedtong.sdk.core.model.VoipCallUserInfo;
import com.speedtong.sdk.core.voip.listener.OnVoipListener;
import com.wangpai.framework.base.AppException;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * 登录界面
 */
public class LoginActivity extends BaseCommonTitleFragmentActivity implements View.OnClickListener, TextWatcher, AuthLogin.OnAuthListener, HomeKeydownBroadCast.OnHomeKeydownListener {
	private static final int VERSION_TO_UPDATE = 24;
	private static final int VERSION_NEWS = 23;
	private static final int CHECK_VERSION = 22;
	private static final int CUSTOM_VIEW_ID = 28;
	protected static final int FINISH_NOTIFICATION = 27;
	protected static final int UPDATE_NOTIFICATION = 26;
	protected static final int BUILD_NOTIFICATION = 25;
	/**
	 * Static handle set in initView; the SDK callbacks use it as the Context for reading and
	 * writing the first-login preference.
	 */
	public static LoginActivity loginInstance ;
	private TextView tvLogin;
	private TextView tvWxLogin;
	private TextView tvXlLogin;
	private TextView tvQqLogin;
	private EditText etPhone;
	private EditText etPassword;
	private TextView tvForgetPassword;
	private TextView tvRegister;
	private CustomProgressDialog progressDialog;
	private AuthLogin login;
	private boolean isBack;
	/**
	 * Holds "phone", "wechat", "sign" or "qq", as set in onClick; MSG_LOGIN_START branches on it
	 * and MSG_LOGIN_SUCCESS saves it as the last login method.
	 */
	private String flag;// 登录方式标识
	/**
	 * Message codes: MSG_BACK_LOGIN, MSG_EASEMOB_LOGIN and MSG_BACK_HEART_BEAT are handled in
	 * handleBackgroundMessage, while the failure, cancel, start, success and dialog codes are
	 * handled in handleUiMessage.
	 */
	private final int MSG_GET_WX_USERINFO_SUCCESS = 1;
	private final int MSG_GET_WX_USERINFO_FAILED = 2;
	private final int MSG_BACK_LOGIN = 9;
	private final int MSG_LOGIN_START = 10;
	private final int MSG_LOGIN_SUCCESS = 11;
	private final int MSG_LOGIN_FAILED = 12;
	private final int MSG_LOGIN_FAILED_PWD = 14;
	private final int NO_REGISTER = 18;//未注册
	private final int MSG_LOGIN_CANCEL = 13;
	private final int MSG_EASEMOB_LOGIN = 15;
	private final int GET_EASEMOB_TOKEN=16;
	private final int MSG_BACK_HEART_BEAT = 17;
	private final int MSG_FAILURE_DISMISS_DIALOG = 21;
	private HomeKeydownBroadCast mHomeKeyReceiver = null;
	/**
	 * Rebuilt on every SDK login with the current user's session and sub-account credentials, then
	 * passed to ECDevice.login.
	 */
	public static ECInitialize params;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initVar();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the auth-login prompt unless onClick set isBack to true when it started a
		// third-party sign-in that returns to this screen.
		if (isBack == false) {
			AppUtil.showAuthLogin(LoginActivity.this);
			isBack = false;
		}
		PreferenceUtils.writeShowAuthLogin(LoginActivity.this, true);
		// Registered here and unregistered in onPause, so home-key events are handled only while
		// this screen is in the foreground.
		if (mHomeKeyReceiver != null) {
			mHomeKeyReceiver.registerHomeKeyReceiver(LoginActivity.this);
		}

	}

	private void initVar() {

	}

	private void initView() {
		// Must be set before writeFirstLogin below, which uses loginInstance as its Context.
		loginInstance=this;
		PreferenceUtils.setFirstRunning(LoginActivity.this, false);
		setCommonTitle("登录");
		setCommonRightViewVisibility(View.GONE);
		tvLogin = (TextView) findViewById(R.id.tv_login);
		etPassword = (EditText) findViewById(R.id.et_password);
		etPhone = (EditText) findViewById(R.id.et_phone);
		tvForgetPassword = (TextView) findViewById(R.id.tv_forget_password);
		tvWxLogin = (TextView) findViewById(R.id.tv_wx_login);
		tvXlLogin = (TextView) findViewById(R.id.tv_xl_login);
		tvQqLogin = (TextView) findViewById(R.id.tv_qq_login);
		tvLogin.setOnClickListener(this);
		tvRegister = (TextView) findViewById(R.id.tv_regidit);
		tvRegister.setOnClickListener(this);
		tvForgetPassword.setOnClickListener(this);
		tvWxLogin.setOnClickListener(this);
		tvXlLogin.setOnClickListener(this);
		tvQqLogin.setOnClickListener(this);
		AppUtil.clickHideSoftInput(this, findViewById(R.id.layout));// 点击隐藏软键盘
		// Prefills the credentials that onPause saved the last time this screen lost focus.
		etPassword.setText(PreferenceUtils.readPassword(this));
		etPhone.setText(PreferenceUtils.readPhone(this));
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The back key can close the dialog, but a touch outside it cannot.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("提示");
		progressDialog.setMessage("正在登录…");
		// The activity is passed as both Context and OnAuthListener, so third-party results come
		// back through onSucess, onCancel and onFail.
		login = new AuthLogin(this, this);

		mHomeKeyReceiver = new HomeKeydownBroadCast(this);
		// Clears the first-login flag so the SDK connect callbacks treat the next connect or
		// disconnect as the result of this login.
		PreferenceUtils.writeFirstLogin(loginInstance, false);
		sendEmptyBackgroundMessage(GET_EASEMOB_TOKEN);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_regidit:// 注册
			Intent intentRegister = new Intent();
			intentRegister.setClass(this, RegisterFirstActivity.class);
			startActivity(intentRegister);
			break;
		case R.id.tv_login:
			flag = "phone";
			// Acts only while the button reads "登录"; during a phone login MSG_LOGIN_START changes
			// it to "正在登录...", so further taps do nothing.
			if (tvLogin.getText().toString().equals("登录")) {
				String phone = etPhone.getText().toString();
				String password = etPassword.getText().toString();
				// Checks run in order (phone format, non-empty password, network); the first that
				// fails shows a toast and breaks without sending anything.
				if (!AppUtil.isPhoneNumber(phone)) {
					ToastUtil.showMsg("请输入正确的手机号码");
					break;
				}
				if (TextUtils.isEmpty(password)) {
					ToastUtil.showMsg("请输入密码");
					break;
				}
				if (!NetUtils.isNetworkEnabled(this)) {
					ToastUtil.showMsg("连接网络失败，请检查你的网络");
					break;
				}
				User user = new User();
				// Login type 4 marks a phone login; handleBackgroundMessage then uses the phone
				// number as the openId, so "13800000000" is sent as both openId and user name.
				user.setLoginType(4);
				user.setUserName(phone);
				user.setPassword(password);
				Message msg = new Message();
				msg.what = MSG_BACK_LOGIN;
				msg.obj = user;
				sendBackgroundMessage(msg);
			}
			break;
		case R.id.tv_forget_password://忘记密码
			Intent intent = new Intent(this, GetPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_wx_login:
			// The third-party buttons show the progress dialog through MSG_LOGIN_START, and the
			// AuthLogin call then reports back through the OnAuthListener methods.
			isBack = true;
			sendEmptyUiMessage(MSG_LOGIN_START);
			flag = "wechat";
			login.wechatLogin();
			break;
		case R.id.tv_xl_login:
			isBack = true;
			flag = "sign";
			sendEmptyUiMessage(MSG_LOGIN_START);
			login.sinaLogin();
			break;
		case R.id.tv_qq_login:
			isBack = true;
			sendEmptyUiMessage(MSG_LOGIN_START);
			flag = "qq";
			login.qqLogin();
			break;
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		// Resets the login controls, then chains to MSG_LOGIN_FAILED, which shows the failure
		// toast and repeats the reset.
		case MSG_GET_WX_USERINFO_FAILED:// 获取微信信息失败
			progressDialog.dismiss();
			tvLogin.setText("登录");
			// Restores the click listeners that MSG_LOGIN_START removed for a phone login.
			setThreeLoginListener(this);
			sendEmptyUiMessage(MSG_LOGIN_FAILED);
			break;
		case MSG_LOGIN_FAILED: // 登录失败
			ToastUtil.showMsg("登录失败了，肯定是攻城狮不小心睡着了，试多几次看看");
			tvLogin.setText("登录");
			setThreeLoginListener(this);
			progressDialog.dismiss();
			break;
		case MSG_LOGIN_FAILED_PWD://用户密码错误
			progressDialog.dismiss();
			// arg1 carries the server status code: -1 means a wrong phone number or password and
			// 22 means a frozen account. The background handler sends only these two values.
			if (msg.arg1 == -1) {
				ToastUtil.showMsg("手机号或密码输入错误");
				tvLogin.setText("登录");
				setThreeLoginListener(this);
			} else {
				if (msg.arg1 == 22) {
					ToastUtil.showMsg("由于你违反了暖聊的相关规定，你的账号已经被冻结");
					tvLogin.setText("登录");
					setThreeLoginListener(this);
				}
			}
			break;
		case NO_REGISTER:
			progressDialog.dismiss();
			ToastUtil.showMsg("手机号尚未注册）:");
			tvLogin.setText("登录");
			setThreeLoginListener(this);
			break;
		case MSG_LOGIN_CANCEL: // 取消登录
			progressDialog.dismiss();
			ToastUtil.showMsg("登录取消");
			tvLogin.setText("登录");
			setThreeLoginListener(this);
			break;
		case MSG_LOGIN_START:
			// A phone login shows progress in the button text and disables the third-party
			// buttons; every other method shows the modal progress dialog instead.
			if (flag != "phone") {
				progressDialog.show();
			} else {
				tvLogin.setText("正在登录...");
				setThreeLoginListener(null);
			}
			break;
		case MSG_LOGIN_SUCCESS:
			//将声音提示开关设置为以openId为基准
			PreferenceUtils.writeVoiceName(LoginActivity.this, UserManager.getInstance().getCurrentUser().getOwnOpenid());
			if (!TextUtils.isEmpty(flag)) {
				PreferenceUtils.writeLastLogin(LoginActivity.this,flag);
			}
			Intent intent = new Intent(this,SplashActivity.class);
			startActivity(intent);
			// Posts the heartbeat start to the background handler before finish() closes this
			// screen.
			sendEmptyBackgroundMessage(MSG_BACK_HEART_BEAT);
			finish();
			break;
		case MSG_FAILURE_DISMISS_DIALOG:// 关闭进度框
			progressDialog.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Puts the button and listeners back in the idle state and closes the dialog so it is not
		// left attached to a destroyed window.
		tvLogin.setText("登录");
		setThreeLoginListener(this);
		progressDialog.dismiss();
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		switch (msg.what) {
		case MSG_BACK_LOGIN:
			// Ignores messages whose obj is not a User; otherwise the UI is switched to the
			// logging-in state first.
			if (msg.obj != null && msg.obj instanceof User) {
				sendEmptyUiMessage(MSG_LOGIN_START);
				User user = (User) msg.obj;
				LoginTask loginTask = new LoginTask();
				LoginTask.LoginResponse loginResponse = null;
				String openId = "";
				// Phone logins (type 4) identify the account by user name; third-party logins,
				// such as the broadcast path with type 1, use the openid from the provider.
				if (user.getLoginType() == 4) {
					openId = user.getUserName();
				} else {
					openId = user.getOpenid();
				}
				try {
					// A blocking network call on the background thread. An AppException is only
					// printed, which leaves loginResponse null, so the request falls through to
					// MSG_LOGIN_FAILED.
					loginResponse =  loginTask.request(this, user.getAccessToken(),openId, user.getLoginType(),
							user.getPassword(), user.getGender() + "",
							user.getDefaultHeaderPhotoUrl(),user.getCity(), user.getUserName(), AppUtil.getImei(this),"");
				} catch (AppException e) {
					e.printStackTrace();
				}
				// Success needs both isOk and isUseful; any other response is sorted by the
				// branches below.
				if (loginResponse != null && loginResponse.isOk()&& loginResponse.isUseful()) {
					User currentUser = loginResponse.getUser();
					user.setOwnOpenid(currentUser.getOwnOpenid());
					user.setLastLoginIp(currentUser.getLastLoginIp());// 登录IP
					user.setLastLoginTime(user.getLastLoginTime());// 最后登录时间
					user.setSecretCode(currentUser.getSecretCode());// 缓存用户的secretCode
					user.setSid(currentUser.getSid());
					user.setSidToken(currentUser.getSidToken());
					user.setSubId(currentUser.getSubId());
					user.setSubToken(currentUser.getSubToken());
					// The server's User, not the local one, becomes the current user;
					// MSG_EASEMOB_LOGIN reads its sid, sidToken, subId and subToken next.
					UserManager.getInstance().setCurrentUser(loginResponse.getUser());
					sendEmptyBackgroundMessage(MSG_EASEMOB_LOGIN);
				} else if (loginResponse != null&&
						(loginResponse.getStatusCode() == -1 || loginResponse.getStatusCode() == 22)) {
					Message message = new Message();
					message.arg1 = loginResponse.getStatusCode();
					message.what = MSG_LOGIN_FAILED_PWD;
					sendUiMessage(message);
				} else if (loginResponse != null&& loginResponse.getMsg() != null&& "unregistered".equals(loginResponse.getMsg())) {// 未注册的
					sendEmptyUiMessage(NO_REGISTER);
				} else {
					sendEmptyUiMessage(MSG_LOGIN_FAILED);

				}

			}
			break;
		case MSG_EASEMOB_LOGIN:
			// Does nothing when no current user is set, so no result message is sent in that case.
			final User user = UserManager.getInstance().getCurrentUser();
			if (null != user) {
				// If the SDK was already initialised, it logs in directly; otherwise it
				// initialises first and logs in from onInitialized.
				if (ECDevice.isInitialized()) {//第二次及第二次以上的登陆
					params=new ECInitialize();
					params.setServerIP("https://app.cloopen.com");
					params.setServerPort(8883);
					Log.d("tag","sid="+user.getSid()+",subid="+user.getSubId()+"username="+user.getUserName()+"useropenId="+user.getOwnOpenid());
		            params.setSid(user.getSid()); //设置session id
		            params.setSidToken(user.getSidToken()); //设置 session id and token
		            params.setSubId(user.getSubId());//设置sub account id
		            params.setSubToken(user.getSubToken());//设置subaccount token

		            // Both callbacks are gated on the first-login preference. The first onConnect
		            // reports success and sets the flag to true, so later reconnects do not reopen
		            // SplashActivity, and a disconnect reports failure only if no connect has
		            // happened yet.
		            params.setOnECDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {//连接回调
		                @Override
		                public void onDisconnect(ECError error) {
		                	if ("111106".equals(error.errorCode)) {

		                    }
		                	Log.d("tag", "SDK与云通讯平台连接失败,"+error.errorMsg);
		                	if (!PreferenceUtils.readFirstLogin(loginInstance)) {// 尚未连上过：本次登录失败
								sendEmptyUiMessage(MSG_LOGIN_FAILED);
							}
		                }
		                @Override
		                public void onConnect() {
		                    Log.d("tag", "SDK与云通讯平台连接成功");
		                	if (!PreferenceUtils.readFirstLogin(loginInstance)) {
								sendEmptyUiMessage(MSG_LOGIN_SUCCESS);
								PreferenceUtils.writeFirstLogin(loginInstance, true);
							}
		                }
		            });
		           	VoipCallUserInfo userinfo=new VoipCallUserInfo();
		           	userinfo.setNickName(user.getUserName());
		            params.setVoipCallUserInfo(userinfo);
		            Intent intent=new Intent(this,VoiceInCallActivity.class);
		            // Uses request code 0 with FLAG_UPDATE_CURRENT, so each login replaces the
		            // extras of the same PendingIntent that opens VoiceInCallActivity.
		            PendingIntent intentPI = PendingIntent.getActivity(this, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
		            params.setPendingIntent(intentPI);
		            // Call events from the SDK reach onVoipListener, which rebroadcasts call state
		            // to the rest of the app.
		            params.setOnECVoipListener(onVoipListener);
		            ECDevice.login(params);
				}else{//第一次登陆
					// Initialisation uses the application Context, and the same Context is used
					// for the PendingIntent built in onInitialized.
					ECDevice.initial(MCApplication.getContext(), new ECDevice.InitListener() {
						
						@Override
						public void onInitialized() {
							Log.d("tag", "云通讯SDK 初始化成功");
							// Re-reads the current user inside the callback to get the
							// credentials, while the nickname below comes from the outer user
							// captured earlier.
							User user2 = UserManager.getInstance().getCurrentUser();
							params=new ECInitialize();
							params.setServerIP("https://app.cloopen.com");
							params.setServerPort(8883);
							Log.d("tag","sid="+user2.getSid()+",subid="+user2.getSubId()+"useropenId="+user2.getOpenid());
				            params.setSid(user2.getSid()); //设置session id
				            params.setSidToken(user2.getSidToken()); //设置 session id and token
				            params.setSubId(user2.getSubId());//设置sub account id
				            params.setSubToken(user2.getSubToken());//设置subaccount token

				            params.setOnECDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {//连接回调
				                @Override
				                public void onDisconnect(ECError error) {
				                	Log.d("tag", "SDK与云通讯平台连接失败");
				                	if ("111106".equals(error.errorCode)) {

				                    }
				                	Log.d("tag", "SDK与云通讯平台连接失败,"+error.errorMsg);
				                	if (!PreferenceUtils.readFirstLogin(loginInstance)) {// 尚未连上过：本次登录失败
										sendEmptyUiMessage(MSG_LOGIN_FAILED);
									}
				                }
				                @Override
				                public void onConnect() {
				                    Log.d("tag", "SDK与云通讯平台连接成功");
				                	if (!PreferenceUtils.readFirstLogin(loginInstance)) {
										sendEmptyUiMessage(MSG_LOGIN_SUCCESS);
										PreferenceUtils.writeFirstLogin(loginInstance, true);
									}
				                }
				            });
				           	VoipCallUserInfo userinfo=new VoipCallUserInfo();
				           	userinfo.setNickName(user.getUserName());
				           	params.setVoipCallUserInfo(userinfo);
				            Intent intent=new Intent(MCApplication.getContext(),VoiceInCallActivity.class);
				            PendingIntent intentPI = PendingIntent.getActivity(MCApplication.getContext(), 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
				            params.setPendingIntent(intentPI);
				            params.setOnECVoipListener(onVoipListener);
				            ECDevice.login(params);
						}
						
						@Override
						public void onError(Exception e) {
							// Undoes the partial initialisation, so the next login attempt takes
							// the initialise path again, then reports failure to the UI.
							ECDevice.unInitial();
							Log.d("tag", "云通讯SDK 初始化失败");
							Log.d("tag", e.toString());
							sendEmptyUiMessage(MSG_LOGIN_FAILED);
						}
					});
				}	
			}
			break;
		case MSG_BACK_HEART_BEAT:
			// Starts the heartbeat connection only while HeartBeatManager reports it is not yet
			// initialised, so repeated logins do not start a second one.
			if(!HeartBeatManager.getInstance().isInit()){
				HeartBeatManager.getInstance().start(new InetSocketAddress("server.example", 12306));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to AuthLogin so third-party sign-in flows that return through
		// this activity can finish.
		login.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Most of these callbacks only log; onCallEvents is the only one that affects the rest of the
	 * app.
	 */
	public OnVoipListener onVoipListener=new OnVoipListener() {
		
		@Override
		public void onSwitchCallMediaTypeResponse(String callId,
				ECDevice.CallType callType) {
			Log.d("tag","收到对方响应切换音视");
		}
		
		@Override
		public void onSwitchCallMediaTypeRequest(String callId,
				ECDevice.CallType callType) {
			Log.d("tag","收到对方请求切换音视频");
		}
		
		@Override
		public void onFirewallPolicyEnabled() {
			Log.d("tag","双方通话如果是p2p 则回调");
		}
		
		@Override
		public void onDtmfReceived(String callId, char dtmf) {
			Log.d("tag","收到对方发送dtmf 回调");
		}
		
		@Override
		public void onCallVideoRatioChanged(String callId, int width,
				int height) {
			Log.d("tag","对方视频分辨率发生改变回调");
		}
		
		@Override
		public void onCallMediaInitFailed(String callId, int reason) {
			Log.d("tag","媒体初始化失败回调");
		}
		
		@Override
		public void onCallEvents(VoipCall call) {
			Log.d("tag","呼叫状态回调");	
			// Every call event is broadcast with its reason. callstate is 1 for alerting, 2 for
			// proceeding, 3 for answered, 4 for failed and 5 for released; any other state is
			// broadcast with no callstate extra.
			Intent intent=new Intent("cn.norbelix.callstate");
			int reason = call.getReason();
			intent.putExtra("reason",reason);
			switch (call.getEcCallState()) {
			case ECallAlerting:
			{
				Log.d("tag","对方振铃");
				intent.putExtra("callstate", 1);
			}
				break;
			case ECallProceeding:
			{
				Log.d("tag","呼叫中");	
				intent.putExtra("callstate", 2);
			}
				break;
			case ECallAnswered:
			{
				Log.d("tag","接受了呼叫应");	
				intent.putExtra("callstate", 3);
			}
				break;
			case ECallFailed:
			{
				Log.d("tag","呼叫失败");
				intent.putExtra("callstate", 4);
			}
				break;
			case ECallReleased:
			{
				Log.d("tag","结束当前通话");	
				intent.putExtra("callstate", 5);
			}
				break;
			default:
				break;
			}
			sendBroadcast(intent);
		}
	};
	@Override
	public void setupActions(ArrayList<String> actions) {
		super.setupActions(actions);
		// Subscribes to the WeChat login result so that handleBroadcast receives it.
		actions.add("cn.norbelix.action_wx_login_code");// 微信登录
	}

	/**
	 * 自己的处理
	 * 
	 * @param intent
	 */
	@Override
	public void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		String action = intent.getAction();
		if ("cn.norbelix.action_wx_login_code".equals(action)) {
			Message msg = new Message();
			// A missing extra counts as a failure.
			boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
			if (isSuccess) {
				// The parcelled user gets login type 1, so the background login identifies it by
				// getOpenid rather than by user name.
				User user = intent.getParcelableExtra("user");
				user.setLoginType(1);
				msg.what = MSG_BACK_LOGIN;
				msg.obj = user;
				sendBackgroundMessage(msg);
			} else {
				msg.what = MSG_GET_WX_USERINFO_FAILED;
				sendUiMessage(msg);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Uses the enabled button style only when the phone number is valid and the password is
		// non-empty; otherwise it uses the plain input background.
		if (AppUtil.isPhoneNumber(etPhone.getText().toString())
				&& !TextUtils.isEmpty(etPassword.getText().toString())) {
			tvLogin.setBackgroundResource(R.drawable.selector_bg_btn_login);
		} else {
			tvLogin.setBackgroundResource(R.drawable.bg_input);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves both fields on every pause so that initView can prefill them next time.
		PreferenceUtils.writePhone(this, etPhone.getText().toString());// 记住密码
		PreferenceUtils.writePassword(this, etPassword.getText().toString());
		if (mHomeKeyReceiver != null) {
			mHomeKeyReceiver.unregisterHomeKeyReceiver(LoginActivity.this);
		}
		AppUtil.hideSoftInput(this);
		// Moves focus to the view with id "view" so neither input field keeps the cursor after the
		// keyboard is hidden.
		findViewById(R.id.view).requestFocus();
	}

	@Override
	protected void onBackBtnClick() {
		back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled by back() instead of the default behaviour; other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 返回前执行操作
	 */
	private void back() {
		// While a phone login shows "正在登录...", back only restores the idle button and the
		// third-party listeners; from the idle state it calls AppUtil.runInBack instead of closing
		// the screen.
		if (!tvLogin.getText().equals("登录")) {
			tvLogin.setText("登录");
			setThreeLoginListener(this);
		} else {
			AppUtil.runInBack(LoginActivity.this);
		}
	}

	@Override
	public void onSucess(User user) {
		Message msg = new Message();
		msg.what = MSG_BACK_LOGIN;
		msg.obj = user;
		sendBackgroundMessage(msg);
	}

	@Override
	public void onCancel() {
		// Cancel and failure from AuthLogin go to the UI handler, which closes the dialog and
		// resets the buttons.
		sendEmptyUiMessage(MSG_LOGIN_CANCEL);
	}

	@Override
	public void onFail() {
		sendEmptyUiMessage(MSG_LOGIN_FAILED);
	}

	@Override
	public void onShortKeydown() {
		// A short or long home press, or the Samsung long press, sets the show-auth-login flag to
		// true; the lock key leaves it unchanged.
		PreferenceUtils.writeShowAuthLogin(LoginActivity.this, true);
	}

	@Override
	public void onLongKeydown() {
		PreferenceUtils.writeShowAuthLogin(LoginActivity.this, true);
	}

	@Override
	public void onLockKeydown() {

	}

	@Override
	public void onSamsungLongKeydown() {
		PreferenceUtils.writeShowAuthLogin(LoginActivity.this, true);
	}

	/**
	 * Other code can close the dialog from any thread; the close is routed through the UI handler.
	 */
	public void dismissProgressDialog() {
		sendEmptyUiMessage(MSG_FAILURE_DISMISS_DIALOG);
	}

	

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the dialog whenever the screen stops, so it does not stay open when the user
		// comes back.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 设置三种登录方式的监听器
	 */
	public void setThreeLoginListener(View.OnClickListener onListener) {
		tvWxLogin.setOnClickListener(onListener);
		tvXlLogin.setOnClickListener(onListener);
		tvQqLogin.setOnClickListener(onListener);
	}
}
