/*
 * Runs the password-recovery screen: the user asks for an SMS verification code, enters it with a
 * new password, and on success is logged in to the calling SDK and sent to the main screen. Clicks
 * post message codes that are split between handleBackgroundMessage, which does the SMS request
 * and the SetNewPasswordTask call, and handleUiMessage, which drives the progress dialog, the
 * countdown and toasts. SMS failures arrive separately through the registered EventHandler, which
 * must be unregistered in onDestroy. The first-login preference is reset to false when the view is
 * built and is read by the SDK connect callbacks, so only the first connect or disconnect after
 * entering decides success or failure.
 */
package cn.norbelix.ui.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.norbelix.R;
import cn.norbelix.app.MCApplication;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.SetNewPasswordTask;
import cn.norbelix.ui.widgets.CustomProgressDialog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PreferenceUtils;

import com.speedtong.sdk.ECDevice;
import com.speedtong.sdk.ECError;
import com.speedtong.sdk.ECInitialize;
import com.speedtong.sdk.VoipCall;
import com.speedtong.sdk.core.model.VoipCallUserInfo;
import com.speedtong.sdk.core.voip.listener.OnVoipListener;
import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import org.json.JSONObject;

/**
 * Listens both for clicks on the clear icons, the get-code button and the confirm button, and for
 * the show-password checkbox toggle.
 */
public class GetPasswordActivity extends BaseCommonTitleFragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Derived from the runtime class, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private EditText etPhone, etPassword, etAuthCode;
    private TextView tvGetAuthCode, tvSure;
    private ImageView ivDeletePhone, ivDeleteAuthCode;
    private CheckBox cbEye;
    private Activity activity;

    private CustomProgressDialog progressDialog;
    /**
     * SMS SDK callback created in initVar; it only reports request failures, because success is
     * shown to the user before the request is even made.
     */
    private EventHandler handler; // 短信效验

    /**
     * Codes 4 and 6 are consumed by handleBackgroundMessage and the rest by handleUiMessage; every
     * value must stay distinct because both switches compare msg.what against the same set.
     */
    private final int MSG_GET_AUTH_CODE_SUCCESS = 2; // 获取短信验证码成功
    private final int MSG_GET_AUTH_CODE_FAILED = 3; // 获取短信验证码失败
    private final int MSG_BACK_GET_AUTH_CODE = 4; // 后台发送验证码给短信

    private final int MSG_START_CHECK_AUTH_CODE = 5; // 开始检验验证码
    private final int MSG_BACK_CHECK_AUTH_CODE = 6; // 后台检验验证码
    private final int MSG_AUTH_CODE_IS_RIGHT = 7; // 检验验证码正确,可以返回密码
    private final int MSG_AUTH_CODE_IS_WRONG = 8; // 检验验证码错误

    private final int MSG_UI_COUNT = 9; // UI计数

    /**
     * Decremented once per MSG_UI_COUNT tick and reset to 90 when it reaches zero, so each
     * countdown starts from the same value.
     */
    private int countDownSeconds = 90; // 每次获取验证码的倒计时,默认为90s

    private User user;
    /**
     * Static and public, so the most recent login configuration built here stays reachable after
     * this activity finishes and is replaced on each successful reset.
     */
    public static ECInitialize params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_password);
        initVar();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerEventHandler call in initVar; without it the SDK would keep
        // calling into a destroyed activity.
        SMSSDK.unregisterEventHandler(handler);
    }

    private void initVar() {
        activity = this;
        // 短信中获取验证码
        handler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Only a result of -1 counts as success, and with event 2 it merely logs; any
                // other result is treated as a failed code request.
                if (result == -1) {
                    if (event == 2) {
                        // 请注意，此时只是完成了发送验证码的请求，验证码短信还需要几秒钟之后才送达
                        LogUtil.e(TAG, "请求验证码成功");
                    }
                } else {
                    // The failure toast is posted before parsing, so the user is told even when
                    // data is not a Throwable or its message is not JSON; both cases land in the
                    // catch and are only printed.
                    sendEmptyUiMessage(MSG_GET_AUTH_CODE_FAILED);
                    try {
                        ((Throwable) data).printStackTrace();
                        Throwable throwable = (Throwable) data;
                        JSONObject object = new JSONObject(throwable.getMessage());
                        String des = object.optString("detail"); // 错误描述
                        LogUtil.e(TAG, "错误内容：" + des);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        SMSSDK.registerEventHandler(handler); // 注册短信回调

    }

    /** 调整获取验证码的view */
    private void initGetCodeView(boolean cutdown) {
        if (cutdown) {
            tvGetAuthCode.setWidth((int) getResources().getDimension(R.dimen.get_code));
            tvGetAuthCode.setBackgroundResource(R.drawable.selector_bg_btn_get_auth_code);
            tvGetAuthCode.setTextColor(getResources().getColor(R.color.get_code));
        } else {
            tvGetAuthCode.setWidth((int) getResources().getDimension(R.dimen.get_code_large));
            tvGetAuthCode.setBackgroundColor(getResources().getColor(R.color.common_orange));
            tvGetAuthCode.setTextColor(getResources().getColor(R.color.get_code_white));
        }
    }

    private void initView() {
        setCommonTitle("找回密码");
        setCommonRightViewVisibility(View.GONE);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPassword = (EditText) findViewById(R.id.et_password);
        tvGetAuthCode = (TextView) findViewById(R.id.tv_get_auth_code);
        // Starts in the idle style, matching the enabled button before any code has been
        // requested.
        initGetCodeView(false);
        tvSure = (TextView) findViewById(R.id.tv_sure);
        etAuthCode = (EditText) findViewById(R.id.et_auth_code);
        ivDeletePhone = (ImageView) findViewById(R.id.iv_delete_phone);
        ivDeleteAuthCode = (ImageView) findViewById(R.id.iv_delete_auth_code);
        ivDeletePhone.setOnClickListener(this);
        ivDeleteAuthCode.setOnClickListener(this);

        cbEye = (CheckBox) findViewById(R.id.cb_eye);
        cbEye.setOnCheckedChangeListener(this);

        tvGetAuthCode.setOnClickListener(this);
        tvSure.setOnClickListener(this);
        // Shows the clear icon only while the phone field has text; clicking that icon empties the
        // field, which fires this watcher again and hides the icon.
        etPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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

        progressDialog = new CustomProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back may dismiss the dialog, but touching outside it may not, so a stray tap cannot hide
        // the progress of a running request.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在设置新密码…");

        AppUtil.clickHideSoftInput(this, findViewById(R.id.layout)); // 点击隐藏键盘

        // 当用户进入输入找回密码界面的时候,也得将首次登陆的状态FIRST_LOGIN置为false
        PreferenceUtils.writeFirstLogin(activity, false);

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
            // Invalid numbers never reach the background handler, so the SMS SDK is only called
            // with a number that passed AppUtil.isPhoneNumber.
            if (AppUtil.isPhoneNumber(phone)) {
                sendEmptyBackgroundMessage(MSG_BACK_GET_AUTH_CODE);
            } else {
                ToastUtil.showMsg("请输入正确的手机号码");
            }
            break;
        case R.id.tv_sure:
            // Inputs are checked in order phone, code, password, and the first failure shows its
            // toast and returns, so only one message is shown per tap.
            String phone2 = etPhone.getText().toString().trim();
            String authCode2 = etAuthCode.getText().toString().trim();
            String password = etPassword.getText().toString().trim();
            if (!AppUtil.isPhoneNumber(phone2)) { // 电话是否合法
                ToastUtil.showMsg("请输入正确的手机号码");
                return;
            }
            if (TextUtils.isEmpty(authCode2)) { // 验证码不能为空
                ToastUtil.showMsg("请输入验证码");
                return;
            }
            // Checked after trimming, so a password such as " 12345 " counts as five characters
            // and is rejected.
            if (password == null || password.length() < 6) { // 密码长度至少6位
                ToastUtil.showMsg("密码格式不正确");
                return;
            }
            // 验证验证码:请手机设置新密码
            sendEmptyBackgroundMessage(MSG_BACK_CHECK_AUTH_CODE);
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
            // A zero delay starts the countdown at once; each tick then reschedules itself.
            sendEmptyUiMessageDelayed(MSG_UI_COUNT, 0);
            break;
        case MSG_GET_AUTH_CODE_FAILED:
            progressDialog.dismiss();
            ToastUtil.showMsg("获取短信验证码失败,请稍后重试");
            break;
        case MSG_UI_COUNT:
            // The number is displayed before decrementing: starting at 90 the button shows 90, 89
            // and so on down to 1 once a second, and on the tick that finds 0 the text is
            // immediately replaced by the idle label, so about 90 seconds pass with the button
            // disabled.
            tvGetAuthCode.setText(countDownSeconds + "");
            if (countDownSeconds > 0) {
                tvGetAuthCode.setEnabled(false);
                --countDownSeconds;
                initGetCodeView(true);
                sendEmptyUiMessageDelayed(MSG_UI_COUNT, 1000);
            } else {
                // 倒计时结束,恢复获取验证码按钮
                countDownSeconds = 90;
                tvGetAuthCode.setEnabled(true);
                tvGetAuthCode.setText("获取验证码");
                initGetCodeView(false);
            }
            break;

        case MSG_START_CHECK_AUTH_CODE:// 开始检验验证码
            // Replaces the default dialog text set in initView before showing, so the dialog
            // always says the code is being checked.
            progressDialog.setMessage("正在检查验证码,请稍候…");
            progressDialog.show();
            break;
        case MSG_AUTH_CODE_IS_RIGHT: // 验证码正确
            progressDialog.dismiss();
            ToastUtil.showMsg("设置新密码成功");
            // Reached only from the SDK connect callback, after the new password was accepted and
            // the SDK login succeeded; finish removes this screen from the back stack.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            break;
        case MSG_AUTH_CODE_IS_WRONG: // 验证码错误
            progressDialog.dismiss();
            String info = "设置新密码失败";
            // A String in msg.obj, such as the server message or the login-failure text, overrides
            // the default; an empty message code keeps the default.
            if (msg.obj != null && msg.obj instanceof String) {
                info = (String) msg.obj;
            }
            // Any server message containing the unregistered-number phrase is replaced wholesale
            // by a prompt to register.
            if (info.contains("手机号未注册")) {
                info = "这个手机号没有注册过，赶紧去注册吧";
            }
            ToastUtil.showMsg(info);
            break;
        }
    }

    @Override
    public void handleBackgroundMessage(Message msg) {
        super.handleBackgroundMessage(msg);
        switch (msg.what) {
        case MSG_BACK_GET_AUTH_CODE:// 向后台拉去验证码 后台处理
            // The success message is posted before the SMS request, so the countdown starts
            // regardless of outcome; a later failure arrives through the EventHandler as
            // MSG_GET_AUTH_CODE_FAILED.
            sendEmptyUiMessage(MSG_GET_AUTH_CODE_SUCCESS); // 首先显示短信发送成功，然后发送短信
            SMSSDK.getVerificationCode("86", etPhone.getText().toString().trim());

            break;
        case MSG_BACK_CHECK_AUTH_CODE:// 后台检验验证码是否正确
            sendEmptyUiMessage(MSG_START_CHECK_AUTH_CODE);
            String phoneNum = etPhone.getText().toString();
            String checkNum = etAuthCode.getText().toString();
            String password = etPassword.getText().toString().trim();
            try {
                SetNewPasswordTask request = new SetNewPasswordTask();
                SetNewPasswordTask.SetNewPasswordResponse response = request.request(this,
                        phoneNum, checkNum, password, AppUtil.getImei(this));
                // Three outcomes: no response or not ok gives the default failure text, ok but not
                // useful gives the server's own message, and useful proceeds to log in.
                if (response == null || !response.isOk()) {
                    sendEmptyUiMessage(MSG_AUTH_CODE_IS_WRONG);
                } else {
                    if (response.isUseful()) {
                        // 修改密码之后,直接登陆
                        PreferenceUtils.writePhone(this, etPhone.getText().toString());
                        PreferenceUtils.writePassword(this, etPassword.getText().toString());
                        // 设置单例UserManager的currentUser
                        UserManager.getInstance().setCurrentUser(response.getUser());
                        // 得到正常的用户
                        user = UserManager.getInstance().getCurrentUser();
                        // A null user posts nothing further, so no success or failure message is
                        // sent from this branch.
                        if (user != null) {
                            // 当做登录处理
                            if (ECDevice.isInitialized()) {
                                params = new ECInitialize();
                                params.setServerIP("https://app.cloopen.com");
                                params.setServerPort(8883);
                                Log.d("tag", "sid=" + user.getSid() + ",subid=" + user.getSubId()
                                        + "username=" + user.getUserName() + "useropenId=" + user.getOwnOpenid());
                                params.setSid(user.getSid());
                                params.setSidToken(user.getSidToken());
                                params.setSubId(user.getSubId());
                                params.setSubToken(user.getSubToken());
                                params.setOnECDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {
                                    @Override
                                    public void onConnect() {
                                        Log.d("tag", "SDK与云通讯平台连接成功");
                                        // Only the first connect while the flag is false reports
                                        // success; setting it true afterwards stops repeated
                                        // connects from starting MainActivity again.
                                        if (PreferenceUtils.readFirstLogin(MCApplication
                                                .getContext()) == false) {
                                            sendEmptyUiMessage(MSG_AUTH_CODE_IS_RIGHT);
                                            PreferenceUtils.writeFirstLogin(
                                                    MCApplication.getContext(), true);
                                        }
                                    }

                                    @Override
                                    public void onDisconnect(ECError error) {
                                        // 错误处理
                                        final String errorCode = error.errorCode;
                                        if ("111106".equals(errorCode)) {
                                        }
                                        Log.d("tag", "SDK与云通讯平台连接失败," + error.errorMsg);
                                        if (PreferenceUtils.readFirstLogin(MCApplication
                                                .getContext()) == false) { // 尚未连上过：新密码已设置，登录失败
                                            // A disconnect after a successful connect leaves the
                                            // flag true and is only logged, so only a failure
                                            // before the first connect reaches the user.
                                            sendLoginFailed();
                                        }
                                    }

                                });
                                VoipCallUserInfo vci = new VoipCallUserInfo();
                                vci.setNickName(user.getUserName()); // 昵称
                                params.setVoipCallUserInfo(vci);
                                /** 打电话的界面 */
                                Intent pushIntent = new Intent(MCApplication.getContext(),
                                        VoiceInCallActivity.class);
                                PendingIntent mPendingIntent = PendingIntent.getActivity(
                                        MCApplication.getContext(), 0, pushIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                params.setPendingIntent(mPendingIntent);
                                params.setOnECVoipListener(onVoipListener);
                                // Completion is reported asynchronously through the connect
                                // listener set above, not through a return value.
                                ECDevice.login(params);
                            } else {
                                // Initialization completes asynchronously; login configuration
                                // waits for onInitialized because params needs the SDK ready.
                                ECDevice.initial(MCApplication.getContext(),
                                        new ECDevice.InitListener() {
                                            @Override
                                            public void onInitialized() {
                                                Log.d("tag", "云通讯SDK 初始化成功");
                                                params = new ECInitialize();
                                                params.setServerIP("https://app.cloopen.com");
                                                params.setServerPort(8883);
                                                Log.d("tag",
                                                        "sid=" + user.getSid() + ",subid="
                                                                + user.getSubId() + "useropenId=" + user.getOpenid());
                                                params.setSid(user.getSid());
                                                params.setSidToken(user.getSidToken());
                                                params.setSubId(user.getSubId());
                                                params.setSubToken(user.getSubToken());
                                                params.setOnECDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {
                                                    @Override
                                                    public void onConnect() {
                                                        Log.d("tag", "SDK与云通讯平台连接成功");
                                                        if (PreferenceUtils.readFirstLogin(MCApplication
                                                                .getContext()) == false) {
                                                            sendEmptyUiMessage(MSG_AUTH_CODE_IS_RIGHT);
                                                            PreferenceUtils.writeFirstLogin(
                                                                    MCApplication.getContext(), true);
                                                        }
                                                    }

                                                    @Override
                                                    public void onDisconnect(ECError error) {
                                                        // 错误处理
                                                        Log.d("tag", "SDK与云通讯平台连接失败");
                                                        final String errorCode = error.errorCode;
                                                        if ("111106".equals(errorCode)) {
                                                        }
                                                        Log.d("tag", "SDK与云通讯平台连接失败,"+error.errorMsg);
                                                        if (PreferenceUtils.readFirstLogin(MCApplication
                                                                .getContext()) == false) { // 尚未连上过：新密码已设置，登录失败
                                                            sendLoginFailed();
                                                        }
                                                    }
                                                });
                                                VoipCallUserInfo vci = new VoipCallUserInfo();
                                                vci.setNickName(user.getUserName()); // 昵称
                                                params.setVoipCallUserInfo(vci);
                                                /** 打电话的界面 */
                                                Intent pushIntent = new Intent(
                                                        MCApplication.getContext(),
                                                        VoiceInCallActivity.class);
                                                PendingIntent mPendingIntent = PendingIntent
                                                        .getActivity(MCApplication.getContext(),
                                                                0, pushIntent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                                params.setPendingIntent(mPendingIntent);
                                                params.setOnECVoipListener(onVoipListener);
                                                ECDevice.login(params);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                // 初始化失败时反初始化sdk
                                                ECDevice.unInitial();
                                                Log.d("tag", "云通讯SDK 初始化失败");
                                                Log.d("tag", e.toString());
                                                // Reported as a login failure, although the new
                                                // password has already been accepted by the server.
                                                sendLoginFailed();
                                            }

                                        });

                            }
                        }

                    } else {
                        // 检验验证码出错,请在短信中获取正确的验证码
                        Message msg2 = new Message();
                        msg2.what = MSG_AUTH_CODE_IS_WRONG;
                        // Carries the server's explanation so handleUiMessage can show it or swap
                        // in the register prompt.
                        msg2.obj = response.getMsg();
                        sendUiMessage(msg2);
                    }
                }
            } catch (AppException e) {
                e.printStackTrace();
                // A request exception is shown with the default failure text, since msg.obj stays
                // empty.
                sendEmptyUiMessage(MSG_AUTH_CODE_IS_WRONG);
            }
            break;

        default:
            break;
        }
    }

    /** 新密码已设置，但云通讯登录失败：关闭进度框并提示 */
    private void sendLoginFailed() {
        // Reuses the wrong-code message so the UI handler dismisses the dialog; this text lacks
        // the unregistered phrase, so it is shown as is.
        Message msg = new Message();
        msg.what = MSG_AUTH_CODE_IS_WRONG;
        msg.obj = "登录失败了，肯定是攻城狮不小心睡着了，试多几次看看";
        sendUiMessage(msg);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.cb_eye:
            // Passes the state the checkbox already holds, so the visible result is unchanged.
            cbEye.setChecked(isChecked);
            if (isChecked) {// 设置可见
                AppUtil.setPasswordVisible(etPassword, true);
            } else { // 设置不可见
                AppUtil.setPasswordVisible(etPassword, false);
            }
            // 切换后将EditText光标置于末尾
            Editable etable = etPassword.getText();
            Selection.setSelection(etable, etable.length());
            break;
        default:
            break;
        }
    }
    /**
     * Handed to the SDK as its VoIP listener during login; most callbacks only log, and
     * onCallEvents is the only one that notifies the rest of the app.
     */
    public OnVoipListener onVoipListener = new OnVoipListener() {

        @Override
        public void onSwitchCallMediaTypeResponse(String callId, ECDevice.CallType callType) {
            // 收到对方响应切换音视频
            Log.d("tag", "收到对方响应切换音视频");

        }

        @Override
        public void onSwitchCallMediaTypeRequest(String callId, ECDevice.CallType callType) {
            // 收到对方请求切换音视频频
            Log.d("tag", "收到对方请求切换音视频频");
        }

        @Override
        public void onFirewallPolicyEnabled() {
            // 双方通话如果是p2p 则回调
            Log.d("tag", "双方通话如果是p2p 则回调");
        }

        @Override
        public void onDtmfReceived(String callId, char dtmf) {
            // 收到对方发送dtmf 回调
            Log.d("tag", "收到对方发送dtmf 回调");
        }

        @Override
        public void onCallVideoRatioChanged(String callId, int width, int height) {
            // 对方视频分辨率发生改变回调
            Log.d("tag", "对方视频分辨率发生改变回调");
        }

        @Override
        public void onCallMediaInitFailed(String callId, int reason) {
            // 媒体初始化失败回调
            Log.d("tag", "媒体初始化失败回调");

        }

        @Override
        public void onCallEvents(VoipCall call) {
            // 呼叫状态回调,通过广播通知当前呼叫状态
            Log.d("tag", "呼叫状态回调");
            // Every call event is broadcast with this action and the call's reason, so receivers
            // learn about state changes without holding a reference to this activity.
            Intent intent = new Intent("cn.norbelix.callstate");

            int reason = call.getReason();
            intent.putExtra("reason", reason);
            // Maps SDK states to integers: alerting 1, proceeding 2, answered 3, failed 4,
            // released 5; receivers must use the same numbers.
            switch (call.getEcCallState()) {
            case ECallReleased:// 释放
                Log.d("tag", "结束当前通话");

                intent.putExtra("callstate", 5);
                break;
            case ECallProceeding:// 正在呼叫
                Log.d("tag", "呼叫中");

                intent.putExtra("callstate", 2);
                break;
            case ECallAlerting:// 响铃中
                Log.d("tag", "对方振铃");

                intent.putExtra("callstate", 1);
                break;
            case ECallAnswered:// 应答
                Log.d("tag", "接受了呼叫应");

                intent.putExtra("callstate", 3);
                break;
            case ECallFailed:// 呼叫失败
                Log.d("tag", "呼叫失败");
                intent.putExtra("callstate", 4);
                break;
            // Other states still send the broadcast, but with only the reason extra and no
            // callstate.
            default:
                break;
            }
            // Sent through the application context, so it is delivered even after this activity
            // has finished.
            MCApplication.getContext().sendBroadcast(intent);
        }
    };
}
