/*
 * Collects a new user's nickname, gender, birthday and avatar on the second registration screen,
 * then carries sign-up through a chain of handler messages. The title bar's right action checks
 * the form and posts MSG_BACK_REGISTER. The background handler then fetches an upload token and
 * uploads the cropped avatar, and from the upload callback a new thread calls RegisterTask and
 * stores the returned User. MSG_EASEMOB_LOGIN sets up the voice SDK if needed and logs in; the
 * first onConnect, gated by the first-login preference that initVar clears, posts
 * MSG_REGISTER_SUCCESS. That message opens MainActivity, adds two notifications, saves the
 * credentials and starts the heartbeat, while any failed step posts MSG_REGISTER_FAILED, which
 * only dismisses the progress dialog.
 */
package cn.norbelix.ui.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.app.MCApplication;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.NotificationOperator;
import cn.norbelix.entity.SysMessage;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.GetTokenForRegister;
import cn.norbelix.protocol.RegisterTask;
import cn.norbelix.ui.dialog.BirthdayPickerDialog;
import cn.norbelix.ui.dialog.ChoiceHeaderPhotoDialog;
import cn.norbelix.ui.widgets.CustomProgressDialog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PreferenceUtils;
import cn.norbelix.utils.RegexUtil;
import cn.norbelix.voice.mina.HeartBeatManager;

import com.baidu.location.BDLocation;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.speedtong.sdk.ECDevice;
import com.speedtong.sdk.ECError;
import com.speedtong.sdk.ECInitialize;
import com.speedtong.sdk.VoipCall;
import com.speedtong.sdk.core.model.VoipCallUserInfo;
import com.speedtong.sdk.core.voip.listener.OnVoipListener;
import com.wangpai.framework.base.AppException;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 用户注册第二个界面
 */
public class RegisterSecondActivity extends BaseCommonTitleFragmentActivity implements View.OnClickListener {

    /**
     * Handler message ids: handleUiMessage matches 2, 3 and 4, and handleBackgroundMessage matches
     * 1, 5 and 6.
     */
    private final int MSG_BACK_REGISTER = 1;
    private final int MSG_START_REGISTER = 2;
    private final int MSG_REGISTER_SUCCESS = 3;
    private final int MSG_REGISTER_FAILED = 4;
    private final int MSG_BACK_HEART_BEAT = 5;
    private final int MSG_EASEMOB_LOGIN = 6;
    private final int GET_EASEMOB_TOKEN = 7;

    // 标记图片选择方式
    // 相册选取
    public final static int PHOTOZOOM = 2;
    // 结果
    public final static int PHOTORESOULT = 3;
    /**
     * MIME filter for the album picker in onAlbumListener, matching any image type.
     */
    public final static String IMAGE_UNSPECIFIED = "image/*";

    //标记拍照
    public final static int PHOTOHRAPH = 1;
    // 无
    public final static int NONE = 0;
    /**
     * Static, so it is shared by every instance of this screen; each MSG_EASEMOB_LOGIN replaces it
     * with a newly built ECInitialize before calling ECDevice.login.
     */
    public static ECInitialize params;
    /**
     * Holds this screen so the anonymous SDK listeners can pass it to PreferenceUtils.
     */
    private Activity activity;

    //视图组件
    private ImageView ivHeaderPhoto;
    private View layoutMan;
    private View layoutWomen;
    private View layoutBirthday;
    private EditText etNickname;
    private TextView tvBirthday;
    private CustomProgressDialog progressDialog;
    private ChoiceHeaderPhotoDialog modifyUserPhotoDialog;
    // 裁剪后的头像路径
    private String headImgPath;
    /**
     * Registration inputs from the first screen, read by initVar from the extras that createIntent
     * writes; phone and password are written to preferences once registration succeeds.
     */
    private String phone;
    private String password;
    private String code;
    /**
     * -1 means no choice yet and blocks registration; 0 is man and 1 is woman, sent to
     * RegisterTask as the text "0" or "1".
     */
    private int gender = -1;
    private String ccd;
    /**
     * Stores the two welcome messages that addDefaultNotification builds after a successful
     * registration.
     */
    private NotificationOperator notificationOperator = NotificationOperator.getInstance();

    /***************
     * 界面回调
     * *******************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_second);
        activity = this;
        // initVar clears the first-login flag here, before any SDK connection callback of this
        // registration can read it.
        initVar();
        initView();
    }

    private void initVar() {
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        code = intent.getStringExtra("code");
        password = intent.getStringExtra("password");
        ccd = intent.getStringExtra("ccd");
        // Clearing the flag arms the connection listeners: while it is false, a connect posts
        // MSG_REGISTER_SUCCESS and a disconnect posts MSG_REGISTER_FAILED. onConnect sets it back
        // to true, so later reconnects do neither.
        PreferenceUtils.writeFirstLogin(activity, false);
    }

    private void initView() {
        setCommonTitle("注册(2/2)");
        ivHeaderPhoto = (ImageView) findViewById(R.id.iv_header_photo);
        ivHeaderPhoto.setOnClickListener(this);
        layoutMan = findViewById(R.id.layout_man);
        layoutWomen = findViewById(R.id.layout_women);
        layoutBirthday = findViewById(R.id.layout_birthday);
        etNickname = (EditText) findViewById(R.id.et_nickname);
        tvBirthday = (TextView) findViewById(R.id.tv_birthday);

        layoutMan.setOnClickListener(this);
        layoutWomen.setOnClickListener(this);
        layoutBirthday.setOnClickListener(this);

        // Back can cancel the dialog but a touch outside cannot; cancelling only hides it and does
        // not stop messages already queued.
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在注册…");

        AppUtil.clickHideSoftInput(this, findViewById(R.id.layout));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        //选择性别
            case R.id.layout_man:
            	// Tapping the gender already chosen does nothing; switching gives the chosen half
            	// the gray background and the other half the white one.
            	if(gender != 0){
                    gender = 0;
            		layoutMan.setBackgroundResource(R.drawable.bg_left_fillet_gray);
                    layoutWomen.setBackgroundResource(R.drawable.bg_right_fillet_white);
            	}
                break;
            case R.id.layout_women:
            	if(gender != 1){
            		gender = 1;
            		layoutMan.setBackgroundResource(R.drawable.bg_left_fillet_white);
                    layoutWomen.setBackgroundResource(R.drawable.bg_right_fillet_gray);
            	}
                break;
            //选择出生日期
            case R.id.layout_birthday:
                // Uses the Holo light dialog theme when the reported SDK level is above 10,
                // otherwise the app's own dialog style.
                int theme = 0;

                if (AppUtil.getSdkInt() > 10) {
                    theme = android.R.style.Theme_Holo_Light_Dialog;
                } else {
                    theme = R.style.MCTheme_Widget_Dialog;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                long time = System.currentTimeMillis();
                // Starts the picker at the birthday already shown; if the text does not parse, for
                // example while it is still empty, the picker starts at the current time.
                try {
                    time = sdf.parse(tvBirthday.getText().toString()).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                BirthdayPickerDialog dialog = new BirthdayPickerDialog(this, theme, time);
                dialog.setOnSureListener(new BirthdayPickerDialog.OnSureListener() {

                    @Override
                    public void OnSureClick(int year, int month, int date) {
                        // Written without zero padding, so 1990, 5, 3 gives "1990-5-3". The
                        // lenient yyyy-MM-dd parser above accepts that form the next time the
                        // picker opens, and MSG_BACK_REGISTER sends the text unchanged.
                        tvBirthday.setText(year + "-" + month + "-" + date);
                    }
                });
                dialog.show();
                break;

            case R.id.iv_header_photo:
                //上传头像
                modifyUserPhotoDialog = new ChoiceHeaderPhotoDialog(this);
                // The camera and album listeners dismiss the dialog through this field, so it is
                // assigned before show.
                modifyUserPhotoDialog.setOnTakePhotoListener(onTakePhotoListener);
                modifyUserPhotoDialog.setOnAlbumListener(onAlbumListener);

                modifyUserPhotoDialog.show();

                break;

            default:
                break;
        }
    }

    /**
     * @Description : ActionBar右侧点击响应
     */
    @Override
    protected void OnCommonRightViewClick() {
        //验证信息
        String uName = etNickname.getText().toString().replace(" ", "");

        // 检查用户名是否正确
        if (TextUtils.isEmpty(uName)) {
            ToastUtil.showMsg("请填写昵称");
            return;
        }

        // Spaces were already stripped, and each remaining character must be an underscore, a
        // Chinese character, a digit or a letter as RegexUtil judges it. For example, "张三_a1"
        // passes, while "a-b" stops at "-".
        for (int i = 0; i < uName.length(); i++) {
            String s = uName.substring(i, i + 1);
            if (!s.equals("_") &&
                    !RegexUtil.checkChinese(s) &&
                    !RegexUtil.checkDigit(s) &&
                    !RegexUtil.checkLetter(s)) {
                ToastUtil.showMsg("昵称输入格式不正确");
                return;
            }
        }
        if (gender == -1) {
            ToastUtil.showMsg("请选择性别");
            return;
        }
        // Only a crop result whose file path resolved sets headImgPath, so this check also catches
        // a crop that could not be read.
        if (headImgPath == null) {
            ToastUtil.showMsg("请上传头像");
            return;
        }
        // The network work runs from handleBackgroundMessage; birthday is not checked, so an
        // untouched field sends its current text.
        sendEmptyBackgroundMessage(MSG_BACK_REGISTER);
    }

    /**
     * 拍照、相册及裁剪回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @return : void
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED is 0, so a cancelled camera, album or crop screen ends here and
        // headImgPath keeps its earlier value.
        if (resultCode == NONE)
            return;
        // 拍照
        if (requestCode == PHOTOHRAPH) {
            // 设置文件保存路径这里放在根目录下

            File picture = new File(Environment.getExternalStorageDirectory()
                    + "/temp.jpg");

            // Handled before the null-data check because a camera given EXTRA_OUTPUT writes to
            // temp.jpg, the same file onTakePhotoListener named, and may return no Intent.
            readLocalImage(Uri.fromFile(picture));
        }

        if (data == null)
            return;
        // 读取相册缩放图片
        if (requestCode == PHOTOZOOM) {
            // The album returns a content Uri in getData, which goes to the same crop step as a
            // camera picture.
            readLocalImage(data.getData());
        }

        // 处理裁剪图片结果
        if (requestCode == PHOTORESOULT) {
            // The crop screen returns its output Uri under this extra; AppUtil.getRealFilePath
            // turns it into the file path used for both the preview and the upload.
            Uri uri = data.getParcelableExtra("crop_image_uri");

            headImgPath = AppUtil.getRealFilePath(this, uri);
            if (TextUtils.isEmpty(headImgPath)) {
                headImgPath = null; // 读不出文件：仍算未上传头像
            } else {
                // Decoded at full size only for the preview; the upload reads the file from
                // headImgPath.
                Bitmap photo = BitmapFactory.decodeFile(headImgPath);
                ivHeaderPhoto.setImageBitmap(photo);
            }
        }
    }

    /**
     * @return : void
     * @Description : 裁剪本地图片
     */
    private void readLocalImage(Uri uri) {
        // A null Uri starts no crop, so the current avatar stays as it is.
        if (uri != null) {
            startPhotoCrop(uri, null, PHOTORESOULT);
        }
    }

    /**
     * @param uri
     * @param duplicatePath
     * @param reqCode
     * @return : void
     */
    private void startPhotoCrop(Uri uri, String duplicatePath,
                                int reqCode) {
        // Starts the crop screen through this custom action, with the source Uri as an extra; its
        // result arrives in onActivityResult under reqCode, which readLocalImage sets to
        // PHOTORESOULT.
        Intent intent = new Intent("android.intent.action.WC_CROP");
        intent.putExtra("iamge_uri", uri);
        startActivityForResult(intent, reqCode);
    }

    @Override
    public void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        switch (msg.what) {
            case MSG_START_REGISTER:
                progressDialog.show();
                break;

            // Reached only from the first onConnect after registration, so UserManager already
            // holds the new user that addDefaultNotification reads for its openid and money.
            case MSG_REGISTER_SUCCESS:
                progressDialog.dismiss();
                Log.d("tag", "注册成功");
                startActivity(new Intent(this, MainActivity.class));
                addDefaultNotification();
                PreferenceUtils.writePhone(this, phone);
                PreferenceUtils.writePassword(this, password);
                sendEmptyBackgroundMessage(MSG_BACK_HEART_BEAT);
                finish();
                break;

            // Only hides the dialog; nickname, gender, birthday and headImgPath are kept, so
            // tapping the title action again retries from the token request.
            case MSG_REGISTER_FAILED:
                progressDialog.dismiss();
                break;

            default:
                break;
        }
    }

    /**
     *@Description : 添加默认的通知栏消息
     */
    private void addDefaultNotification(){
        // Fixed ids -1 and -2 mark the two welcome messages. Both carry the current user's openid
        // and the time formatted as yyyy-MM-dd HH:mm, and the second quotes the user's money, so
        // getCurrentUser must be non-null here.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SysMessage sysMessage = new SysMessage();
        sysMessage.setId(-1);
        sysMessage.setContent("欢迎加入暖聊,你可以快速找到美女、萌妹子电话聊天！赶紧去试试吧！");
        sysMessage.setTitle("系统通知");
        sysMessage.setLastMofityTime(dateFormat.format(new Date()));
        sysMessage.setOwnOpenId(UserManager.getInstance().getCurrentUser().getOwnOpenid());
        notificationOperator.insert(sysMessage);

        sysMessage = new SysMessage();
        sysMessage.setId(-2);
        sysMessage.setContent("现在赠送你"+UserManager.getInstance().getCurrentUser().getMoney()+"个金币，赶紧去找个人聊天吧。");
        sysMessage.setTitle("系统通知");
        sysMessage.setLastMofityTime(dateFormat.format(new Date()));
        sysMessage.setOwnOpenId(UserManager.getInstance().getCurrentUser().getOwnOpenid());
        notificationOperator.insert(sysMessage);
    }

    @Override
    public void handleBackgroundMessage(Message msg) {
        super.handleBackgroundMessage(msg);

        switch (msg.what) {

            // Runs the first half of the chain: show the dialog, get an upload token, upload
            // headImgPath, then register in the upload callback; every failing branch ends in
            // MSG_REGISTER_FAILED.
            case MSG_BACK_REGISTER:
                //点击注册

                sendEmptyUiMessage(MSG_START_REGISTER);
                // Form values and the city are copied into final locals because the upload
                // callback and its thread read them later.
                final String uName = etNickname.getText().toString();
                final String birthday = tvBirthday.getText().toString();
                // getLocation must return non-null here; a missing city is sent as an empty
                // string, not null.
                BDLocation bdLocation = MCApplication.getLocation();
                String city = bdLocation.getCity();
                if(TextUtils.isEmpty(bdLocation.getCity())){
                    city = "";
                }
                final String c = city;
                GetTokenForRegister task = new GetTokenForRegister();
                final GetTokenForRegister.RegisterForTokenResponse res;
                try {
                    // Blocking request for an upload token; a null, failed or unusable reply ends
                    // the chain with MSG_REGISTER_FAILED, and an AppException does the same in the
                    // catch below.
                    res = task.request(RegisterSecondActivity.this, "norbelix-photo");
                    if(res != null && res.isOk() && res.isUseful()){
                        // 上传头像
                        UploadManager uploadManager = new UploadManager();
                        // Object key built from the returned openid and the current millis, so
                        // openid 42 at millis 1000 gives "42_1000.jpg". The completion handler
                        // passes this key on to RegisterTask, which links the account to the
                        // uploaded avatar.
                        final String key = res.getOpenId()+"_"+System.currentTimeMillis()+".jpg";
                        uploadManager.put(
                                headImgPath,
                                key,
                                res.getToken(),
                                new UpCompletionHandler() {
                                    @Override
                                    public void complete(final String key, final ResponseInfo info,
                                                         JSONObject response) {
                                        // RegisterTask.request blocks, so it runs on a thread of
                                        // its own rather than on the thread that delivers the
                                        // upload callback.
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // 注册
                                                try {
                                                    // No response info, or any status other than 200,
                                                    // counts as a failed upload, and registration is not
                                                    // attempted.
                                                    if(info == null || info.statusCode != 200){
                                                        sendEmptyUiMessage(MSG_REGISTER_FAILED);
                                                        return;
                                                    }
                                                    RegisterTask task = new RegisterTask();
                                                    RegisterTask.RegisterResponse resp = task.request(RegisterSecondActivity.this,uName, phone, password, birthday,
                                                            gender + "", AppUtil.getImei(RegisterSecondActivity.this), ccd,
                                                            code, c, res.getOpenId(), key);
                                                    // The user must be stored before MSG_EASEMOB_LOGIN
                                                    // is posted, because that step reads the SDK
                                                    // credentials from it.
                                                    if (resp != null && resp.isOk() && resp.isUseful()) {
                                                        User user = resp.getUser();
                                                        UserManager.getInstance().setCurrentUser(user);
                                                        sendEmptyBackgroundMessage(MSG_EASEMOB_LOGIN);
                                                    }else{
                                                        sendEmptyUiMessage(MSG_REGISTER_FAILED);
                                                    }
                                                } catch (AppException e) {
                                                    e.printStackTrace();
                                                    sendEmptyUiMessage(MSG_REGISTER_FAILED);
                                                }
                                            }
                                        }).start();
                                    }
                                }, null);
                    } else {
                        sendEmptyUiMessage(MSG_REGISTER_FAILED);
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    sendEmptyUiMessage(MSG_REGISTER_FAILED);
                }
                break;
            case MSG_BACK_HEART_BEAT:
                // Starts the heartbeat connection only once; if the manager is already
                // initialised, it is left as it is.
                if(!HeartBeatManager.getInstance().isInit()){
                    HeartBeatManager.getInstance().start(new InetSocketAddress("heartbeat.chatapp.example", 12306));
                }
                break;

            case MSG_EASEMOB_LOGIN:
                //云通讯SDK登录
                final User user = UserManager.getInstance().getCurrentUser();
                if(user != null){
                    // Both branches build the same ECInitialize parameters; if the SDK is not yet
                    // initialised, this happens in onInitialized, otherwise at once.
                    if(!ECDevice.isInitialized()){
                        Log.d("tag", "sdk正在初始化");
                        ECDevice.initial(RegisterSecondActivity.this, new ECDevice.InitListener() {

                            @Override
                            public void onInitialized() {
                                Log.d("tag","云通讯SDK 初始化成功");
                                params = new ECInitialize();

                                //参数设置
                                params.setServerIP("https://app.cloopen.com");
                                params.setServerPort(8883);
                                Log.d("tag", "sid="+user.getSid()+",subid="+user.getSubId());
                                // The account sid, sub-account id and both tokens all come from
                                // the User returned by RegisterTask.
                                params.setSid(user.getSid());
                                params.setSidToken(user.getSidToken());
                                params.setSubId(user.getSubId());
                                params.setSubToken(user.getSubToken());
                                //注册连接状态监听器
                                params.setOnECDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {

                                    @Override
                                    public void onDisconnect(ECError error) {
                                        Log.d("tag","SDK与云通讯平台连接失败");
                                        if(!PreferenceUtils.readFirstLogin(activity)){// 尚未连上过：注册后的登录失败
                                            sendEmptyUiMessage(MSG_REGISTER_FAILED);
                                        }
                                    }

                                    @Override
                                    public void onConnect() {
                                        Log.d("tag","SDK与云通讯平台连接成功");
                                        // Only the first connect since initVar reports success;
                                        // writing true afterwards keeps a later reconnect from
                                        // opening MainActivity again.
                                        if(!PreferenceUtils.readFirstLogin(activity)){
                                            sendEmptyUiMessage(MSG_REGISTER_SUCCESS);
                                            PreferenceUtils.writeFirstLogin(activity, true);
                                        }

                                    }
                                });


                                // Gives the SDK the nickname and a PendingIntent for
                                // VoiceInCallActivity; FLAG_UPDATE_CURRENT with request code 0
                                // reuses one PendingIntent and refreshes its extras.
                                VoipCallUserInfo voipCallUserInfo = new VoipCallUserInfo();
                                voipCallUserInfo.setNickName(user.getUserName());
                                params.setVoipCallUserInfo(voipCallUserInfo);

                                Intent intent = new Intent(RegisterSecondActivity.this, VoiceInCallActivity.class);
                                PendingIntent pendingIntent = PendingIntent.getActivity(RegisterSecondActivity.this, 0, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                params.setPendingIntent(pendingIntent);
                                params.setOnECVoipListener(onVoipListener);
                                //调用sdk登录并且注册连接状态监听器

                                ECDevice.login(params);
                            }
                            @Override
                            public void onError(Exception e) {
                                // Undoes the partial initialisation, so a later attempt goes
                                // through the uninitialised branch again.
                                ECDevice.unInitial();
                                Log.d("tag","云通讯SDK 初始化失败");
                                sendEmptyUiMessage(MSG_REGISTER_FAILED);

                            }
                        });
                    }else{
                        Log.d("tag", "sdk正在初始化");
                        // Already initialised: a new ECInitialize replaces the static params, and
                        // login runs right away on this handler.
                        params = new ECInitialize();

                        //参数设置
                        params.setServerIP("https://app.cloopen.com");
                        params.setServerPort(8883);
                        Log.d("tag", "sid="+user.getSid()+",subid="+user.getSubId());
                        params.setSid(user.getSid());
                        params.setSidToken(user.getSidToken());
                        params.setSubId(user.getSubId());
                        params.setSubToken(user.getSubToken());
                        //注册连接状态监听器
                        params.setOnECDeviceConnectListener(new ECDevice.OnECDeviceConnectListener() {

                            @Override
                            public void onDisconnect(ECError error) {
                                Log.d("tag","SDK与云通讯平台连接失败");
                                if(!PreferenceUtils.readFirstLogin(activity)){// 尚未连上过：注册后的登录失败
                                    sendEmptyUiMessage(MSG_REGISTER_FAILED);
                                }
                            }

                            @Override
                            public void onConnect() {
                                Log.d("tag","SDK与云通讯平台连接成功");
                                if(!PreferenceUtils.readFirstLogin(activity)){
                                    sendEmptyUiMessage(MSG_REGISTER_SUCCESS);
                                    PreferenceUtils.writeFirstLogin(activity, true);
                                }

                            }
                        });

                        VoipCallUserInfo voipCallUserInfo = new VoipCallUserInfo();
                        voipCallUserInfo.setNickName(user.getUserName());
                        params.setVoipCallUserInfo(voipCallUserInfo);
                        Intent intent = new Intent(this, VoiceInCallActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        params.setPendingIntent(pendingIntent);
                        params.setOnECVoipListener(onVoipListener);
                        //调用sdk登录并且注册连接状态监听器
                        ECDevice.login(params);
                    }

                }
                break;
            default:
                break;

        }
    }

    private View.OnClickListener onTakePhotoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The camera writes the full picture to temp.jpg at the external storage root;
            // onActivityResult rebuilds that same path instead of reading the returned Intent.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // 指定调用相机拍照后照片的储存路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
                    new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
            startActivityForResult(intent, PHOTOHRAPH);
            // The capture request is already started, so dismissing the chooser does not affect
            // the result sent to this activity.
            modifyUserPhotoDialog.dismiss();
        }
    };


    private View.OnClickListener onAlbumListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            modifyUserPhotoDialog.dismiss();
            // ACTION_PICK over external images; the chosen Uri returns under PHOTOZOOM.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            startActivityForResult(intent, PHOTOZOOM);
        }
    };

    /**
     * Crop size starts at the shorter screen side, capped at 640, then shrinks to the picture's
     * shorter side if that is smaller. For example, a 720x1280 screen gives 640, and a 500x800
     * picture lowers it to 500; if the path or bounds cannot be read, the screen-based size stays.
     */
    public void startPhotoZoom(Context mContext, Uri uri) {
        int size = 0;
        int[] s = AppUtil.getScreenSize(mContext);
        if (s[0] > s[1]) {
            size = s[1];
        } else {
            size = s[0];
        }
        if (size > 640) {
            size = 640;
        }

        String path = AppUtil.getRealFilePath(mContext, uri);
        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.Options options = AppUtil.getBitmapOptions(path);
            if (options != null) {
                int w = 0;
                if (options.outWidth > options.outHeight) {
                    w = options.outHeight;
                } else {
                    w = options.outWidth;
                }
                if (w < size) {
                    size = w;
                }

            }
        }

        // Requests a square crop from the system crop action, written out as JPEG and scaled to
        // size by size; the result comes back under PHOTORESOULT.
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        // return-data false keeps the bitmap out of the result Intent; mContext must be an
        // Activity, because the request is started through a cast to one.
        intent.putExtra("return-data", false);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection

        intent.putExtra("scale", true);
        ((Activity) mContext).startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * The extra keys must match the ones initVar reads, or the second screen receives nulls.
     */
    public static Intent createIntent(Context context, String phone, String code, String ccd, String password) {
        Intent intent = new Intent(context, RegisterSecondActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("code", code);
        intent.putExtra("ccd", ccd);
        intent.putExtra("password", password);
        return intent;
    }



    /**
     * Handed to the SDK in both login branches; only onCallEvents acts, and the other callbacks
     * just log.
     */
    public OnVoipListener onVoipListener = new OnVoipListener(){

        @Override
        public void onSwitchCallMediaTypeResponse(String callId,
                                                  ECDevice.CallType callType) {
            Log.d("tag", "收到对方响应切换音视");
        }

        @Override
        public void onSwitchCallMediaTypeRequest(String callId,
                                                 ECDevice.CallType callType) {
            Log.d("tag", "收到对方请求切换音视频");
        }

        @Override
        public void onFirewallPolicyEnabled() {
            Log.d("tag", "双方通话如果是p2p 则回调");
        }

        @Override
        public void onDtmfReceived(String callId, char dtmf) {
            Log.d("tag", "收到对方发送dtmf 回调");
        }

        @Override
        public void onCallVideoRatioChanged(String callId, int width, int height) {
            Log.d("tag", "对方视频分辨率发生改变回调");
        }

        @Override
        public void onCallMediaInitFailed(String callId, int reason) {
            Log.d("tag", "媒体初始化失败回调");
        }

        @Override
        public void onCallEvents(VoipCall call) {
            Log.d("tag","呼叫状态回调");
            // The broadcast is limited to this app's package and carries the SDK reason plus a
            // numeric callstate: 1 alerting, 2 proceeding, 3 answered, 4 failed, 5 released. Any
            // other state sends the broadcast without a callstate extra.
            Intent intent = new Intent("cn.norbelix.callstate");
            intent.setPackage(MCApplication.getContext().getPackageName());
            int reason = call.getReason();
            intent.putExtra("reason", reason);
            switch (call.getEcCallState()) {
                case ECallReleased:
                    Log.d("tag","结束当前通话");
                    intent.putExtra("callstate", 5);
                    break;
                case ECallProceeding:
                    Log.d("tag","呼叫中");
                    intent.putExtra("callstate", 2);
                    break;
                case ECallAlerting:
                    Log.d("tag","对方振铃");
                    intent.putExtra("callstate", 1);
                    break;
                case ECallAnswered:
                    Log.d("tag","接受了呼叫应");
                    intent.putExtra("callstate", 3);
                    break;
                case ECallFailed:
                    intent.putExtra("callstate", 4);
                    Log.d("tag", "呼叫失败");
                    break;
                default:
                    break;
            }
            MCApplication.getContext().sendBroadcast(intent);
        }
    };
}
