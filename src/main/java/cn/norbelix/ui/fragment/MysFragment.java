/*
 * Builds the profile tab: nickname, head image, follow, fan and charm counts, call price, and
 * entries that open related screens or a share dialog. Work is split by message codes:
 * handleBackgroundMessage runs HTTP tasks and, on a successful response, posts UI codes that
 * handleUiMessage turns into view updates or toasts. onCreateView first fills the header from
 * cached preferences, then asks for fresh user info and the head URL; onResume refreshes the
 * missed-call mark, the counts and the charm value. Both handlers do nothing while user is null,
 * and user is first set in initUserValue.
 */
package cn.norbelix.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.MCWorkerFragment;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.CharmValueTask;
import cn.norbelix.protocol.GetHeadUrlTask;
import cn.norbelix.protocol.SetCallPriceTask;
import cn.norbelix.protocol.ShareSuc;
import cn.norbelix.protocol.ShowUserInfoTask;
import cn.norbelix.ui.activity.AttentionListActivity;
import cn.norbelix.ui.activity.CallChargeListActivity;
import cn.norbelix.ui.activity.CallHistoryListActivity;
import cn.norbelix.ui.activity.CharmRecordListActivity;
import cn.norbelix.ui.activity.FansListActivity;
import cn.norbelix.ui.activity.MainActivity;
import cn.norbelix.ui.activity.PersonalInfoActivity;
import cn.norbelix.ui.activity.SettingActivity;
import cn.norbelix.ui.activity.WalletAndPointActivity;
import cn.norbelix.ui.dialog.ShareUiDialog;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.AsyncImageLoader;
import cn.norbelix.utils.Constants;
import cn.norbelix.utils.PicassoUtils;
import cn.norbelix.utils.PreferenceUtils;
import cn.norbelix.wxapi.WXEntryActivity;

import com.wangpai.framework.base.AppException;

public class MysFragment extends MCWorkerFragment implements View.OnClickListener, AsyncImageLoader.ImageCallback{
	
	/**
	 * Message codes shared by both handlers; GET_HEAD_URL and SHARE_SUC are posted both as
	 * background and as UI messages, each side doing its own part.
	 */
	private static final int UPDATE_UI_INFO = 1;
	private static final int GET_HEAD_URL = 20;
	private static final int GET_USER_INFO = 21;
	private static final int SET_CALL_MONEY = 22;
	private static final int SET_CALL_MONEY_SUC = 23;
	private static final int SHARE_SUC = 25;
	private static final int GET_GOLD  = 26;
	private static final int GET_CHARM_VALUE = 27;
	private static final int GET_CHARM_VALUE_SUC = 28;
	
	private View view;
	private ViewGroup attention;
	private ViewGroup callHistory;
	private ViewGroup callCharge;
	private ImageView headIcon;
	private ViewGroup myWallet;
	private ViewGroup setting;
	private ViewGroup fan;
	private ViewGroup share;
	private ViewGroup charmValue;
	private ViewGroup mysInformation;
	private TextView tvNickName;
	private TextView tvFan;
	private TextView tvAttention;
	private TextView tvCharm;
	private TextView tvTalkPrice;
	
	private AsyncImageLoader mAsyncImageLoader;
	private User user;
	private ShareUiDialog shareUiDialog;
	private ImageView noCatchCallRedView;
	
	public static MysFragment newInstance() {
		MysFragment mFragment = new MysFragment();
		return mFragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When no user is logged in, the missed-call mark, the count refresh and the charm fetch
		// are all skipped.
		if (user != null) {
			readHaveNoCatchCall();
			sendEmptyUiMessage(UPDATE_UI_INFO);
			sendEmptyBackgroundMessage(GET_CHARM_VALUE);
		}
	}
	
	private void readHaveNoCatchCall() {
		// The missed-call flag is stored per user, under the openid followed by "nocatchcall".
		if (PreferenceUtils.getBoolean(getActivity(), user.getOwnOpenid() + "nocatchcall")) {
			noCatchCallRedView.setVisibility(View.VISIBLE);
		} else {
			noCatchCallRedView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once; reusing it later requires detaching it from its previous
		// parent first.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_mys, container, false);
			setRootView(view);
			
			noCatchCallRedView = (ImageView) findViewById(R.id.no_catch_call);
			mysInformation = (ViewGroup) findViewById(R.id.mys_information);
			share = (ViewGroup) findViewById(R.id.shareui);
			callCharge = (ViewGroup) findViewById(R.id.setcharge);
			fan = (ViewGroup) findViewById(R.id.fanvalue);
			callHistory = (ViewGroup) findViewById(R.id.callhistory);
			myWallet = (ViewGroup) findViewById(R.id.mywallet);
			setting = (ViewGroup) findViewById(R.id.setting);
			charmValue = (ViewGroup) findViewById(R.id.charmvalue);
			attention = (ViewGroup) findViewById(R.id.attention);
			headIcon = (ImageView) findViewById(R.id.headicon);
			tvFan = (TextView) findViewById(R.id.tv_fan);
			tvAttention = (TextView) findViewById(R.id.tv_attention);
			tvCharm = (TextView) findViewById(R.id.tv_charm);
			tvTalkPrice = (TextView) findViewById(R.id.tv_talk_price);
			tvNickName = (TextView) findViewById(R.id.tv_nickname);
			
			mysInformation.setOnClickListener(this);
			share.setOnClickListener(this);
			callCharge.setOnClickListener(this);
			callHistory.setOnClickListener(this);
			myWallet.setOnClickListener(this);
			setting.setOnClickListener(this);
			charmValue.setOnClickListener(this);
			attention.setOnClickListener(this);
			fan.setOnClickListener(this);
			
			mAsyncImageLoader = new AsyncImageLoader();

			// Must run after the views are found, because it writes into tvNickName and headIcon;
			// it also sets user, which both handlers check before doing anything.
			initUserValue();
			findViewById(R.id.iv_common_right).setVisibility(View.INVISIBLE);
			findViewById(R.id.iv_common_other).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.tv_common_title)).setText("我的");
			// The cached header is already shown; GET_USER_INFO fetches fresh data and, on
			// success, posts a second UPDATE_UI_INFO.
			sendEmptyBackgroundMessage(GET_USER_INFO);
			sendEmptyUiMessage(UPDATE_UI_INFO);
			sendEmptyBackgroundMessage(GET_HEAD_URL);
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	}
	
	private void initUserValue() {
		user = UserManager.getInstance().getCurrentUser();
		// Preferences hold the last name and head path written by UPDATE_UI_INFO, so the header
		// shows something before the network answers. A head path accepted by AppUtil.isQiniu is
		// prefixed with the image host and passed through getSmallUrl; any other path is prefixed
		// with the app host.
		if (!TextUtils.isEmpty(PreferenceUtils.readUserName(getActivity()))) {
			tvNickName.setText(PreferenceUtils.readUserName(getActivity()));
		}
		if (!TextUtils.isEmpty(PreferenceUtils.readHeadUrl(getActivity()))) {
			if (AppUtil.isQiniu(PreferenceUtils.readHeadUrl(getActivity()))) {
				loadHeadIcon(AppUtil.getSmallUrl("http://img.example/" + PreferenceUtils.readHeadUrl(getActivity())));
			} else {
				loadHeadIcon("http://app.example/" + PreferenceUtils.readHeadUrl(getActivity()));
				
			}
		}
	}
	
	private void loadHeadIcon(String url) {
		PicassoUtils.load(getActivity(), url, headIcon, R.drawable.img_default_other_person);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mysInformation) {
			startActivity(new Intent(getActivity(), PersonalInfoActivity.class));
		} 
		else if (v == share) {
			// A new dialog is made for each tap, and the listener reads shareUiDialog.getTag() to
			// tell which channel succeeded.
			shareUiDialog = new ShareUiDialog(getActivity());
			shareUiDialog.setOnShareListener(new WXEntryActivity.OnShareListener() {
				@Override
				public void onSuccess() {
					// Each recognized tag sets that channel's share gold to 1 on the current user;
					// an unknown tag sets nothing but still reports success below.
					if (TextUtils.equals("wechat", shareUiDialog.getTag())) {
						UserManager.getInstance().getCurrentUser().setWechatShareGold(1);
					} else if (TextUtils.equals("wecatmoment", shareUiDialog.getTag())) {
						UserManager.getInstance().getCurrentUser().setWechatCircleShareGold(1);
					} else if (TextUtils.equals("qq", shareUiDialog.getTag())) {
						UserManager.getInstance().getCurrentUser().setqZoneShareGold(1);
					} else if (TextUtils.equals("sign", shareUiDialog.getTag())){
						UserManager.getInstance().getCurrentUser().setSinaShareGold(1);
					}
					// SHARE_SUC goes to both handlers: the UI side shows a toast, and the
					// background side reports the share with the dialog's tag id and, on success,
					// posts GET_GOLD and refreshes the activity's share gold.
					sendEmptyUiMessage(SHARE_SUC);
					sendEmptyBackgroundMessage(SHARE_SUC);
				}
				@Override
				public void onFail() {
				}
				@Override
				public void onCancel() {
				}
			});
			shareUiDialog.show();
		} 
		else if (v == callCharge) {
			startActivity(new Intent(getActivity(),CallChargeListActivity.class));
		} 
		else if (v == callHistory) {
			startActivity(new Intent(getActivity(),CallHistoryListActivity.class));
		} 
		else if (v == myWallet) {
			startActivity(new Intent(getActivity(),WalletAndPointActivity.class));
		} 
		else if (v == setting) {
			startActivity(new Intent(getActivity(),SettingActivity.class));
		} 
		else if (v == charmValue) {
			startActivity(new Intent(getActivity(),CharmRecordListActivity.class));
		} 
		else if (v == attention) {
			startActivity(new Intent(getActivity(),AttentionListActivity.class));
		} 
		else if (v == fan) {
			startActivity(new Intent(getActivity(), FansListActivity.class));
		} 
	}

	@Override
	public void imageLoaded(Bitmap bitmap, String imageUrl) {
		// Returns early when the fragment has no activity, is detached or has no view. The target
		// ImageView is found by a tag equal to imageUrl, and a null bitmap leaves it unchanged.
		if (getActivity() == null || isDetached() || getView() == null ) {
			return;
		}
		View ivpic = getView().findViewWithTag(imageUrl);
		if (ivpic != null && ivpic instanceof ImageView) {
			ImageView iv_headicon = (ImageView) ivpic;
			if (bitmap != null) {
				iv_headicon.setImageBitmap(bitmap);
				AppUtil.setFadeIn(getActivity(), iv_headicon, 300L);
			}
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		
		// Nothing is shown until user is known. UPDATE_UI_INFO then re-reads the current user from
		// UserManager, because GET_USER_INFO may have replaced it.
		if (user == null) {
			return;
		}
		
		switch (msg.what) {
		case UPDATE_UI_INFO:
			user = UserManager.getInstance().getCurrentUser();
			if (user == null) {// 已退出登录
				break;
			}
			// Empty follow and charm counts are written back on the user as "0", so the labels
			// never show blank.
			if (TextUtils.isEmpty(user.getForceNum())) {
				user.setForceNum("0");
			}
			tvAttention.setText(user.getForceNum());
			tvFan.setText(user.getFansNum() + "");
			if (TextUtils.isEmpty(user.getRecord())) {
				user.setRecord("0");
			}
			tvCharm.setText(user.getRecord());
			if (!TextUtils.isEmpty(user.getUserName())) {
				tvNickName.setText(user.getUserName());
				PreferenceUtils.writeUserName(getActivity(), user.getUserName());
			}
			// A price of zero or less shows 免费; otherwise the number and unit are shown, so a
			// price of 3 becomes 3金币/分钟.
			tvTalkPrice.setText(user.getTalkPrice()<=0?"免费":(user.getTalkPrice() + "金币/分钟"));
			if (AppUtil.isQiniu(user.getDefaultHeaderPhotoUrl())) {
				loadHeadIcon(AppUtil.getSmallUrl("http://img.example/" + user.getDefaultHeaderPhotoUrl()));
			} else {
				loadHeadIcon("http://app.example/" + user.getDefaultHeaderPhotoUrl());
			}
			// Saves the head path so that initUserValue can show it on the next creation.
			PreferenceUtils.writeHeadUrl(getActivity(), user.getDefaultHeaderPhotoUrl());
			// Constants.charge is -1 when no new call price is waiting. Any other value is sent by
			// SET_CALL_MONEY, which resets it to -1 after success, so the upload happens once. For
			// example, charge 5 sends "5", sets talkPrice to 5, and SET_CALL_MONEY_SUC then shows
			// 5金币/分钟.
			if (Constants.charge != -1) {
				sendEmptyBackgroundMessage(SET_CALL_MONEY);
			}
			break;
		case SET_CALL_MONEY_SUC:
			tvTalkPrice.setText(user.getTalkPrice()<=0?"免费":(user.getTalkPrice() + "金币/分钟"));
			break;
		case GET_HEAD_URL:
			try {
				// Any exception from the broadcast, including one from a null activity, is
				// swallowed.
				getActivity().sendBroadcast(new Intent("com.wangpai.broadcast.head.url"));
			} catch (Exception e) {}
			break;
		case SHARE_SUC:
			ToastUtil.showMsg("分享成功");
			break;
		case GET_CHARM_VALUE_SUC:
			if (TextUtils.isEmpty(user.getRecord())) {
				user.setRecord("0");
			}
			tvCharm.setText(user.getRecord());
			break;
		case GET_GOLD:
			ToastUtil.showMsg("获得20个奖励金币");
			break;
		}
	}
	
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if (user == null) {
			return;
		}
		try {
			switch (msg.what) {
			case GET_HEAD_URL:
				if (user != null) {
					// Only a non-null response that is both ok and useful leads to the broadcast
					// on the UI side.
					HttpResponse hr = new GetHeadUrlTask().request(user.getOwnOpenid(),user.getSecretCode(), "norbelix-photo");
					if (hr != null && hr.isOk() && hr.isUseful()) {
						sendEmptyUiMessage(GET_HEAD_URL);
					}
				}
				break;
			case GET_USER_INFO:
				if (user != null) {
					HttpResponse hr = new ShowUserInfoTask().request(user.getOwnOpenid(),user.getSecretCode());
					// On success the user is re-read from UserManager, and a non-empty voice
					// introduction path is downloaded from the app host.
					if (hr.isUseful() && hr.isOk()) {
						sendEmptyUiMessage(UPDATE_UI_INFO);
						user = UserManager.getInstance().getCurrentUser();
						if (!TextUtils.isEmpty(user.getVoiceIntroduceSrc())) {
							AppUtil.downloadFile("http://app.example/" + user.getVoiceIntroduceSrc());
						}
					}
				}
				break;
			case SET_CALL_MONEY:
				if (user != null) {
					// The price is sent as the decimal text of Constants.charge; on success it is
					// also stored on user and saved back through UserManager.
					HttpResponse hr = new SetCallPriceTask().request(user.getOwnOpenid(),user.getSecretCode(),String.valueOf(Constants.charge));
					if (hr.isOk() && hr.isUseful()) {
						user.setTalkPrice(Constants.charge);
						UserManager.getInstance().setCurrentUser(user);
						Constants.charge = -1;
						sendEmptyUiMessage(SET_CALL_MONEY_SUC);
					}
				}
				break;
			case SHARE_SUC:
				if (user != null) {
					// The tag id comes from the dialog of the most recent share tap.
					HttpResponse hr = new ShareSuc().request(user.getOwnOpenid(), user.getSecretCode(), shareUiDialog.getTagId());
					if (hr.isOk() && hr.isUseful()) {
						sendEmptyUiMessage(GET_GOLD);
						((MainActivity)getActivity()).refreshShareGold();
					}
				}
				break;
			case GET_CHARM_VALUE:
				if (user != null) {
					// The charm value arrives as a number and is kept on user in string form,
					// which GET_CHARM_VALUE_SUC shows in tvCharm.
					CharmValueTask.CharmValueResponse response = new CharmValueTask().request(user.getOwnOpenid(), user.getSecretCode());
					if (response.isOk() && response.isUseful()) {
						user.setRecord(String.valueOf(response.getValue()));
						sendEmptyUiMessage(GET_CHARM_VALUE_SUC);
					}
				}
				break;
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
	}
}
