/*
 * Shows the current user's profile and routes each row to an editor: other activities for
 * nickname, signature, city and photos, and in-place dialogs for sex and birthday. Dialog choices
 * are posted as background messages (UPDATE_SEX, UPDATE_AGE). Their handlers call the server,
 * update the shared User and UserManager, then post a UI message that refreshes the row and shows
 * a toast. Editor activities that finish with RESULT_OK make onActivityResult reread the row from
 * UserManager. A receiver, registered in onCreate and unregistered in onDestroy, refreshes the
 * photo count, and onResume reloads the count and the head image on every return to the screen.
 */
package cn.norbelix.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.UpdateSexTask;
import cn.norbelix.protocol.UpdateUserInfoTask;
import cn.norbelix.ui.dialog.BirthdayPickerDialog;
import cn.norbelix.ui.dialog.SexChoiceDiaglog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.AsyncImageLoader;
import cn.norbelix.utils.PicassoUtils;
import cn.norbelix.utils.PreferenceUtils;

import com.wangpai.framework.base.AppException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PersonalInfoActivity extends BaseCommonTitleFragmentActivity
		implements SexChoiceDiaglog.OnSureListener, AsyncImageLoader.ImageCallback {
	private TextView nickName, sex, age, city, sign, headNum;
	private ImageView headIcon;
	private User user;
	private AsyncImageLoader mAsyncImageLoader;
	private ReceiveBroadCast broadCast;
	private static final int UPDATE_SEX = 101;
	private static final int UPDATE_SEX_SUC = 102;
	private static final int UPDATE_SEX_FAIL = 103;
	private static final int REQUSTCODE_NICKNAME = 104;
	private static final int REQUSTCODE_SIGN = 105;
	private static final int REQUSTCODE_CITY = 106;
	private static final int UPDATE_SEX_FAIL_ONLY = 107;
	private static final int UPDATE_AGE = 107;
	private static final int UPDATE_AGE_SUC = 108;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_information);
		initTilte();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wangpai.broadcast.head.url");
		broadCast = new ReceiveBroadCast();
		// The receiver is an inner class, so it reads user and headNum directly. It stays
		// registered until onDestroy.
		registerReceiver(broadCast, filter);
	}

	private void initTilte() {
		((TextView) findViewById(R.id.tv_common_title_bar_title))
				.setText("个人信息");
		findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
		nickName = (TextView) findViewById(R.id.tvnickname);
		sex = (TextView) findViewById(R.id.tvsex);
		age = (TextView) findViewById(R.id.tvage);
		city = (TextView) findViewById(R.id.tvcity);
		sign = (TextView) findViewById(R.id.sign);
		headNum = (TextView) findViewById(R.id.head_num);
		headIcon = (ImageView) findViewById(R.id.iv_headicon);
		// user must be set before setUserInfo. The background handlers change this same object, so
		// later UI reads see their updates.
		user = UserManager.getInstance().getCurrentUser();
		mAsyncImageLoader = new AsyncImageLoader();
		setUserInfo();
		// Once a sex change has been recorded locally, the row's arrow is hidden and click ignores
		// the sex row.
		if(PreferenceUtils.readSexUpdateSuccess(this)){
			findViewById(R.id.sex_right).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 设置在该界面显示的值
	 */
	private void setUserInfo() {
		if (user != null) {
			nickName.setText(user.getUserName());
			// Gender 0 shows the first label and any other value the second; the same rule is used
			// in handleUiMessage.
			sex.setText(user.getGender() == 0 ? "男" : "女");
			age.setText(String.valueOf(user.getAge()));
			city.setText(user.getCity());
			sign.setText(user.getDescription());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the count and the image reflect the User after
		// any editor closes.
		if (user.getPicUrlList() == null)
			headNum.setText("(0)");
		else
			headNum.setText("(" + user.getPicUrlList().size() + ")");
		// A path accepted by AppUtil.isQiniu is loaded as the small variant from getSmallUrl under
		// the first base address; any other path is appended to the second base address.
		if(AppUtil.isQiniu(user.getDefaultHeaderPhotoUrl())){
			loadHeadIcon(AppUtil.getSmallUrl("http://cdn.example/"+user.getDefaultHeaderPhotoUrl()));
		}else{
			loadHeadIcon("http://app.example/"	+ user.getDefaultHeaderPhotoUrl());
		}
		Log.d("tag", "个人信息的图片地址=" + user.getDefaultHeaderPhotoUrl());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled editors leave the rows unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUSTCODE_NICKNAME:
				nickName.setText(UserManager.getInstance().getCurrentUser()
						.getUserName());
				break;
			case REQUSTCODE_SIGN:
				sign.setText(UserManager.getInstance().getCurrentUser()
						.getDescription());
				break;
			case REQUSTCODE_CITY:
				city.setText(UserManager.getInstance().getCurrentUser().getCity());
				break;

			default:
				break;
			}
		}
	}

	@SuppressLint("InlinedApi")
	public void click(View view) {
		switch (view.getId()) {
		case R.id.headicon:
			startActivity(new Intent(this, HeadIconGridActivity.class));
			break;
		case R.id.nickname:
			Intent nameIntent = new Intent(this, InforUpdateActivity.class);
			nameIntent.putExtra("flag", "nickname");
			nameIntent.putExtra("value", user.getUserName());
			startActivityForResult(nameIntent, REQUSTCODE_NICKNAME);
			break;
		case R.id.sex:
			// The dialog is built once with the gender at that moment and reused; later opens keep
			// its first initial value.
			if(!PreferenceUtils.readSexUpdateSuccess(this)){
				if (sexDialog == null) {
					sexDialog = new SexChoiceDiaglog(this, user.getGender());
					sexDialog.setOnSureListener(this);
				}
				sexDialog.show();
			}
			break;
		case R.id.age:
			int theme = 0;
			// SDK levels above 10 use the platform Holo light dialog theme, and older ones use the
			// app's own dialog theme.
			if (AppUtil.getSdkInt() > 10) {
				theme = android.R.style.Theme_Holo_Light_Dialog;
			} else {
				theme = R.style.MCTheme_Widget_Dialog;
			}
			// A parsed birthday preselects the dialog date; 0 (no birthday or an unparsable one)
			// uses the dialog's default.
			long time = getBirthday();
			if (time > 0)
				dialog = new BirthdayPickerDialog(this, theme, time);
			else
				dialog = new BirthdayPickerDialog(this, theme);
			dialog.setOnSureListener(new BirthdayPickerDialog.OnSureListener() {

				@Override
				public void OnSureClick(int mYear, int mMonth, int mDay) {
					// Built as year-month-day without padding, for example 1990, 5 and 3 give
					// "1990-5-3"; the yyyy-MM-dd parser in handleBackgroundMessage accepts the
					// single digits.
					Message message = new Message();
					message.obj = mYear + "-"
					 	+ mMonth + "-" + mDay;
					message.what = UPDATE_AGE;
					sendBackgroundMessage(message);
				}
			});
			dialog.show();
			break;
		case R.id.city:
			startActivityForResult(
					new Intent(this, ProvinceListActivity.class),
					REQUSTCODE_CITY);
			break;
		case R.id.textsign:
			Intent signIntent = new Intent(this, InforUpdateActivity.class);
			signIntent.putExtra("flag", "sign");
			signIntent.putExtra("value", user.getDescription());
			startActivityForResult(signIntent, REQUSTCODE_SIGN);
			break;
		case R.id.voicesign:
			Intent intent = new Intent(this, VoiceSignActivity.class);
			startActivity(intent);
			break;
		case R.id.superability:
			startActivity(new Intent(this, SuperAbilityActivity.class));
			break;
		default:
			break;
		}
	}

	private BirthdayPickerDialog dialog = null;

	@SuppressLint("SimpleDateFormat")
	private long getBirthday() {
		long date = 0;
		SimpleDateFormat format;
		try {
			try {
				if (!TextUtils.isEmpty(user.getBirthday())) {
					format = new SimpleDateFormat("yyyy-MM-dd");
					date = format.parse(user.getBirthday()).getTime();
				}
			} catch (Exception e) {
				date = new Date(user.getBirthday()).getTime();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	private SexChoiceDiaglog sexDialog;

	@Override
	public void OnSureClick(int sex) {
		// The choice is boxed as an Integer in obj and unboxed with an Integer cast in
		// handleBackgroundMessage.
		Message message = new Message();
		message.what = UPDATE_SEX;
		message.obj = sex;
		sendBackgroundMessage(message);
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case UPDATE_SEX_SUC:
			sex.setText((user.getGender() == 0 ? "男" : "女"));
			ToastUtil.showMsg("修改成功");
			PreferenceUtils.writeSexUpdateSuccess(this);
			findViewById(R.id.sex_right).setVisibility(View.INVISIBLE);
			break;
		case UPDATE_SEX_FAIL:
			ToastUtil.showMsg("修改失败");
			break;
		case UPDATE_SEX_FAIL_ONLY:
			ToastUtil.showMsg("性别不能多次修改");
			PreferenceUtils.writeSexUpdateSuccess(this);
			break;
		case UPDATE_AGE_SUC:
			age.setText(user.getAge() + "");
			ToastUtil.showMsg("修改成功");
			break;
		default:
			break;
		}
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if (msg.what == UPDATE_SEX) {
			UpdateSexTask task = new UpdateSexTask();
			try {
				// With no user, nothing is sent and no UI message follows, so the dialog choice is
				// dropped silently.
				if (user != null) {
					UpdateSexTask.UpdateSexResponse respone = task.request(
							user.getOwnOpenid(), user.getSecretCode(),
							(Integer) msg.obj);
					// Status 0 stores the gender on the shared User and saves it through
					// UserManager. Status 1 reports that the sex may not be changed again and also
					// sets the local flag. Any other status only shows the failure toast.
					if (respone.getStatusCode() == 0) {
						user.setGender((Integer) msg.obj);
						UserManager.getInstance().setCurrentUser(user);
						sendEmptyUiMessage(UPDATE_SEX_SUC);
					} else if (respone.getStatusCode() == 1) {
						sendEmptyUiMessage(UPDATE_SEX_FAIL_ONLY);
					} else {
						sendEmptyUiMessage(UPDATE_SEX_FAIL);
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
		} else if (msg.what == UPDATE_AGE) {
			SimpleDateFormat format;
			try {
				format = new SimpleDateFormat("yyyy-MM-dd");
				// The age is computed before any upload. A result of 0 or below skips the upload
				// with no toast, and a parse failure lands in the catch.
				int age = AppUtil.parseDate2Age(format.parse((String) msg.obj));
				if (age > 0) {
					HttpResponse response = new UpdateUserInfoTask().request(
							user.getOwnOpenid(), user.getSecretCode(),
							"u_birthday", (String) msg.obj);
					// Only a useful, ok response with status 0 updates the User; any other
					// response changes nothing and shows no message.
					if (response.isUseful() && response.isOk()
							&& response.getStatusCode() == 0) {
						user.setBirthday((String) msg.obj);
						user.setAge(age);
						UserManager.getInstance().setCurrentUser(
								user);
						sendEmptyUiMessage(UPDATE_AGE_SUC);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void imageLoaded(Bitmap bitmap, String imageUrl) {
		headIcon.setImageBitmap(bitmap);
	}

	private void loadHeadIcon(String url) {
		PicassoUtils.load(this, url, headIcon, R.drawable.img_default_persion_info);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadCast);
	}

	/**
	 * Only recounts the photo list; the head image itself is refreshed in onResume.
	 */
	public class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (user.getPicUrlList() == null)
				headNum.setText("(0)");
			else
				headNum.setText("(" + user.getPicUrlList().size() + ")");
		}
	}
}
