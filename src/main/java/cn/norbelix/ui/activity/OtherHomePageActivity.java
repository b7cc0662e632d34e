/*
 * Shows another user's profile and lets the viewer call, follow, block, report and leave a
 * recorded voice message. onCreate first fills the screen from the User passed in the intent. It
 * then posts delayed background messages that fetch the full profile and the follow relation.
 * Background cases do the network or file work and answer with UI codes, and handleUiMessage turns
 * those codes into view updates, dialogs and toasts. Fields such as user, signVoicePath,
 * isInBlackBook and voiceTime are written on one side and read on the other. The labels of the
 * follow and blacklist buttons also serve as their state, so clicks branch on the text last set.
 */
package cn.norbelix.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.MCWorkerFragmentActivity;
import cn.norbelix.core.FolderManager;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.SuperAbility;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.AttentionCancelTask;
import cn.norbelix.protocol.AttentionRemoveBlackTask;
import cn.norbelix.protocol.AttentionReportTask;
import cn.norbelix.protocol.AttentionToBlackTask;
import cn.norbelix.protocol.AttentionToTask;
import cn.norbelix.protocol.AttentionRelationCheckTask;
import cn.norbelix.protocol.GetToken;
import cn.norbelix.protocol.RequestUserTask;
import cn.norbelix.protocol.UploadStayVoiceTask;
import cn.norbelix.ui.adapter.PhotosGridAdapter;
import cn.norbelix.ui.dialog.AddToBlackDiaglog;
import cn.norbelix.ui.dialog.AttentionCancelDiaglog;
import cn.norbelix.ui.dialog.CallNoMoneyDiaglog;
import cn.norbelix.ui.dialog.ReportDiaglog;
import cn.norbelix.ui.dialog.SelectSuperAbilityDiaglog;
import cn.norbelix.ui.widgets.CustomProgressDialog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.AsyncImageLoader;
import cn.norbelix.utils.PicassoUtils;
import cn.norbelix.voice.core.MediaRecorderImpl;
import cn.norbelix.voice.core.PlayOnlineAudio;
import cn.norbelix.voice.core.VoiceUtil;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wangpai.framework.base.AppException;
import com.wangpai.framework.base.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Takes button clicks through onClick and async bitmap results through imageLoaded. The integer
 * constants below are the what codes passed between handleBackgroundMessage and handleUiMessage.
 */
public class OtherHomePageActivity extends MCWorkerFragmentActivity implements View.OnClickListener,AsyncImageLoader.ImageCallback{
	/**
	 * BACK codes are handled in handleBackgroundMessage. The START, SUCCESS, SUC and FAILED codes
	 * go to handleUiMessage and carry the result of a request.
	 */
	private final int MSG_BACK_REQUEST_USER = 1;
	private final int MSG_START_REQUEST_USER = 2;
	private final int MSG_REQUEST_USER_SUCCESS = 3;
	private final int MSG_REQUEST_USER_FAILED = 4;
	private final int MSG_BACK_CHECK_USER_FORCE = 5;
	private final int MSG_START_CHECK_USER_FORCE = 6;
	private final int MSG_CHECK_USER_FORCE_SUCCESS = 7;
	private final int MSG_CHECK_USER_FORCE_FAILED = 8;
	private final int MSG_BACK_SEND_VOICE_FILE = 9;
	private final int MSG_START_SEND_VOICE_FILE = 10;
	private final int MSG_SEND_VOICE_FILE_SUCCESS = 11;
	private final int MSG_SEND_VOICE_FILE_FAILED = 12;
	private final int MSG_BACK_ADD_CARE = 13;
	private final int MSG_BACK_CANCEL_CARE = 17;
	private final int MSG_BACK_CANCEL_CARE_SUC = 18;
	private final int MSG_START_ADD_CARE = 14;
	private final int MSG_ADD_CARE_SUCCESS = 15;
	private final int MSG_ADD_CARE_FAILED = 16;
	private final int MSG_ADD_TO_BLACK = 19;
	private final int MSG_ADD_TO_BLACK_SUC = 20;
	private final int MSG_ADD_TO_REPORT = 21;
	private final int MSG_ADD_TO_REPORT_SUC = 22;
	
	/**
	 * These static codes continue the numbering after the instance codes, so every what value in
	 * the class stays distinct across both handlers.
	 */
	private static final int MSG_MIN_VOICE_LENGTH = 23;
	private static final int VOICE_DOWNLOAD = 24;
	private static final int REMOVE_BLACK = 26;
	private static final int REMOVE_BLACK_SUC = 27;
	private static final int UPDATE_TIME = 28;
	private static final int SEND_VOICE_SUC = 29;
	private static final int SEND_VOICE = 30;
	private static final int SEND_VOICE_FAIL = 31;
	private static final int SHOW_VOICE_SIGN_VIEW = 32;
	
	/**
	 * Minimum message length in whole seconds. It is compared against voiceTime, which rounds the
	 * hold time up by adding one.
	 */
	private static final int MIN_VOICE_LENTH = 3;
	
	/**
	 * Starts the voice upload chain: an upload token, then the file upload, then registration of
	 * the uploaded key with the server.
	 */
	public static final int GET_TOKEN = 33;
	
	/**
	 * The profile being viewed. It starts as the parcel from the intent and is replaced by the
	 * fetched copy on MSG_REQUEST_USER_SUCCESS. Background requests read its openid.
	 */
	private User user;
	
	/**
	 * Whether the viewer has blocked this user. It is set from the profile response on the
	 * background side and read when the more popup is built, to pick the blacklist label.
	 */
	private boolean isInBlackBook;
	
	private ViewPager vp_photo;
	
	private ImageView ivBack;
	private ImageView ivMore;
	private RelativeLayout layoutHeader;
	private ImageView ivGender;
	private ImageView ivVoice;
	private TextView tvName;
	private TextView tvAge;
	private TextView tvCity;
	private TextView tvLastLoginTime;
	private TextView tvFanseNum;
	private TextView tvGlamorNum;
	private TextView tvPhoneCount;
	private TextView tvSign;
	
	private TextView tvCall;
	private TextView tvMesssage;
	private TextView tvCare;
	private TextView tvTalkPrice;
	private LinearLayout layoutSuper;
	
	private TextView blackBook;
	
	private TextView recordTip;
	private View recordView;
	/**
	 * A single Timer for the whole activity. Every press of the message button schedules a new
	 * ticking task on it, and onDestroy cancels it.
	 */
	private Timer timerRecord;
	private ImageView ivRecordAnimation;
	private TextView recordTime;
	
	private GridView gridView;
	private TextView tv_album;
	
	/**
	 * Recreated on every tap of the more button; the report and black click cases dismiss the
	 * latest one.
	 */
	PopupWindow pop;
	
	private CustomProgressDialog progressDialog; 
	
	private AddToBlackDiaglog blackDiaglog;
	
	private ReportDiaglog reportDiaglog;
	
	private PlayOnlineAudio play;
	
	 private MediaRecorderImpl record;
	 
	 /**
	  * Path of the current recording. It is chosen at touch down, then either deleted on a
	  * cancelled release or read by GET_TOKEN for upload.
	  */
	 private String recordFilePath;
	 
	 /**
	  * Logged-in user captured in initView. Background requests sign with its openid and secret
	  * code. The profile, follow-check and follow cases skip the network when it is null.
	  */
	 private User currentUser;
	 
	 private View headIconImage;
	 
	 /**
	  * Vertical swipe threshold in pixels, converted from 80dp by AppUtil.dip2px. On a screen
	  * where that gives 160 px, a slide of more than 160 px upward arms the cancel.
	  */
	 private int triggerDistance;
	 
	 /**
	  * Picture paths for the photo pager. They are appended on every loadBigHeadIcon call.
	  */
	 private List<String> urls = new ArrayList<String>();
	 
	 /**
	  * Only the pages whose image loaded, kept in the order the loads completed. This list is what
	  * the pager adapter serves.
	  */
	 private List<View> views = new ArrayList<View>();
	 
	/**
	 * Serves pre-built pages from views. instantiateItem attaches the stored view and returns that
	 * same view as the page key, and isViewFromObject matches by identity. Pages are reattached on
	 * scroll, never re-inflated.
	 */
	private PagerAdapter adapter = new PagerAdapter() {
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getCount() {
			return views.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			
			return views.get(position);
		}
	};

	int minute;
	 
	 /**
	  * Order matters here. initView needs the content view, and initUserData inside it needs user
	  * from initVar. The profile fetch is posted at 200 ms and the follow check at 500 ms.
	  */
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_homepage);
		initVar();
		initView();
		sendEmptyBackgroundMessageDelayed(MSG_BACK_REQUEST_USER, 200);
		sendEmptyBackgroundMessageDelayed(MSG_BACK_CHECK_USER_FORCE, 500);
	}
	
	private void initVar() {
		// The intent must carry a User under the key that createIntent uses. initUserData
		// dereferences it with no null check.
		user = getIntent().getParcelableExtra("user");
		triggerDistance = AppUtil.dip2px(this, 80);
	}
	
	private AnimationDrawable animationDrawable;
	
	@SuppressLint("CutPasteId")
	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivMore = (ImageView) findViewById(R.id.iv_more);
		
		vp_photo = (ViewPager) findViewById(R.id.vp_photo);
		layoutHeader = (RelativeLayout) findViewById(R.id.layout_header);
		int[] ss = AppUtil.getScreenSize(this);
		// Uses ss[0] for both sides, so the photo header is a square.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ss[0], ss[0]);
		layoutHeader.setLayoutParams(params);
		ivGender = (ImageView) findViewById(R.id.sex);
		ivVoice = (ImageView) findViewById(R.id.iv_voice);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvAge = (TextView) findViewById(R.id.age);
		tvCity = (TextView) findViewById(R.id.tv_city);
		tvLastLoginTime = (TextView) findViewById(R.id.tv_last_login_time);
		tvFanseNum = (TextView) findViewById(R.id.tv_fans_num);
		tvGlamorNum = (TextView) findViewById(R.id.tv_glamour_num);
		tvPhoneCount = (TextView) findViewById(R.id.tv_phone_count);
		tvSign = (TextView) findViewById(R.id.tv_signature);
		tvCall = (TextView) findViewById(R.id.tv_call);
		Drawable drawable = getResources().getDrawable(R.drawable.img_otherhome_call_normal);
		// setCompoundDrawables draws nothing unless the drawable has bounds. That is why every
		// icon swap in this class calls setBounds first.
		drawable.setBounds(0, 0, iconWH(), iconWH());
		tvCall.setCompoundDrawables(drawable, null, null, null);
		tvMesssage = (TextView) findViewById(R.id.tv_message);
		Drawable drawableMkf = getResources().getDrawable(R.drawable.img_otherhome_mkf_normal);
		drawableMkf.setBounds(0, 0, iconWH2(), iconWH());
		tvMesssage.setCompoundDrawables(drawableMkf, null, null, null);
		tvCare = (TextView) findViewById(R.id.tv_care);
		tvTalkPrice = (TextView) findViewById(R.id.tv_talkprice);
		layoutSuper = (LinearLayout) findViewById(R.id.layout_super);
		recordView = findViewById(R.id.record);
		recordTip = (TextView) findViewById(R.id.canceltip);
		ivRecordAnimation = (ImageView) findViewById(R.id.iv_voice_record);
		// Takes the record animation from the ImageView's drawable. The cast needs the layout to
		// give that view an AnimationDrawable.
		recordAnimation = (AnimationDrawable) ivRecordAnimation.getDrawable();
		recordTime = (TextView) findViewById(R.id.time);
		
		gridView = (GridView) findViewById(R.id.gridView);
		tv_album = (TextView) findViewById(R.id.tv_album);
		
		
		headIconImage = findViewById(R.id.iv_head);
		
		timerRecord = new Timer();
		
		
		ivBack.setOnClickListener(this);
		ivMore.setOnClickListener(this);
		ivVoice.setOnClickListener(this);
		tvCall.setOnClickListener(this);
		setMessageBtnListener();
		// One progress dialog is shared by the profile load, follow changes and voice sending.
		// Each use overwrites its message.
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);    
		progressDialog.setCancelable(true); 
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("提示");   
		progressDialog.setMessage("正在获取用户信息…");
		play = new PlayOnlineAudio(this);
		
		// This background animation runs while the voice introduction plays. Refreshes stop it so
		// it starts idle.
		animationDrawable = (AnimationDrawable) ivVoice.getBackground();
		animationDrawable.stop();
		
		// On the viewer's own profile, the bottom action bar and the more button are hidden.
		// updateView also leaves the bar hidden for self.
		if (isUserSelf()) {
			findViewById(R.id.layout_bottom).setVisibility(View.GONE);
			ivMore.setVisibility(View.GONE);
		}
		
		currentUser = UserManager.getInstance().getCurrentUser();
		
		// Shows the intent data at once. updateView later overwrites it with the fetched profile.
		initUserData();
	}
	
	private int iconWH() {
		return (int)getResources().getDimension(R.dimen.dpother);
	}

	private int iconWH2() {
		return (int)getResources().getDimension(R.dimen.dpother_sm);
	}
	
	/**
     *页面展示信息
     */
    private void initUserData(){
		// Each field is set only when the intent data has it, so layout defaults remain for
		// missing values.
		if(!TextUtils.isEmpty(user.getUserName())){
			tvName.setText(parseName(user.getUserName()));
		}
		
		if(!TextUtils.isEmpty(user.getCity())){
			tvCity.setText(user.getCity());
		}
		
		if (!TextUtils.isEmpty(user.getCity())) {
			tvCity.setText(user.getCity());
		}
		
		if (!TextUtils.isEmpty(user.getDescription())) {
			((ViewGroup)tvSign.getParent()).setVisibility(View.VISIBLE);
			tvSign.setText(user.getDescription());
		}
		
		// The gender icon and its background are set only when the age is positive. Gender 0 picks
		// the male images and any other value the female ones.
		if(user.getAge() > 0){
			tvAge.setText(user.getAge()+"");
			if(user.getGender() == 0){
				ivGender.setImageResource(R.drawable.img_male);
				((ViewGroup)ivGender.getParent()).setBackgroundResource(R.drawable.img_bg_male);
			}else{
				ivGender.setImageResource(R.drawable.img_female);
				((ViewGroup)ivGender.getParent()).setBackgroundResource(R.drawable.bg_female);
			}
		}
    }
    
    private int preY;
    private int y;
    
    /**
     * Press-and-hold recording on the message button. Touch down starts recording, sliding up past
     * triggerDistance arms a cancel, and release either deletes the file or starts the upload.
     */
    private void setMessageBtnListener() {
    	tvMesssage.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tvMesssage.setTextColor(Color.parseColor("#9a9a9a"));
					Drawable drawable = getResources().getDrawable(R.drawable.img_otherhome_mkf_press);
					drawable.setBounds(0, 0, iconWH2(), iconWH());
					tvMesssage.setCompoundDrawables(drawable, null, null, null);
					
					// y is the touch-down Y and stays fixed for the gesture, while preY holds the
					// previous sample. Both are reset to 0 on release.
					y = (int) ev.getY();
					preY = y;
					// The file name comes from the current time in milliseconds, so each press
					// writes a new file in the voice cache folder.
					recordFilePath = FolderManager.IMAGE_VOICE_CACHE_FOLDER + VoiceUtil.createRecordFile(System.currentTimeMillis() + "");
					voiceStartTime = System.currentTimeMillis();
					record = new MediaRecorderImpl(recordFilePath);
					// start() runs before record.start(), so the overlay and ticker appear as the
					// recorder begins.
					start();
					recordTip.setText("上滑，取消录音");
					record.start();
					break;
				case MotionEvent.ACTION_MOVE:
					int currY = (int) ev.getY();
					// If a move arrives while y is still 0 from the last release, the first move
					// becomes the reference point.
					if (y == 0) {
						y = (int) ev.getY();
						preY = y;
					}
					
					// Y grows downward, so y - currY is the distance moved up. With a 160 px
					// threshold, down at 400 and a move to 200 gives 200 > 160. continueRecord
					// then goes false, which ends the tick loop, and the tip asks the user to
					// release to cancel.
					if (y - currY > triggerDistance) {
						LogUtil.e("OtherHomePageActivity", "onMove,type:1");
						continueRecord = false;
						recordTip.setText("松开手指，取消发送");
					}
					
					if (currY - y > triggerDistance) {
						LogUtil.e("OtherHomePageActivity", "onMove,type:2");
					}
					
					// Entered when the previous sample was more than the threshold above the start
					// and the current one is back within it, meaning the finger slid back down.
					// The tip then returns to the slide-up hint.
					if (y - preY > triggerDistance) {
						if (y - currY < triggerDistance) {
							LogUtil.e("OtherHomePageActivity", "onMove,type:3");
							recordTip.setText("手指上滑，取消发送");
						} 
					}
					
					if (preY - y > triggerDistance) {
						if (currY - y < triggerDistance) {
							LogUtil.e("OtherHomePageActivity", "onMove,type:4");
						}
					}
					
					// Updated after the checks, so the next move compares against this sample.
					preY = currY;
					
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					tvMesssage.setTextColor(Color.parseColor("#3dc82d"));
					Drawable drawableNormal = getResources().getDrawable(R.drawable.img_otherhome_mkf_normal);
					drawableNormal.setBounds(0, 0, iconWH2(), iconWH());
					tvMesssage.setCompoundDrawables(drawableNormal, null, null, null);
					int currY1 = (int) ev.getY();
					// Cancel path, taken on release more than the threshold above the start. The
					// recorder is stopped and the partial file deleted, so nothing is uploaded.
					if (y - currY1 > triggerDistance) {
						LogUtil.e("OtherHomePageActivity", "onUp,type:1");
						stop();
						if (record != null) {
							record.stop();
						}
						File file = new File(recordFilePath);
						if (file.exists()) {
							file.delete();
						}
					}
					
					if (currY1 - y > triggerDistance) {
						LogUtil.e("OtherHomePageActivity", "onUp,type:2");
					}
					
					// Send path, taken on release less than the threshold above the start or
					// anywhere below it. It stops the recorder and measures the length.
					if (y - currY1 < triggerDistance) {
						LogUtil.e("OtherHomePageActivity", "onUp,type:3");
						stop();
						if (record != null) {
							record.stop();
						}
						
						// Seconds held, truncated and then plus one. A 2400 ms hold gives 2 + 1 =
						// 3, which meets MIN_VOICE_LENTH. A 1900 ms hold gives 1 + 1 = 2, which
						// shows the too-short toast.
						voiceTime = (System.currentTimeMillis() - voiceStartTime) / 1000 + 1;
						if (voiceTime >= MIN_VOICE_LENTH) {
							// GET_TOKEN is handled on the background side and uploads the file at
							// recordFilePath.
							sendEmptyBackgroundMessage(GET_TOKEN);
						} else {
							sendEmptyUiMessage(MSG_MIN_VOICE_LENGTH);
						}
					}
					
					if (currY1 - y < triggerDistance) {
						LogUtil.e("OtherHomePageActivity", "onUp,type:4");
					}
					preY = 0;
					y = 0;
					break;

				default:
					break;
				}
				// Consuming every event keeps the move and up events of the gesture coming to this
				// listener.
				return true;
			}
		});
	}
    
    /**
     * Shows the overlay and starts a ticker. After one second, a TimerTask loops while
     * continueRecord is true and posts UPDATE_TIME each second. Setting continueRecord false in
     * stop, in the cancel slide or in onDestroy ends the loop.
     */
    private void start() {
    	continueRecord = true;
    	recordTime.setText("0''");
    	recordView.setVisibility(View.VISIBLE);
    	recordAnimation.start();
    	
    	timerRecord.schedule(new TimerTask() {
			
			@Override
			public void run() {
				while (continueRecord) {
					sendEmptyUiMessage(UPDATE_TIME);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}, 1000);
    }
    
    /**
     * Ends only the overlay, animation and ticker. Callers stop the recorder themselves.
     */
    private void stop() {
    	continueRecord = false;
    	recordView.setVisibility(View.GONE);
    	recordAnimation.stop();
    	recordTime.setText("0''");
    }
    
    /**
     * 显示更多popupwindow
     *@param view
     */
	private void showPop(View view) {
		// blackBook is rebound to the new popup's label each time. It shows the remove text when
		// isInBlackBook is set, and onClick later reads that text to choose between adding and
		// removing a block.
		pop = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View layout = getLayoutInflater().inflate(R.layout.view_report_black_pop, null);
		if(pop == null || layout == null){
			return;
		}
		layout.findViewById(R.id.report).setOnClickListener(this);
		blackBook = (TextView) layout.findViewById(R.id.black);
		blackBook.setOnClickListener(this);
		if(isInBlackBook){
			blackBook.setText("解绑黑名单");
		}
		pop.setContentView(layout);
		// A non-null background lets outside touches dismiss the popup, together with
		// setOutsideTouchable.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(view, 0, 20);
	}
	
	/**
	 * Builds the intent this activity expects. The User goes in as a Parcelable extra, which
	 * initVar reads back with getParcelableExtra.
	 */
	public  static Intent createIntent(Context context,User user){
		Intent intent = new Intent(context, OtherHomePageActivity.class);
		intent.putExtra("user", user);
		return intent;
	}
	
	/**
	 * The per-minute cost is the talk price plus the chosen ability's price. For example, a talk
	 * price of 10 and an ability at 5 against a balance of 12 gives 15 > 12, so the no-money
	 * dialog offers the wallet instead of starting a call.
	 */
	private void call(SuperAbility ability) {
		int money = user.getTalkPrice();
		if (ability != null) {
			money += ability.getPrice();
		}
		if (money > currentUser.getMoney()) {
			CallNoMoneyDiaglog dialog = new CallNoMoneyDiaglog(this);
			dialog.setOnSureListener(new CallNoMoneyDiaglog.OnSureListener() {
				
				@Override
				public void OnSureClick() {
					startActivity(new Intent(OtherHomePageActivity.this, MyWalletActivity.class));
				}
			});
			dialog.show();
		} else {
			// Disables the button for one second so a double tap cannot open two call screens.
			tvCall.setClickable(false);
			tvCall.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					tvCall.setClickable(true);
				}
			}, 1000);
			startActivity(VoiceCallActivity.createIntent(this, false, user, ability, user.getSid()));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_call:
			// Any network type other than 3 only shows a notice; the call flow still continues
			// below.
			if (AppUtil.getNetworkType(this) != 3) {
				ToastUtil.showMsg("请在WIFI环境下使用");
			}
			// A getIsOnline() value of 1 ends the click with a toast and no call.
			if (user.getIsOnline() == 1) {
				ToastUtil.showMsg("对方不在线，请留言");
				break;
			} else {
				// Without abilities the call starts at once. With abilities, the picker reports a
				// position, and a negative position means call without an ability.
				final ArrayList<SuperAbility> sas = user.getSuperAbilitys();
				if (sas == null || sas.isEmpty()) {
					call(null);
				} else {
					final SelectSuperAbilityDiaglog dialog = new SelectSuperAbilityDiaglog(this, sas, user.getTalkPrice());
					dialog.setOnSelectListener(new SelectSuperAbilityDiaglog.OnSelectListener() {
						
						@Override
						public void onSelect(int selectPos) {
							dialog.dismiss();
							if (selectPos >= 0) {
								call(sas.get(selectPos));
							} else {
								call(null);
							}
						}
					});
					dialog.show();
				}
			}
			
			break;
		case R.id.tv_care:
			// The current label decides the action. The follow label starts a follow request, and
			// any other label asks to confirm unfollowing.
			final String value = ((TextView)v).getText().toString();
			if (TextUtils.equals("关注", value)) {
				sendEmptyBackgroundMessage(MSG_BACK_ADD_CARE);
			} else {
				AttentionCancelDiaglog dialog = new AttentionCancelDiaglog(this, user.getUserName());
				dialog.setOnSureListener(new AttentionCancelDiaglog.OnSureListener() {
					
					@Override
					public void OnSureClick() {
						// Shows the progress dialog before the unfollow request runs on the
						// background side.
						sendEmptyUiMessage(MSG_START_ADD_CARE);
						sendEmptyBackgroundMessage(MSG_BACK_CANCEL_CARE);
					}
				});
				dialog.show();
			}
			break;
		case R.id.iv_voice:
			// signVoicePath is filled by the VOICE_DOWNLOAD case. Until that finishes, a tap does
			// nothing.
			if (!TextUtils.isEmpty(signVoicePath)) {
				play.playUrl(signVoicePath,animationDrawable);
			}
			break;
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.iv_more:
			showPop(v);
			break;
		case R.id.report:
			if (pop != null) {
				pop.dismiss();
			}
			// The report dialog is built once and reused. MSG_ADD_TO_REPORT reads its getTypeId()
			// when it sends the report.
			if(reportDiaglog == null){
				reportDiaglog = new ReportDiaglog(this);
				reportDiaglog.setOnSureListener(new ReportDiaglog.OnSureListener() {
					
					@Override
					public void OnSureClick() {
						sendEmptyBackgroundMessage(MSG_ADD_TO_REPORT);
					}
				});
			}
			reportDiaglog.show();
			break;
		case R.id.black:
			if (pop != null) {
				pop.dismiss();
			}
			// The add label shows a confirm dialog before blocking. Any other label removes the
			// block at once, without confirmation.
			if(TextUtils.equals(blackBook.getText().toString(), "加入黑名单")){
				if (blackDiaglog == null) {
					blackDiaglog = new AddToBlackDiaglog(this);
					blackDiaglog.setOnSureListener(new AddToBlackDiaglog.OnSureListener() {
						
						@Override
						public void OnSureClick() {
							sendEmptyBackgroundMessage(MSG_ADD_TO_BLACK);
						}
					});
				}
				blackDiaglog.show();
				
			}else{
				sendEmptyBackgroundMessage(REMOVE_BLACK);
			}
			break;
		default:
			break;
		}
	}

	
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		// UI-side end of each request. It turns the codes posted from handleBackgroundMessage into
		// view changes and toasts.
		switch (msg.what) {
		case MSG_START_REQUEST_USER:
			progressDialog.show();
			break;
		case MSG_REQUEST_USER_SUCCESS:
			progressDialog.dismiss();
			// Replaces user with the fetched profile before updateView, which reads that field
			// throughout.
			if (msg.obj != null && msg.obj instanceof User) {
				User userInfo = (User) msg.obj;
				user = userInfo;
				updateView();
			}
			break;
		case MSG_REQUEST_USER_FAILED:
			progressDialog.dismiss();
			break;
		case MSG_CHECK_USER_FORCE_SUCCESS:
			setAttented(true);
			break;
		case MSG_CHECK_USER_FORCE_FAILED:
			setAttented(false);
			
			break;
		case MSG_START_ADD_CARE:
			// Skipped if the dialog is already showing, so a second start does not reset its
			// message.
			if (!progressDialog.isShowing()) {
				if (TextUtils.equals("关注", tvCare.getText().toString())) {
					progressDialog.setMessage("正在请求…");
				} else if (TextUtils.equals("已关注", tvCare.getText().toString())) {
					progressDialog.setMessage("正在请求…");
				}
				progressDialog.show();
			}
			break;
		case MSG_ADD_CARE_SUCCESS:
			progressDialog.dismiss();
			setAttented(true);
			User user = UserManager.getInstance().getCurrentUser();
			// The viewer's follow count is stored as a string, so it is parsed, incremented and
			// stored back; "5" becomes "6". The unfollow case below decrements it the same way.
			user.setForceNum((Integer.parseInt(user.getForceNum()) + 1) + "");
			UserManager.getInstance().setCurrentUser(user);
			ToastUtil.showMsg("关注成功");
			break;
		case MSG_BACK_CANCEL_CARE_SUC:
			progressDialog.dismiss();
			ToastUtil.showMsg("成功取消关注");
			setAttented(false);
			User u = UserManager.getInstance().getCurrentUser();
			u.setForceNum((Integer.parseInt(u.getForceNum()) - 1) + "");
			UserManager.getInstance().setCurrentUser(u);
			break;
		case MSG_ADD_CARE_FAILED:
			setAttented(false);
			progressDialog.dismiss();
			ToastUtil.showMsg("关注失败");
			break;
		case MSG_ADD_TO_BLACK_SUC:
			// The label flips so the next tap on this button takes the remove branch in onClick.
			isInBlackBook = true;
			blackBook.setText("解绑黑名单");
			ToastUtil.showMsg("成功加入黑名单");
			break;
		case MSG_ADD_TO_REPORT_SUC:
			ToastUtil.showMsg("成功举报用户");
			break;
		case MSG_MIN_VOICE_LENGTH:
			ToastUtil.showMsg("录音时间太短");
			break;
		case SHOW_VOICE_SIGN_VIEW:
			// Shows ivVoice only once a downloaded voice file path exists, and leaves the
			// animation stopped until playback.
			animationDrawable.stop();
			if (TextUtils.isEmpty(signVoicePath)) {
				ivVoice.setVisibility(View.GONE);
			} else {
				ivVoice.setVisibility(View.VISIBLE);
				animationDrawable.stop();
			}
			break;
		case REMOVE_BLACK_SUC:
			isInBlackBook = false;
			blackBook.setText("加入黑名单");
			ToastUtil.showMsg("成功从黑名单中移除");
			break;
		case UPDATE_TIME:
			// Posted about once a second by the ticker started in start().
			recordTime.setText(getTime());
			break;
		case SEND_VOICE_SUC:
			progressDialog.dismiss();
			ToastUtil.showMsg("留言成功");
			break;
		case SEND_VOICE:
			progressDialog.setMessage("正在发送…");
			progressDialog.show();
			break;
		case SEND_VOICE_FAIL:
			progressDialog.dismiss();
			ToastUtil.showMsg("留言失败");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets the icon, text colour and text for the followed or not-followed state. tvCare's text is
	 * set only here, and onClick compares against it, so this text holds the follow state.
	 */
	private void setAttented(boolean attented) {
		tvCare.setVisibility(View.VISIBLE);
		if(attented){
			Drawable drawable = getResources().getDrawable(R.drawable.img_otherhome_at_press);
			drawable.setBounds(0, 0, iconWH(), iconWH());
			tvCare.setCompoundDrawables(drawable, null, null, null);
			tvCare.setTextColor(Color.parseColor("#9a9a9a"));
			tvCare.setText("已关注");
		} else {
			Drawable drawable = getResources().getDrawable(R.drawable.img_otherhome_at_normal);
			drawable.setBounds(0, 0, iconWH(), iconWH());
			tvCare.setCompoundDrawables(drawable, null, null, null);
			tvCare.setTextColor(Color.parseColor("#3dc82d"));
			tvCare.setText("关注");
		}
	}
	/**
	 * voiceStartTime is set at touch down and read by getTime and by the send path. continueRecord
	 * is shared with the timer thread and gates its tick loop.
	 */
	AnimationDrawable recordAnimation;
	private long voiceTime;
	private long voiceStartTime;
	private boolean continueRecord = true;
	
	/**
	 * Refreshes every profile view from the fetched user and starts the voice download. The body
	 * sits in a catch-all, so an exception partway through leaves the remaining views as they
	 * were.
	 */
	private void updateView() {
		try {
			sendEmptyBackgroundMessage(VOICE_DOWNLOAD);
			updateSuperAbilityLayout(user);
			if(user.getGender() == 0){
				ivGender.setImageResource(R.drawable.img_male);
				((ViewGroup)ivGender.getParent()).setBackgroundResource(R.drawable.img_bg_male);
			}else{
				ivGender.setImageResource(R.drawable.img_female);
				((ViewGroup)ivGender.getParent()).setBackgroundResource(R.drawable.bg_female);
			}
			tvName.setText(parseName(user.getUserName()));
			tvCity.setText(user.getCity());
			tvAge.setText(user.getAge()+"");
			tvLastLoginTime.setText(AppUtil.formatTime(user.getLastLoginTime(), false));
			tvFanseNum.setText(user.getFansNum());
			tvGlamorNum.setText(user.getRecord());
			tvPhoneCount.setText(String.valueOf(user.getHoldingTime()));
			if (!TextUtils.isEmpty(user.getDescription())) {
				((ViewGroup)tvSign.getParent()).setVisibility(View.VISIBLE);
				tvSign.setText(user.getDescription());
				
			}
			// A getIsOnline() value of 1 greys out the call button. This matches the click check
			// that refuses calls for that value.
			if(user.getIsOnline()==1){
				((ViewGroup)tvCall.getParent()).setBackgroundResource(R.drawable.shape_otherhome_gray);
				Drawable drawable = getResources().getDrawable(R.drawable.img_otherhome_call_press);
				drawable.setBounds(0, 0, iconWH(), iconWH());
				tvCall.setCompoundDrawables(drawable, null, null, null);
			}
			animationDrawable.stop();
			if(user.getPicUrlList() != null && !user.getPicUrlList().isEmpty()) {
				findViewById(R.id.pictures).setVisibility(View.VISIBLE);
				tv_album.setPadding(0, gridView.getWidth() / 6, 0, 0);
				// The cell width passed to the adapter is the grid's current width minus the
				// grid_scap dimension.
				gridView.setAdapter( new PhotosGridAdapter(this, user.getPicUrlList(), (int)(gridView.getWidth() - getResources().getDimension(R.dimen.grid_scap))));
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Reads the activity's user at click time, so it opens the picture list of
						// the profile currently shown.
						Intent intent = ScanOtherHeadIconActivity.createIntent(OtherHomePageActivity.this, OtherHomePageActivity.this.user.getPicUrlList(), position);
						startActivity(intent);
					}
					
				});
			}
			loadBigHeadIcon();
			// The bottom action bar appears only for another user who has not blocked the viewer.
			// When blocked, a toast says so instead.
			if (!isUserSelf() && user.getIsOtherBlack() != 1) {
				findViewById(R.id.layout_bottom).setVisibility(View.VISIBLE);
			} else {
				if (!isUserSelf()) {
					ToastUtil.showMsg("对方已经把你拉黑");
				}
			}
			
			// The follow button gets its click listener only here, after a successful profile
			// load.
			tvCare.setOnClickListener(this);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Builds one pager page per picture path. Each page is added to views only when Picasso
	 * reports success, so failed pictures get no page and page order follows load completion. The
	 * first success hides the static head image.
	 */
	private void loadBigHeadIcon() {
		if(user.getPicUrlList() != null && user.getPicUrlList().size() > 0) {
			urls.addAll(user.getPicUrlList());
			vp_photo.setAdapter(adapter);
			for (int i = 0; i < urls.size(); i++) {
				final View view;
				view = getLayoutInflater().inflate(R.layout.item_image_vp, null);
				ImageView iv;
				iv = (ImageView) view.findViewById(R.id.iv_photo);
				String url;
				// AppUtil.isQiniu chooses which of two base addresses is put in front of the
				// relative path.
				if (AppUtil.isQiniu(urls.get(i))) {
					url = "http://photos.cdn.example/"+urls.get(i);
				} else {
					url = "http://app.example/"+urls.get(i);
				}
				PicassoUtils.load(this, url, iv, R.drawable.img_big_headicon, new com.squareup.picasso.Callback() {

					@Override
					public void onSuccess() {
						views.add(view);
						adapter.notifyDataSetChanged();
						if (headIconImage.getVisibility() == View.VISIBLE) {
							headIconImage.setVisibility(View.GONE);
						}
					}

					@Override
					public void onError() {
					}
				});
			}
		}
	}
	
	/**
	 * Shows the price line and up to three ability chips. One ability fills one row, two share a
	 * row, and three give a pair row followed by a single row. Larger lists add no chips, though
	 * layoutSuper is still shown.
	 */
	private void updateSuperAbilityLayout(User user) {
		((ViewGroup)tvTalkPrice.getParent()).setVisibility(View.VISIBLE);
        ArrayList<SuperAbility> superAbilities = user.getSuperAbilitys();
        
        if(superAbilities == null ||superAbilities.size() == 0){
        	layoutSuper.setVisibility(View.GONE);
        	// A talk price of 0 shows the free text; otherwise the price per minute is shown.
        	tvTalkPrice.setText(user.getTalkPrice() == 0 ? "免费" : user.getTalkPrice()+"金币/分钟");
        }else{
			LinearLayout ability = (LinearLayout) findViewById(R.id.abilityView);
			if(superAbilities.size() == 1){
				ability.addView(createAbilityView(superAbilities.get(0)));
			}else if(superAbilities.size() == 2){
				ability.addView(createAbilityView(superAbilities.get(0), superAbilities.get(1)));
			}else if(superAbilities.size() == 3){
                ability.addView(createAbilityView(superAbilities.get(0), superAbilities.get(1)));
                ability.addView(createAbilityView(superAbilities.get(2)));
			}

	    		if (superAbilities.size() < 1) {
            		tvTalkPrice.setText(user.getTalkPrice() == 0 ? "免费" : user.getTalkPrice()+"金币/分钟");
	    		} else {
	    			tvTalkPrice.setText((user.getTalkPrice() == 0 ? "免费" : user.getTalkPrice()+"金币/分钟")); 
	    			// Any ability with a positive price adds a plus to the price text. For
	    			// example, a talk price of 0 with one priced ability shows the free text
	    			// followed by a plus.
	    			for (int i = 0; i < superAbilities.size(); i++) {
	    				if (superAbilities.get(i).getPrice() > 0) {
	    					tvTalkPrice.setText(user.getTalkPrice() == 0 ? "免费+" : user.getTalkPrice()+"金币/分钟+"); 
	    				}
	    			}
	    		}
			layoutSuper.setVisibility(View.VISIBLE);
		}
	}
	
	int abilityViewCount;
	/**
	 * abilityViewCount counts ability views across all calls. The first three get yellow, blue and
	 * purple backgrounds, and any later one keeps the layout's default. The price field is filled
	 * but hidden.
	 */
	private View createAbilityView(SuperAbility... ability) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		for (SuperAbility a : ability) {
			LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.view_other_super_ability, null);
			LinearLayout view1 = (LinearLayout)view.findViewById(R.id.layout_super_ability);
			
			if(abilityViewCount == 0){
				view1.setBackgroundResource(R.drawable.shape_yellow);
			}
			if(abilityViewCount == 1){
				view1.setBackgroundResource(R.drawable.shape_blue);
			}
			if(abilityViewCount == 2){
				view1.setBackgroundResource(R.drawable.shape_purse);
			}
			TextView name = (TextView)view.findViewById(R.id.name);
			TextView price = (TextView)view.findViewById(R.id.price);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = (int)getResources().getDimension(R.dimen.dp12);
			view.setLayoutParams(params);
			name.setText(a.getName());
			price.setText(user.getTalkPrice() + "");
			price.setVisibility(View.GONE);
			layout.addView(view);
			abilityViewCount++;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)getResources().getDimension(R.dimen.dp6);
		params.bottomMargin = (int)getResources().getDimension(R.dimen.dp6);
		layout.setLayoutParams(params);
		return layout;
	}
	
	/**
	 * 后台线程
	 */
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		// Does the network and file work for each code, and every result returns through
		// sendUiMessage or sendEmptyUiMessage. AppException is caught, and most cases then post a
		// failure code.
		switch (msg.what) {
		// Profile fetch. isInBlackBook is written before the success message is posted, so the
		// popup sees it once the profile is shown. Nothing is posted when currentUser is null.
		case MSG_BACK_REQUEST_USER:
			if(currentUser != null){
				try {
					RequestUserTask task = new RequestUserTask();
					RequestUserTask.RequestUserResponse response = task.request(OtherHomePageActivity.this, currentUser.getOwnOpenid(), currentUser.getSecretCode(), user.getOwnOpenid());
					if(response != null && response.isOk() && response.isUseful()){
						Message message = new Message();
						message.what = MSG_REQUEST_USER_SUCCESS;
						message.obj = response.getUser();
						isInBlackBook = response.isInBlackBook();
						sendUiMessage(message);
						return;
					}
				} catch (AppException e) {
					e.printStackTrace();
				}
				sendEmptyUiMessage(MSG_REQUEST_USER_FAILED);
			}
			break;
		case MSG_BACK_CHECK_USER_FORCE:
			if(currentUser != null){
				sendEmptyUiMessage(MSG_START_CHECK_USER_FORCE);
				try {
					AttentionRelationCheckTask task = new AttentionRelationCheckTask();
					HttpResponse res = task.request(currentUser.getOwnOpenid(), 
							currentUser.getSecretCode(), currentUser.getUserName(), user.getOwnOpenid());
					// Status codes 1 and 2 both count as following. Any other code, an exception
					// or no response shows the unfollowed state.
					if(res != null && res.isOk() && (res.getStatusCode()==1 || res.getStatusCode()==2)){
						sendEmptyUiMessage(MSG_CHECK_USER_FORCE_SUCCESS);
						return;
					}
				} catch (AppException e) {
					e.printStackTrace();
				}
				sendEmptyUiMessage(MSG_CHECK_USER_FORCE_FAILED);
			}
			break;
		// Second step of voice sending. msg.obj is the upload key from GET_TOKEN, and it is sent
		// with voiceTime so the server records the message. With no logged-in user, the break
		// skips posting any result.
		case MSG_BACK_SEND_VOICE_FILE:
			try {
				UploadStayVoiceTask task = new UploadStayVoiceTask();
				User currUser = UserManager.getInstance().getCurrentUser();
				if (currUser ==  null) {
					break;
				}
				HttpResponse response = task.request(currUser.getOwnOpenid(), currUser.getSecretCode(), voiceTime, msg.obj.toString(), user.getOwnOpenid());
				if (response != null && response.isOk() && response.isUseful()) {
					sendEmptyUiMessage(SEND_VOICE_SUC);
					return;
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			sendEmptyUiMessage(SEND_VOICE_FAIL);
			break;
		case MSG_BACK_ADD_CARE:
			if(currentUser != null){
				sendEmptyUiMessage(MSG_START_ADD_CARE);
				addCare(currentUser);
			}
			break;
		case MSG_BACK_CANCEL_CARE:
			// Runs after the unfollow confirm dialog. Success decrements the viewer's follow count
			// on the UI side.
			try {
				AttentionCancelTask task = new AttentionCancelTask();
				HttpResponse res = task.request(currentUser.getOwnOpenid(), 
						currentUser.getSecretCode(), currentUser.getUserName(), user.getOwnOpenid());
				if (res != null && res.isOk() && res.isUseful()) {
					sendEmptyUiMessage(MSG_BACK_CANCEL_CARE_SUC);
					return;
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			// Failed: MSG_REQUEST_USER_FAILED only closes the progress dialog, leaving the follow shown.
			sendEmptyUiMessage(MSG_REQUEST_USER_FAILED);
			break;
		// The block and report cases post only on success; a failure shows nothing.
		case MSG_ADD_TO_BLACK:
			try {
				AttentionToBlackTask task = new AttentionToBlackTask();
				HttpResponse res = task.request(currentUser.getOwnOpenid(), 
						currentUser.getSecretCode(), currentUser.getUserName(), user.getOwnOpenid());
				if (res != null && res.isOk() && res.isUseful()) {
					sendEmptyUiMessage(MSG_ADD_TO_BLACK_SUC);
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		case MSG_ADD_TO_REPORT:
			try {
				AttentionReportTask task = new AttentionReportTask();
				HttpResponse res = task.request(currentUser.getOwnOpenid(), 
						currentUser.getSecretCode(), currentUser.getUserName(), user.getOwnOpenid(), reportDiaglog.getTypeId());
				if (res != null && res.isOk() && res.isUseful()) {
					sendEmptyUiMessage(MSG_ADD_TO_REPORT_SUC);
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		// Downloads the voice introduction with AppUtil.downloadFile and stores the returned path
		// in signVoicePath. The voice button is revealed only when a path comes back.
		case VOICE_DOWNLOAD:
			if (!TextUtils.isEmpty(user.getVoiceIntroduceSrc())) {
				String url;
				if (AppUtil.isQiniu(user.getVoiceIntroduceSrc())) {
					url = "http://voice.cdn.example/" + user.getVoiceIntroduceSrc();
				} else {
					url = "http://app.example/" + user.getVoiceIntroduceSrc();
				}
				signVoicePath = AppUtil.downloadFile(url);
			}
			
			if (!TextUtils.isEmpty(signVoicePath)) {
				sendEmptyUiMessage(SHOW_VOICE_SIGN_VIEW);
			}
			break;
		case REMOVE_BLACK:
			try {
				AttentionRemoveBlackTask task = new AttentionRemoveBlackTask();
				HttpResponse res = task.request(currentUser.getOwnOpenid(), 
						currentUser.getSecretCode(), currentUser.getUserName(), user.getOwnOpenid());
				// Removal counts as done only when isOk and isUseful hold and the status code is
				// 0.
				if (res.isUseful() && res.isOk() && res.getStatusCode() == 0) {
					sendEmptyUiMessage(REMOVE_BLACK_SUC);
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		// First step of voice sending: fetch an upload token, then upload recordFilePath through
		// the Qiniu UploadManager. On HTTP 200 the key is handed to MSG_BACK_SEND_VOICE_FILE. The
		// break after put skips the failure message here, because the upload result arrives later
		// in the completion handler.
		case GET_TOKEN:
			try {
				if (TextUtils.isEmpty(recordFilePath)) {
					break;
				}
				
				sendEmptyUiMessage(SEND_VOICE);
				
				GetToken token = new GetToken();
				GetToken.TokenResponse res = token.request(this, "norbelix-voice", currentUser.getOwnOpenid(), currentUser.getSecretCode());
				if (res != null && res.isOk() && res.isUseful()) {
					UploadManager  uploadManager = new UploadManager();
					// The key is the viewed user's openid, an underscore, the current milliseconds
					// and the .3gp suffix, so repeated messages get distinct keys.
					final String key = user.getOwnOpenid() + "_" + System.currentTimeMillis()+".3gp";
					uploadManager.put(recordFilePath, key, res.getToken(), new UpCompletionHandler() {
						
						@Override
						public void complete(String uploadKey, ResponseInfo info, JSONObject response) {
							if (info != null  && info.statusCode == 200) {
								Message message = new Message();
								message.obj = key;
								message.what = MSG_BACK_SEND_VOICE_FILE;
								sendBackgroundMessage(message);
							} else {
								sendEmptyUiMessage(SEND_VOICE_FAIL);
							}
						}
					}, null);
					break;
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			sendEmptyUiMessage(SEND_VOICE_FAIL);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Sends the follow request signed by currUser and posts success or failure. It is called from
	 * the background handler and waits on the network.
	 */
	private void addCare(User currUser) {
		try {
			AttentionToTask task = new AttentionToTask();
			HttpResponse response = task.request(currUser.getOwnOpenid(), currUser.getSecretCode(),currUser.getUserName(), user.getOwnOpenid());
			if(response != null && response.isOk() && response.isUseful()){
				sendEmptyUiMessage(MSG_ADD_CARE_SUCCESS);
				return;
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
		sendEmptyUiMessage(MSG_ADD_CARE_FAILED);
	}

	/**
	 * 图片异步加载
	 */
	@Override
	public void imageLoaded(Bitmap bitmap, String key) {
		// Finds the ImageView tagged with the load key anywhere in the window and sets the bitmap.
		// A null bitmap, a missing view or a view that is not an ImageView is ignored.
		View view = getWindow().getDecorView().findViewWithTag(key);
		if (view != null && view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			}
		}
		
	}

	/**
	 * True only when the viewed and logged-in openids match. Any exception, such as the one raised
	 * when no user is logged in, gives false.
	 */
	private boolean isUserSelf() {
		try{
			User user = UserManager.getInstance().getCurrentUser();
			if (TextUtils.equals(this.user.getOwnOpenid(), user.getOwnOpenid())) {
				return true;
			}
		}catch(Exception e){
		}
		return false;
	}
	
    @Override
    protected void onStop() {
    	super.onStop();
    	// Pauses playback and its animation when the screen is left.
    	if (play != null) {
    		play.pause();
    		play.stopAnimation();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Clearing continueRecord ends a running tick loop after its current sleep. cancel stops
    	// the timer from running further tasks.
    	continueRecord = false;
    	if (timerRecord != null) {
    		timerRecord.cancel();
    	}
    	if (play != null) {
    		play.stop();
    	}
    }
	
	/**
	 * Whole seconds since touch down, followed by a seconds mark; 3500 ms shows 3 and two quotes.
	 */
	private String getTime() {
		int time = (int) ((System.currentTimeMillis() - voiceStartTime) / 1000);
		return time + "''";
	}
	
	private String signVoicePath;
	
	// Truncates the name to about 12 display units, counting a Chinese character as two
	private String parseName(String username){
		username = username.trim();
		int hanzilen = AppUtil.hanziLen(username);
		// Display width is the hanzi count doubled plus the other characters. For example, 5 hanzi
		// and 4 others give 10 + 4 = 14, which is over 12, so the name is cut.
		int length = hanzilen*2 + username.length() - hanzilen;
		if(length > 12){
			StringBuffer sb = new StringBuffer();
			String sub;
			int len = 0;
			for(int i=0;i<username.length();i++){
				sub = username.substring(i, i+1);
				if(AppUtil.hanziLen(sub) > 0){
					len +=2;
				}else{
					if(TextUtils.equals(sub, "")){
						continue;
					}
					len++;
				}
				sb.append(sub);
				// Characters are appended until the running width reaches 12, then the ellipsis is
				// added. An all-hanzi name keeps 6 characters and a name with none keeps 12. A
				// hanzi that takes the width from 11 to 13 is kept.
				if(len >= 12){
					sb.append("...");
					return sb.toString();
				}
			}
		}
		return username;
	}
}
