/*
 * Hosts four tab pages in a ViewPager kept in step with a RadioGroup, and runs the screen's
 * network work on its background thread. onCreate builds the pages, connects the voice service,
 * and queues the heartbeat and share reward jobs. onResume rechecks the network and queues a sync
 * that stores server messages in local tables, then reports unread voice messages and
 * notifications to the UI thread. Background results reach the views only through UI messages, and
 * every background job is dropped while there is no current user.
 */
package cn.norbelix.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.norbelix.R;
import cn.norbelix.base.BaseViewPagerAdapter;
import cn.norbelix.base.MCWorkerFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.LeaveMessageOperator;
import cn.norbelix.db.helper.NotificationOperator;
import cn.norbelix.entity.LeaveMessage;
import cn.norbelix.entity.SysMessage;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.GetShareGoldTask;
import cn.norbelix.protocol.LeaveMessageTask;
import cn.norbelix.protocol.ListSysMessageTask;
import cn.norbelix.ui.fragment.HomeGridAndListFragment;
import cn.norbelix.ui.fragment.MessageFragment;
import cn.norbelix.ui.fragment.MysFragment;
import cn.norbelix.ui.fragment.RankingFragment;
import cn.norbelix.utils.NetUtils;
import cn.norbelix.utils.SinaSSoShare;
import cn.norbelix.voice.mina.HeartBeatManager;
import cn.norbelix.voice.mina.HuanxinConnectedManager;

import com.wangpai.framework.base.AppException;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：首页、排行、消息、我的四个标签页
 */
public class MainActivity extends MCWorkerFragmentActivity {

	/**
	 * The background codes 1, 2 and 5 and the UI codes 3 and 4 are each handled by their own
	 * switch.
	 */
	private static final int MSG_BACK_SHARE_GOLD = 1;
	private static final int MSG_BACK_CHECK_UNREAD = 2;
	private static final int MSG_UI_SHOW_UNREAD = 3;
	private static final int MSG_UI_MESSAGE_UNREAD = 4;
	private static final int MSG_BACK_HEART_BEAT = 5;

	/** ConnectionChangeReceiver的广播，extra isConnect */
	private static final String ACTION_NETWORK = "cn.norbelix.network";

	private ViewPager viewPager;
	private RadioGroup tabs;
	private View unread;
	private HomeGridAndListFragment homeFragment;
	private MessageFragment messageFragment;
	/** Tab radio button ids, in page order. */
	private final int[] tabIds = { R.id.home, R.id.rank, R.id.message, R.id.mys };
	/**
	 * Assumes a network until onResume or a broadcast says otherwise.
	 */
	private boolean isConnect = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The tab buttons are the children of the RadioGroup that holds R.id.home.
		tabs = (RadioGroup) findViewById(R.id.home).getParent();
		unread = findViewById(R.id.unread);

		homeFragment = HomeGridAndListFragment.newInstance();
		BaseViewPagerAdapter adapter = new BaseViewPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(homeFragment);
		adapter.addFragment(RankingFragment.newInstance());
		messageFragment = MessageFragment.newInstance();
		adapter.addFragment(messageFragment);
		adapter.addFragment(MysFragment.newInstance());
		// All four pages stay alive, so switching tabs never rebuilds a page.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((RadioButton) findViewById(tabIds[position])).setChecked(true);
			}
		});
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < tabIds.length; i++) {
					// Moving only when the page differs stops the two listeners from feeding each
					// other. Selecting a page checks its button, and that change would otherwise
					// set the same page again.
					if (tabIds[i] == checkedId && viewPager.getCurrentItem() != i) {
						// false switches the page without the sliding animation.
						viewPager.setCurrentItem(i, false);
					}
				}
			}
		});
		((RadioButton) findViewById(R.id.home)).setChecked(true);

		// A user restored from the saved login has no voice SDK login and no heartbeat yet; after a
		// login in this process both are running and this does nothing.
		HuanxinConnectedManager.getInstance().connect();
		// The heartbeat is started on the background thread, not here.
		sendEmptyBackgroundMessage(MSG_BACK_HEART_BEAT);
		refreshShareGold();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isConnect = NetUtils.isNetworkEnabled(this);
		// The home page builds its views on the first layout pass, after onResume.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				refreshNonet();
			}
		});
		// Every return to the screen pulls messages from the server again and refreshes the red
		// dots.
		sendEmptyBackgroundMessage(MSG_BACK_CHECK_UNREAD);
	}

	@Override
	public void setupActions(ArrayList<String> actions) {
		super.setupActions(actions);
		// Adds the network broadcast to the actions the base class listens for.
		actions.add(ACTION_NETWORK);
	}

	@Override
	public void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		if (ACTION_NETWORK.equals(intent.getAction())) {
			// A broadcast without the extra counts as connected.
			isConnect = intent.getBooleanExtra("isConnect", true);
			refreshNonet();
		}
	}

	/**
	 * Shows the home page's no-network row while there is no network.
	 */
	private void refreshNonet() {
		// The call is skipped until the home page has a view, and onResume repeats it after
		// layout.
		if (homeFragment.getView() != null) {
			homeFragment.setNonetVisibility(isConnect);
		}
	}

	/**
	 * 消息标签上的未读红点，可在任意线程调用
	 */
	public void showUnread(boolean show) {
		// The dot is changed through a UI message, so callers need not be on the UI thread.
		Message msg = obtainUiMessage();
		msg.what = MSG_UI_SHOW_UNREAD;
		msg.arg1 = show ? 1 : 0;
		sendUiMessage(msg);
	}

	/**
	 * Fetches which share rewards the user has got and stores them in the current user. Runs on
	 * this screen's background thread, so it may be called from any thread.
	 */
	public void refreshShareGold() {
		sendEmptyBackgroundMessage(MSG_BACK_SHARE_GOLD);
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case MSG_UI_SHOW_UNREAD:
			unread.setVisibility(msg.arg1 == 1 ? View.VISIBLE : View.GONE);
			break;
		case MSG_UI_MESSAGE_UNREAD:
			messageFragment.haveNewVoiceMessage(msg.arg1 == 1);
			messageFragment.haveNewNotification(msg.arg2 == 1);
			// The tab dot shows when either kind is unread, and hides only when both have been
			// read.
			unread.setVisibility(msg.arg1 == 1 || msg.arg2 == 1 ? View.VISIBLE : View.GONE);
			break;
		}
	}

	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		User user = UserManager.getInstance().getCurrentUser();
		// Without a current user every job is dropped, including the heartbeat, which only
		// onCreate queues.
		if (user == null) {
			return;
		}
		switch (msg.what) {
		case MSG_BACK_SHARE_GOLD:
			try {
				GetShareGoldTask.ShareMoneyResponse response = new GetShareGoldTask().request(
						user.getOwnOpenid(), user.getSecretCode());
				// Only an ok and useful reply changes the user, and setCurrentUser then stores the
				// updated user.
				if (response != null && response.isOk() && response.isUseful()) {
					user.setWechatShareGold(response.getWechatMoney());
					user.setWechatCircleShareGold(response.getWechatCircleMoney());
					user.setSinaShareGold(response.getSinaMoney());
					user.setqZoneShareGold(response.getQqMoney());
					UserManager.getInstance().setCurrentUser(user);
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
			break;
		case MSG_BACK_CHECK_UNREAD:
			// Stores first, so the unread checks below see the messages just fetched.
			saveMessages(user);
			String openid = user.getOwnOpenid();
			Message unreadMsg = obtainUiMessage();
			unreadMsg.what = MSG_UI_MESSAGE_UNREAD;
			unreadMsg.arg1 = LeaveMessageOperator.getInstance().haveUnRead(openid) ? 1 : 0;
			unreadMsg.arg2 = NotificationOperator.getInstance().haveUnRead(openid) ? 1 : 0;
			sendUiMessage(unreadMsg);
			break;
		case MSG_BACK_HEART_BEAT:
			// isInit keeps a second onCreate from starting another heartbeat.
			if (!HeartBeatManager.getInstance().isInit()) {
				HeartBeatManager.getInstance().start(new InetSocketAddress("server.example", 12306));
			}
			break;
		}
	}

	/**
	 * 把服务端的留言和系统通知存进本地表，留言列表、通知列表和未读红点都读这些表
	 */
	private void saveMessages(User user) {
		try {
			LeaveMessageTask.LeaveMessageResponse voices = new LeaveMessageTask().request(
					user.getOwnOpenid(), user.getSecretCode());
			// Each stored message is tagged with the owner's openid, which the later unread check
			// is given.
			if (voices.isOk() && voices.isUseful()) {
				for (LeaveMessage lm : voices.getLeaveMessageList()) {
					lm.setOwnerOpenId(user.getOwnOpenid());
					LeaveMessageOperator.getInstance().insert(lm);
				}
			}
			// If the voice message request throws, this notice request is skipped too, because
			// both share one try.
			ListSysMessageTask.SysMessageResponse notices = new ListSysMessageTask().request(
					user.getOwnOpenid(), user.getSecretCode());
			if (notices.isOk() && notices.isUseful()) {
				// The server answers newest first; the list shows the last inserted on top.
				List<SysMessage> list = notices.getSysMessageList();
				// For example, a reply of C, B, A inserts A, then B, then C, so the newest is
				// inserted last.
				for (int i = list.size() - 1; i >= 0; i--) {
					SysMessage message = list.get(i);
					message.setOwnOpenId(user.getOwnOpenid());
					NotificationOperator.getInstance().insert(message);
				}
			}
		} catch (AppException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Weibo client returns the share's SSO authorization here.
		SinaSSoShare.getInstance(this).getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
	}
}
