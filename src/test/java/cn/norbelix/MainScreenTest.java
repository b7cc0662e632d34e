package cn.norbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.speedtong.sdk.ECDevice;
import com.speedtong.sdk.VoipNetwork;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.norbelix.base.BaseViewPagerAdapter;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.LoginTask;
import cn.norbelix.ui.activity.AttentionListActivity;
import cn.norbelix.ui.activity.CallChargeListActivity;
import cn.norbelix.ui.activity.CallHistoryListActivity;
import cn.norbelix.ui.activity.CharmRecordListActivity;
import cn.norbelix.ui.activity.FansListActivity;
import cn.norbelix.ui.activity.MainActivity;
import cn.norbelix.ui.activity.NotificationListActivity;
import cn.norbelix.ui.activity.OtherHomePageActivity;
import cn.norbelix.ui.activity.PersonalInfoActivity;
import cn.norbelix.ui.activity.SettingActivity;
import cn.norbelix.ui.activity.VoiceInCallActivity;
import cn.norbelix.ui.activity.WalletAndPointActivity;
import cn.norbelix.ui.activity.WelcomeActivity;
import cn.norbelix.ui.widgets.PullToRefreshView;
import cn.norbelix.wxapi.WXEntryActivity;
import stubserver.State.Account;

/** Issue 5: the main screen, its home list, search, rankings, mine tab and sharing. */
public class MainScreenTest extends AppTestBase {
	private MainActivity main;

	private Account account(String name, int sex, String city, int minutesAgo) {
		Account a = server.state.addAccount(null, null, "secret1", name, sex);
		a.city = city;
		a.lastLogin = System.currentTimeMillis() - minutesAgo * 60000L;
		return a;
	}

	/** The view of tab page i (0 home, 1 ranking, 2 message, 3 mine). */
	private View page(int i) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		return ((BaseViewPagerAdapter) pager.getAdapter()).getItem(i).getView();
	}

	private static List<String> names(ListAdapter a) {
		if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) != null) out.add(((User) a.getItem(i)).getUserName());
		}
		return out;
	}

	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/** Pulls v down far enough to start its refresh. */
	private void pullDown(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 100);
		touch(v, MotionEvent.ACTION_MOVE, 200);
		touch(v, MotionEvent.ACTION_MOVE, 700);
		touch(v, MotionEvent.ACTION_UP, 700);
		assertEquals(4, ((PullToRefreshView) v).getHeadState());
		idleFor(20);
	}

	private static void touch(View v, int action, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 50, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Job 1: tabs, the unread dot, the no-network row and the VoIP login of a user restored at launch. */
	@Test
	public void mainScreenTabsUnreadDotNoNetworkAndVoipLogin() throws Exception {
		Account other = account("小红", 1, "深圳市", 1);
		User me = signIn("13800000001", "小明", 0);
		server.state.addSystemMessage("系统通知", "欢迎");

		// As startMain(), keeping the controller to leave and come back to the main screen.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor("main", () -> shadowOf(welcome).peekNextStartedActivity() != null);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup();
		main = c.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		waitFor("unread dot", () -> main.findViewById(R.id.unread).getVisibility() == View.VISIBLE);

		int[] tabs = { R.id.rank, R.id.message, R.id.mys, R.id.home };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			assertEquals((i + 1) % 4, pager.getCurrentItem());
		}
		// A page dropped and brought back (detached, attached again) reuses its view; rankings keep three lists.
		android.support.v4.app.FragmentManager fm = main.getSupportFragmentManager();
		for (int i = 0; i < 4; i++) {
			fm.beginTransaction().detach(((BaseViewPagerAdapter) pager.getAdapter()).getItem(i)).commit();
			fm.executePendingTransactions();
			fm.beginTransaction().attach(((BaseViewPagerAdapter) pager.getAdapter()).getItem(i)).commit();
			fm.executePendingTransactions();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((android.view.ViewGroup) page(1).findViewById(R.id.layout_container)).getChildCount());

		// Reading the notifications clears the dot on return.
		main.findViewById(R.id.message).performClick();
		page(2).findViewById(R.id.notification).performClick();
		c.pause();
		next(main, NotificationListActivity.class).finish();
		c.resume();
		waitFor("no unread dot", () -> main.findViewById(R.id.unread).getVisibility() == View.GONE);

		// The no-network row follows the system's connectivity broadcast.
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		View nonet = page(0).findViewById(R.id.linear_nonet);
		assertEquals(View.GONE, nonet.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("no-network row", () -> nonet.getVisibility() == View.VISIBLE);
		shadowOf(cm).setActiveNetworkInfo(net);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("no-network row hidden", () -> nonet.getVisibility() == View.GONE);

		// The restored user is logged in to VoIP: a call to the user's VoIP account rings here.
		waitFor("VoIP SDK", ECDevice::isInitialized);
		shadowOf(Looper.getMainLooper()).idle();
		VoipNetwork.call(other.sid, me.getSid());
		shadowOf(Looper.getMainLooper()).idle();
		Intent ring = shadowOf(main).getNextStartedActivity();
		assertEquals(VoiceInCallActivity.class.getName(), ring.getComponent().getClassName());
		assertEquals(other.sid, ring.getStringExtra("com.ccp.phone.caller"));
	}

	/** Job 2: the home list pages by footer and scroll, toggles to grid, refreshes by pull and double tap, opens a user. */
	@Test
	public void homeListPagesTogglesRefreshesAndOpensUser() throws Exception {
		// 43 women interleaved with men who logged in between them: three pages of women only.
		for (int i = 0; i < 43; i++) {
			account("女" + i, 1, i % 2 == 0 ? "深圳市" : "广州市", 2 * i + 2);
			account("男" + i, 0, "深圳市", 2 * i + 3);
		}
		signIn("13800000001", "小明", 0);
		main = startMain();
		View home = page(0);
		ListView list = (ListView) home.findViewById(R.id.lv_list);
		TextView footer = (TextView) home.findViewById(R.id.tv_loading_tips);
		waitFor("page 1", () -> names(list.getAdapter()).size() == 21 && "加载更多".equals(footer.getText().toString()));
		assertEquals("女0", names(list.getAdapter()).get(0));

		Account between = account("新人", 1, "深圳市", 0); // logs in between two pages: page 2 goes on from 女20
		footer.performClick();
		waitFor("page 2", () -> names(list.getAdapter()).size() == 42);
		server.state.accounts.values().remove(between);

		// Scrolling to the end loads the last page.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		touch(list, MotionEvent.ACTION_DOWN, 300);
		touch(list, MotionEvent.ACTION_MOVE, 200);
		touch(list, MotionEvent.ACTION_MOVE, 100);
		touch(list, MotionEvent.ACTION_UP, 100);
		waitFor("page 3", () -> names(list.getAdapter()).size() == 43 && "全部加载完毕".equals(footer.getText().toString()));
		List<String> all = names(list.getAdapter());
		assertEquals(43, new HashSet<String>(all).size());
		for (String n : all) assertTrue(n, n.startsWith("女"));

		// Grid and back.
		home.findViewById(R.id.iv_common_right).performClick();
		GridView grid = (GridView) home.findViewById(R.id.app_list);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(all, names(grid.getAdapter()));
		home.findViewById(R.id.iv_common_right).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());

		// A new woman logs in; pulling the list down brings her to the top.
		account("新来的", 1, "深圳市", 0);
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		View pull = home.findViewById(R.id.swipe_container1);
		touch(pull, MotionEvent.ACTION_DOWN, 100);
		touch(pull, MotionEvent.ACTION_MOVE, 200);
		touch(pull, MotionEvent.ACTION_MOVE, 700);
		touch(pull, MotionEvent.ACTION_UP, 700);
		idleFor(20);
		waitForToast("刷新成功");
		assertEquals("新来的", names(list.getAdapter()).get(0));
		assertEquals(21, names(list.getAdapter()).size());

		// In the grid, a refresh that puts a woman with no city in 新来的's cell shows no city there.
		home.findViewById(R.id.iv_common_right).performClick();
		Account nocity = account("无城", 1, "", -1);
		grid.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pullDown(home.findViewById(R.id.swipe_container2));
		waitFor("grid refresh", () -> "无城".equals(names(grid.getAdapter()).get(0)));
		assertEquals("", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_address)).getText().toString());
		server.state.accounts.values().remove(nocity);
		home.findViewById(R.id.iv_common_right).performClick();

		// Two taps on the title reload; she leaves and the reload drops her.
		server.state.accounts.values().removeIf(a -> "新来的".equals(a.name));
		home.findViewById(R.id.titleview).performClick();
		home.findViewById(R.id.titleview).performClick();
		waitFor("reload", () -> names(list.getAdapter()).size() == 21 && "女0".equals(names(list.getAdapter()).get(0)));

		// A tap opens that user's page.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		OtherHomePageActivity other = next(main, OtherHomePageActivity.class);
		assertEquals("女1", ((TextView) other.findViewById(R.id.tv_name)).getText().toString());
	}

	/** Job 2's failure state: a first page that cannot load shows the failure view, whose tap loads again. */
	@Test
	public void homeListFailureViewReloadsWhenTapped() throws Exception {
		account("小红", 1, "深圳市", 1);
		signIn("13800000001", "小明", 0);
		int port = URI.create(System.getProperty("norbelix.server")).getPort();
		server.stop();
		main = startMain();
		View home = page(0);
		View tips = home.findViewById(R.id.custom_tipslayout);
		waitFor("failure view", () -> home.findViewById(R.id.layout_load_faile).getVisibility() == View.VISIBLE);
		assertEquals("抱歉，加载失败了", ((TextView) home.findViewById(R.id.tv_loading_wrong)).getText().toString());

		server.start(port);
		home.findViewById(R.id.layout_load_faile).performClick();
		ListView list = (ListView) home.findViewById(R.id.lv_list);
		waitFor("list", () -> names(list.getAdapter()).size() == 1);
		assertEquals(View.GONE, tips.getVisibility());
	}

	/** Job 3: the filter dialog by sex and city; a filter that finds nobody shows the code's message. */
	@Test
	public void searchBySexAndCityAndEmptyResultMessage() throws Exception {
		account("小红", 1, "广州市", 1);
		account("小丽", 1, "广州市", 2);
		account("小刚", 0, "深圳市", 3);
		account("小强", 0, "广州市", 4);
		signIn("13800000001", "小明", 0);
		main = startMain();
		View home = page(0);
		ListView list = (ListView) home.findViewById(R.id.lv_list);
		waitFor("women", () -> names(list.getAdapter()).equals(Arrays.asList("小红", "小丽")));

		home.findViewById(R.id.iv_common_other).performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.rb_all).performClick();
		d.findViewById(R.id.rb_same_city).performClick();
		d.findViewById(R.id.btn_sure).performClick();
		assertFalse(d.isShowing());
		waitFor("all in 深圳市", () -> names(list.getAdapter()).equals(Arrays.asList("小刚")));

		// Women in the same city: nobody.
		home.findViewById(R.id.iv_common_other).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rb_women).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		waitFor("no match", () -> home.findViewById(R.id.layout_load_faile).getVisibility() == View.VISIBLE
				&& home.findViewById(R.id.custom_tipslayout).getVisibility() == View.VISIBLE);
		assertEquals("抱歉，没有发现你想找的人，请重新筛选",
				((TextView) home.findViewById(R.id.tv_loading_wrong)).getText().toString());
		assertTrue(names(list.getAdapter()).isEmpty());

		// Pulling down finds nobody either: the refresh header closes.
		PullToRefreshView pull = (PullToRefreshView) home.findViewById(R.id.swipe_container1);
		pullDown(pull);
		waitFor("refresh header closed", () -> pull.getHeadState() != 4);
	}

	/** Job 4: the goddess, rich and recommend rankings from the server, the first three badges, a tap opens a user. */
	@Test
	public void rankingsShowListsWithBadgesAndOpenUser() throws Exception {
		Account a = account("小红", 1, "深圳市", 1), b = account("小丽", 1, "广州市", 2),
				c = account("小刚", 0, "深圳市", 3), d = account("小强", 0, "广州市", 4);
		a.charm = 30; b.charm = 80; c.charm = 10; d.charm = 50;
		a.spent = 5; b.spent = 0; c.spent = 70; d.spent = 20;
		d.lastBeat = c.lastBeat = System.currentTimeMillis();
		signIn("13800000001", "小明", 0);
		main = startMain();
		main.findViewById(R.id.rank).performClick();
		View rank = page(1);
		GridView godness = (GridView) main.getSupportFragmentManager().findFragmentByTag("rank_godness").getView()
				.findViewById(R.id.app_list);
		waitFor("goddess list", () -> names(godness.getAdapter()).size() == 4);
		assertEquals(Arrays.asList("小丽", "小强", "小红", "小刚"), names(godness.getAdapter()));
		idleFor(100);
		int[] badges = { R.drawable.img_rank_first, R.drawable.img_ranksecond, R.drawable.img_rankthird };
		for (int i = 0; i < 4; i++) {
			ImageView badge = (ImageView) godness.getChildAt(i).findViewById(R.id.iv_rank);
			if (i < 3) {
				assertEquals(View.VISIBLE, badge.getVisibility());
				assertEquals(badges[i], shadowOf(badge.getBackground()).getCreatedFromResId());
			} else {
				assertTrue(badge.getVisibility() != View.VISIBLE);
			}
		}

		rank.findViewById(R.id.tv_rich).performClick();
		GridView rich = (GridView) main.getSupportFragmentManager().findFragmentByTag("rank_rich").getView()
				.findViewById(R.id.app_list);
		waitFor("rich list", () -> names(rich.getAdapter()).size() == 4);
		assertEquals(Arrays.asList("小刚", "小强", "小红", "小丽"), names(rich.getAdapter()));

		rank.findViewById(R.id.tv_recommend).performClick();
		GridView recommend = (GridView) main.getSupportFragmentManager().findFragmentByTag("rank_recommend").getView()
				.findViewById(R.id.app_list);
		waitFor("recommend list", () -> names(recommend.getAdapter()).equals(Arrays.asList("小刚", "小强")));
		idleFor(100);
		recommend.performItemClick(recommend.getChildAt(1), 1, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(OtherHomePageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("小强", ((User) open.getParcelableExtra("user")).getUserName());
	}

	/** Job 5: the mine tab shows name, counts, price and charm from the server and links to the other screens. */
	@Test
	public void mineTabShowsServerValuesAndLinks() throws Exception {
		Account fan = account("小红", 1, "深圳市", 1);
		Account mine = server.state.addAccount(null, "13800000001", "secret1", "小明", 0);
		mine.talkPrice = 5;
		mine.charm = 12;
		fan.follows.add(mine.openId);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		server.state.files.put("me.png", png.toByteArray());
		mine.picUrl = "me.png";
		// Signed in as LoginActivity does, with the photo the account already has.
		UserManager.getInstance().setCurrentUser(new LoginTask().request(RuntimeEnvironment.getApplication(), "",
				"13800000001", 4, "secret1", "", "", "", "", "imei", "").getUser());
		main = startMain();
		main.findViewById(R.id.mys).performClick();
		View mys = page(3);
		waitFor("charm", () -> "12".equals(((TextView) mys.findViewById(R.id.tv_charm)).getText().toString()));
		waitFor("counts", () -> "1".equals(((TextView) mys.findViewById(R.id.tv_fan)).getText().toString()));
		assertEquals("小明", ((TextView) mys.findViewById(R.id.tv_nickname)).getText().toString());
		assertEquals("0", ((TextView) mys.findViewById(R.id.tv_attention)).getText().toString());
		assertEquals("5金币/分钟", ((TextView) mys.findViewById(R.id.tv_talk_price)).getText().toString());
		ImageView photo = (ImageView) mys.findViewById(R.id.headicon);
		// The image loader batches its results on a delay of the looper clock.
		waitFor("photo", () -> {
			idleFor(100);
			return photo.getDrawable() instanceof BitmapDrawable;
		});

		int[] links = { R.id.mys_information, R.id.attention, R.id.fanvalue, R.id.charmvalue, R.id.setcharge,
				R.id.callhistory, R.id.mywallet, R.id.setting };
		Class<?>[] screens = { PersonalInfoActivity.class, AttentionListActivity.class, FansListActivity.class,
				CharmRecordListActivity.class, CallChargeListActivity.class, CallHistoryListActivity.class,
				WalletAndPointActivity.class, SettingActivity.class };
		for (int i = 0; i < links.length; i++) {
			mys.findViewById(links[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Job 6: sharing from the mine tab earns each way's reward once; a missing app only says so. */
	@Test
	public void shareEarnsRewardOncePerWay() throws Exception {
		User me = signIn("13800000001", "小明", 0);
		Account mine = server.state.account(me.getOwnOpenid());
		mine.shares.add(2);
		int gold = mine.gold, red = Color.parseColor("#e53935");
		install("com.tencent.mm");
		install("com.tencent.mobileqq");
		main = startMain();
		main.findViewById(R.id.mys).performClick();
		View share = page(3).findViewById(R.id.shareui);

		// Weibo is not installed: a toast, nothing shared.
		share.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sina).performClick();
		waitForToast("您还没有安装新浪微博，请安装后进行分享!");

		// Unclaimed ways are marked; moments was claimed before, as the server tells at start.
		share.performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(red, ((TextView) d.findViewById(R.id.tv_wechat)).getCurrentTextColor());
		assertTrue(((TextView) d.findViewById(R.id.tv_wechatcircle)).getCurrentTextColor() != red);
		d.findViewById(R.id.wechat).performClick();
		next(main, WXEntryActivity.class);
		waitForToast("分享成功");
		waitForToast("获得20个奖励金币");
		assertEquals(gold + 20, mine.gold);

		// The label is no longer marked, and a second WeChat share earns nothing more.
		share.performClick();
		d = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) d.findViewById(R.id.tv_wechat)).getCurrentTextColor() != red);
		d.findViewById(R.id.wechat).performClick();
		next(main, WXEntryActivity.class);
		waitFor("second share", () -> count("分享成功") == 2);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("获得20个奖励金币"));
		assertEquals(gold + 20, mine.gold);

		share.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.qzone).performClick();
		waitFor("QZone reward", () -> mine.gold == gold + 40);
		assertTrue(mine.shares.contains(5));

		// Weibo signs in and hands the message over, but no share result ever comes back: no reward.
		install("com.sina.weibo");
		share.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sina).performClick();
		waitFor("Weibo token", () -> "wbtoken_tester".equals(RuntimeEnvironment.getApplication()
				.getSharedPreferences("com_weibo_sdk_android", 0).getString("access_token", "")));
		assertFalse(mine.shares.contains(3));
	}

	private int count(String toast) {
		try {
			int n = 0;
			for (String t : toasts()) if (t.equals(toast)) n++;
			return n;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
