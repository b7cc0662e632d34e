/*
 * Exercises another user's home page and the attention, fans and blacklist screens against the
 * stub server under Robolectric. Tests seed accounts, follows, blacks, files and calls directly in
 * server.state, then sign in. They open the page either from the home list through openFromHome or
 * from a list screen. They then act through clicks, popup menu items, dialogs and synthetic touch
 * events. Results are checked both in the activities' views and in the lists, maps and reports
 * held by server.state. Some page requests and image loads are delayed messages, so waits that
 * depend on them advance the main looper clock through waitTicking.
 */
package cn.norbelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.ui.activity.AttentionListActivity;
import cn.norbelix.ui.activity.BlacksListActivity;
import cn.norbelix.ui.activity.FansListActivity;
import cn.norbelix.ui.activity.MainActivity;
import cn.norbelix.ui.activity.OtherHomePageActivity;
import cn.norbelix.ui.activity.ScanOtherHeadIconActivity;
import cn.norbelix.ui.activity.SettingActivity;
import cn.norbelix.ui.dialog.AttentionCancelDiaglog;
import cn.norbelix.ui.dialog.RemoveFanDiaglog;
import stubserver.State.Account;
import stubserver.State.Call;
import stubserver.State.StayVoice;

/** Issue 6: another user's page (profile, follow, block, report, voice message) and the attention, fans and black lists. */
public class OtherUserTest extends AppTestBase {

	/**
	 * Creates a server account with no phone or password, with a fixed birthday and city so
	 * profile assertions have known values.
	 */
	private Account other(String name, int sex) {
		Account a = server.state.addAccount(null, null, null, name, sex);
		a.birthday = "1995-05-05";
		a.city = "深圳市";
		return a;
	}

	/** Waits while the clock moves on: the page's first requests and Picasso's batches are delayed messages. */
	private void waitTicking(String what, BooleanSupplier cond) {
		// A plain wait does not move the clock past delayed messages, so each poll advances the
		// main looper by 100 ms before testing the condition.
		waitFor(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return cond.getAsBoolean();
		});
	}

	private static TextView text(android.app.Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	/** Taps the home list row of that name and waits for the page to show the server's profile and follow state. */
	private OtherHomePageActivity openFromHome(MainActivity main, String name) {
		ListView lv = (ListView) main.findViewById(R.id.lv_list);
		waitFor("home list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		// Clicks every User item whose name matches, not just the first. Each test gives its
		// accounts distinct names, so one page is opened.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof User && name.equals(((User) o).getUserName())) {
				lv.performItemClick(null, i, 0);
			}
		}
		OtherHomePageActivity page = next(main, OtherHomePageActivity.class);
		// The price and follow views being shown marks that the profile and follow-state responses
		// have been applied.
		waitTicking("profile", () -> text(page, R.id.tv_talkprice).isShown() && text(page, R.id.tv_care).isShown());
		return page;
	}

	private TextView popupItem(OtherHomePageActivity page, int id) {
		// Each call reopens the more menu and reads the item from the latest popup, so items come
		// from the popup just opened.
		page.findViewById(R.id.iv_more).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (TextView) pop.getContentView().findViewById(id);
	}

	private static void touch(View v, int action, float y) {
		// Down time and event time are both now, at x 10 and the given y. The y values matter for
		// the slide-to-cancel distance in the voice tests. The event is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The file the page handed to its recorder for this press. */
	private static String recordPath(OtherHomePageActivity page) throws Exception {
		// Reads the page's private recordFilePath by reflection, so the test can write the bytes a
		// recorder would have written there.
		Field f = OtherHomePageActivity.class.getDeclaredField("recordFilePath");
		f.setAccessible(true);
		return (String) f.get(page);
	}

	@Test
	public void profileWithPhotosAndVoiceIntroduction() throws Exception {
		Account b = other("小红", 1);
		b.description = "你好呀";
		b.talkPrice = 10;
		b.abilities.put(1, 5);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a real 8x8 PNG so the image decoding gets valid data. The same bytes are stored
		// under both photo keys.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		for (String key : new String[] { "p1.png", "p2.png" }) {
			b.photos.put(key, System.currentTimeMillis());
			server.state.files.put(key, png.toByteArray());
		}
		b.voiceSrc = "v1.3gp";
		// The voice file holds four arbitrary bytes. Playback below relies on the media player
		// shadow's reported duration.
		server.state.files.put("v1.3gp", new byte[] { 1, 2, 3, 4 });
		// Two ended calls: the user is caller for 2 minutes in one and callee for 3 in the other.
		for (int minutes : new int[] { 2, 3 }) { // two settled calls, one each way
			Call call = new Call();
			call.caller = minutes == 2 ? b.openId : "x";
			call.callee = minutes == 2 ? "x" : b.openId;
			call.talkTime = minutes;
			call.ended = true;
			server.state.calls.add(call);
		}
		signIn("13800000001", "小明", 0);
		OtherHomePageActivity page = openFromHome(startMain(), "小红");

		assertEquals("小红", text(page, R.id.tv_name).getText().toString());
		assertEquals("深圳市", text(page, R.id.tv_city).getText().toString());
		assertEquals("你好呀", text(page, R.id.tv_signature).getText().toString());
		assertEquals("10金币/分钟+", text(page, R.id.tv_talkprice).getText().toString());
		assertEquals("5", text(page, R.id.tv_phone_count).getText().toString());
		assertTrue(page.findViewById(R.id.layout_super).isShown());
		assertEquals("唱歌", ((TextView) page.findViewById(R.id.abilityView).findViewById(R.id.name)).getText().toString());
		assertTrue(page.findViewById(R.id.layout_bottom).isShown());
		ViewPager header = (ViewPager) page.findViewById(R.id.vp_photo);
		// The header photos arrive through delayed work, so the wait advances the clock until both
		// pages exist. With photos present, the plain head icon is not shown.
		waitTicking("header photos", () -> header.getAdapter().getCount() == 2);
		assertFalse(page.findViewById(R.id.iv_head).isShown());

		// The voice introduction is downloaded, then a tap plays it (the player stands in for a device's decoder).
		View play = page.findViewById(R.id.iv_voice);
		waitTicking("voice introduction", play::isShown);
		// Every data source reports 3000 ms, so the tap starts playback and the background
		// animation runs immediately.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		play.performClick();
		assertTrue(((AnimationDrawable) play.getBackground()).isRunning());

		GridView grid = (GridView) page.findViewById(R.id.gridView);
		assertEquals(2, grid.getAdapter().getCount());
		// Tapping the second photo opens the viewer on it, and the title shows position over
		// total.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ScanOtherHeadIconActivity scan = next(page, ScanOtherHeadIconActivity.class);
		assertEquals("2/2", text(scan, R.id.tv_common_title_bar_title).getText().toString());
	}

	@Test
	public void followThenUnfollow() throws Exception {
		Account b = other("小红", 1);
		User me = signIn("13800000001", "小明", 0);
		MainActivity main = startMain();
		OtherHomePageActivity page = openFromHome(main, "小红");
		TextView care = text(page, R.id.tv_care);
		assertEquals("关注", care.getText().toString());
		care.performClick();
		waitForToast("关注成功");
		assertEquals("已关注", care.getText().toString());
		assertTrue(server.state.account(me.getOwnOpenid()).follows.contains(b.openId));
		// The current user's getForceNum string follows the change: 1 after the follow, 0 after
		// the unfollow.
		assertEquals("1", UserManager.getInstance().getCurrentUser().getForceNum());
		page.finish();

		// Opened again, the page shows the follow and the new fan.
		page = openFromHome(main, "小红");
		care = text(page, R.id.tv_care);
		assertEquals("已关注", care.getText().toString());
		assertEquals("1", text(page, R.id.tv_fans_num).getText().toString());
		// While 小红's account is gone the unfollow fails: the spinner closes and the follow stays.
		server.state.accounts.remove(b.openId);
		care.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the confirm, the latest dialog is the spinner shown during the request. It must
		// close on failure, and the label must stay on the followed text.
		android.app.Dialog spinner = ShadowDialog.getLatestDialog();
		waitFor("spinner closed", () -> !spinner.isShowing());
		assertEquals("已关注", care.getText().toString());
		// Restoring the account on the server lets the next unfollow succeed.
		server.state.accounts.put(b.openId, b);
		care.performClick();
		AttentionCancelDiaglog dialog = (AttentionCancelDiaglog) ShadowDialog.getLatestDialog();
		// The confirm dialog names the user being unfollowed.
		assertEquals("确定要取消关注小红吗？", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
		dialog.findViewById(R.id.btn_sure).performClick();
		waitForToast("成功取消关注");
		assertEquals("关注", care.getText().toString());
		assertTrue(server.state.account(me.getOwnOpenid()).follows.isEmpty());
		assertEquals("0", UserManager.getInstance().getCurrentUser().getForceNum());
	}

	@Test
	public void blockUnblockAndBlockedByOther() throws Exception {
		Account b = other("小红", 1), c = other("小兰", 1);
		User me = signIn("13800000001", "小明", 0);
		Account mine = server.state.account(me.getOwnOpenid());
		MainActivity main = startMain();
		OtherHomePageActivity page = openFromHome(main, "小红");
		// Blocking goes through the popup's black item and a confirm dialog. Once blocked, the
		// same item changes its label, and tapping it unblocks without a dialog.
		popupItem(page, R.id.black).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		waitForToast("成功加入黑名单");
		assertTrue(mine.blacks.contains(b.openId));
		TextView black = popupItem(page, R.id.black);
		assertEquals("解绑黑名单", black.getText().toString());
		black.performClick();
		waitForToast("成功从黑名单中移除");
		assertTrue(mine.blacks.isEmpty());
		page.finish();

		// 小兰, whom I follow, has blocked me: her page (from my attentions) says so and has no bottom bar.
		mine.follows.add(c.openId);
		c.blacks.add(mine.openId);
		main.findViewById(R.id.mys).performClick();
		main.findViewById(R.id.attention).performClick();
		AttentionListActivity list = next(main, AttentionListActivity.class);
		waitFor("attentions", () -> list.findViewById(R.id.headicon) != null);
		((View) list.findViewById(R.id.headicon).getParent()).performClick();
		OtherHomePageActivity hers = next(list, OtherHomePageActivity.class);
		// A second of clock lets the page's delayed requests run. The blocked-by-other toast must
		// then appear, and the bottom bar must be hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForToast("对方已经把你拉黑");
		assertFalse(hers.findViewById(R.id.layout_bottom).isShown());
	}

	@Test
	public void reportUser() throws Exception {
		Account b = other("小红", 1);
		User me = signIn("13800000001", "小明", 0);
		OtherHomePageActivity page = openFromHome(startMain(), "小红");
		popupItem(page, R.id.report).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// Selecting the baoli option and confirming sends one report. The server records from, to
		// and a typeId of 4 for it.
		dialog.findViewById(R.id.baoli).performClick();
		dialog.findViewById(R.id.btn_sure).performClick();
		waitForToast("成功举报用户");
		assertEquals(1, server.state.reports.size());
		assertEquals(me.getOwnOpenid(), server.state.reports.get(0).get("from"));
		assertEquals(b.openId, server.state.reports.get(0).get("to"));
		assertEquals(4, server.state.reports.get(0).get("typeId"));
	}

	@Test
	public void leaveVoiceMessage() throws Exception {
		Account b = other("小红", 1);
		User me = signIn("13800000001", "小明", 0);
		OtherHomePageActivity page = openFromHome(startMain(), "小红");
		View button = page.findViewById(R.id.tv_message);
		// A press on the message button starts recording and shows the record overlay.
		touch(button, MotionEvent.ACTION_DOWN, 20);
		assertTrue(page.findViewById(R.id.record).isShown());
		// Robolectric's recorder writes nothing: the file is put where the recorder writes, as a device's would.
		byte[] sound = { 9, 8, 7, 6, 5 };
		File file = new File(recordPath(page));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(sound);
		}
		// Holding for just over 2 seconds gets past the too-short check. The length sent must be
		// at least 3 seconds, as asserted below.
		Thread.sleep(2100);
		touch(button, MotionEvent.ACTION_UP, 20);
		assertFalse(page.findViewById(R.id.record).isShown());
		waitForToast("留言成功");
		assertEquals(1, server.state.stayVoices.size());
		StayVoice v = server.state.stayVoices.get(0);
		assertEquals(me.getOwnOpenid(), v.from);
		assertEquals(b.openId, v.to);
		assertTrue(v.seconds >= 3);
		// The server's stored file holds exactly the bytes written at the record path.
		assertArrayEquals(sound, server.state.files.get(v.url));

		// A recording whose upload fails (here its file is missing) is reported as not sent.
		touch(button, MotionEvent.ACTION_DOWN, 20);
		// Nothing is written to this new record path, so the upload fails, the failure toast
		// appears and the server still holds one message.
		Thread.sleep(2100);
		touch(button, MotionEvent.ACTION_UP, 20);
		waitForToast("留言失败");
		assertEquals(1, server.state.stayVoices.size());
	}

	@Test
	public void attentionsFansAndBlacklist() throws Exception {
		User me = signIn("13800000001", "小明", 0);
		Account mine = server.state.account(me.getOwnOpenid());
		// Eleven follows are one more than a page of ten, so the footer must load a second page.
		for (int i = 1; i <= 11; i++) {
			mine.follows.add(other("关注" + i, 1).openId);
		}
		Account fan = other("粉丝", 1), blocked = other("黑名单", 1);
		fan.follows.add(mine.openId);
		mine.blacks.add(blocked.openId);
		MainActivity main = startMain();
		main.findViewById(R.id.mys).performClick();

		// My attentions: a page of 10, the footer loads the 11th; unfollow the newest from its row.
		main.findViewById(R.id.attention).performClick();
		AttentionListActivity attentions = next(main, AttentionListActivity.class);
		ListView lv = (ListView) attentions.findViewById(R.id.lv_list);
		TextView footer = text(attentions, R.id.tv_loading_tips);
		waitFor("first page", () -> "加载更多".equals(footer.getText().toString()));
		// Minus one removes the footer from the adapter count.
		assertEquals(10, lv.getAdapter().getCount() - 1);
		footer.performClick();
		waitFor("second page", () -> "全部加载完毕".equals(footer.getText().toString()));
		assertEquals(11, lv.getAdapter().getCount() - 1);
		// Row 0 is the newest follow, the eleventh, and its row button unfollows it after a
		// confirm.
		lv.getChildAt(0).findViewById(R.id.attention).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		waitForToast("成功取消关注");
		assertEquals(10, lv.getAdapter().getCount() - 1);
		assertEquals(10, mine.follows.size());
		assertFalse(mine.follows.contains(server.state.accounts.values().stream()
				.filter(a -> a.name.equals("关注11")).findFirst().get().openId));

		// My fans: remove one.
		main.findViewById(R.id.fanvalue).performClick();
		FansListActivity fans = next(main, FansListActivity.class);
		waitFor("fans", () -> fans.findViewById(R.id.attention) != null);
		fans.findViewById(R.id.attention).performClick();
		RemoveFanDiaglog remove = (RemoveFanDiaglog) ShadowDialog.getLatestDialog();
		assertEquals("确定要移除粉丝吗？", ((TextView) remove.findViewById(R.id.name)).getText().toString());
		remove.findViewById(R.id.btn_sure).performClick();
		waitForToast("成功移除粉丝");
		// Removing a fan edits that fan's follows on the server, not mine.
		assertFalse(fan.follows.contains(mine.openId));

		// The blacklist, from Settings: slide the row left and tap its delete button.
		main.findViewById(R.id.setting).performClick();
		SettingActivity settings = next(main, SettingActivity.class);
		settings.findViewById(R.id.blacklist).performClick();
		BlacksListActivity blacks = next(settings, BlacksListActivity.class);
		ListView bl = (ListView) blacks.findViewById(R.id.lv_list);
		// Count 2 is the one blocked user plus the footer. The wait also needs the rows laid out
		// before touching them.
		waitFor("blacklist", () -> bl.getAdapter().getCount() == 2 && bl.getChildCount() > 1);
		View row = bl.getChildAt(0), delete = row.findViewById(R.id.delete);
		// The row starts unscrolled. A drag from x 300 to x 100 across its middle slides it left,
		// shown by a positive scroll, which uncovers its delete button.
		assertEquals(0, row.getScrollX());
		float y = row.getTop() + row.getHeight() / 2f;
		bl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, y, 0));
		bl.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, y, 0));
		bl.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, y, 0));
		assertTrue(row.getScrollX() > 0);
		delete.performClick();
		waitForToast("成功从黑名单中移除");
		assertTrue(mine.blacks.isEmpty());
		// Only the footer is left in the adapter.
		assertEquals(0, bl.getAdapter().getCount() - 1);
	}

	@Test
	public void ownPageHasNoBottomBarOrMenu() throws Exception {
		User me = signIn("13800000001", "小明", 0);
		// No list shows oneself against this server, so the page is opened as those lists open it.
		OtherHomePageActivity page = Robolectric.buildActivity(OtherHomePageActivity.class,
				OtherHomePageActivity.createIntent(RuntimeEnvironment.getApplication(), me)).setup().get();
		// The page is built from createIntent with the signed-in user. The price view showing
		// means the profile has loaded.
		waitTicking("profile", () -> text(page, R.id.tv_talkprice).isShown());
		assertFalse(page.findViewById(R.id.layout_bottom).isShown());
		assertFalse(page.findViewById(R.id.iv_more).isShown());
		// Viewing oneself shows no bottom bar and no more menu, and it must not raise the
		// blocked-by-other toast.
		assertFalse(toasts().contains("对方已经把你拉黑"));
	}

	@Test
	public void followStateMutualAndRefused() throws Exception {
		Account b = other("小红", 1), c = other("小兰", 1);
		User me = signIn("13800000001", "小明", 0);
		Account mine = server.state.account(me.getOwnOpenid());
		// Each account follows the other, which the attention list shows with the mutual label.
		mine.follows.add(b.openId);
		b.follows.add(mine.openId);
		MainActivity main = startMain();
		OtherHomePageActivity page = openFromHome(main, "小红");
		assertEquals("已关注", text(page, R.id.tv_care).getText().toString());
		page.finish();
		main.findViewById(R.id.mys).performClick();
		main.findViewById(R.id.attention).performClick();
		AttentionListActivity list = next(main, AttentionListActivity.class);
		waitFor("attentions", () -> list.findViewById(R.id.attention) != null);
		assertEquals("互相关注", text(list, R.id.attention).getText().toString());
		list.finish();

		// A follow the server refuses (the user has left meanwhile) leaves the page unfollowed.
		page = openFromHome(main, "小兰");
		// The removal holds the lock on server.state while it edits it, because the open page may
		// have requests running against that state.
		synchronized (server.state) {
			server.state.accounts.remove(c.openId);
		}
		TextView care = text(page, R.id.tv_care);
		care.performClick();
		waitForToast("关注失败");
		assertEquals("关注", care.getText().toString());
		// The refused follow leaves the label unfollowed, and the server still holds only the one
		// earlier follow.
		assertEquals(1, mine.follows.size());
	}

	@Test
	public void voiceMessageTooShortOrSlidUpIsNotSent() throws Exception {
		other("小红", 1);
		signIn("13800000001", "小明", 0);
		OtherHomePageActivity page = openFromHome(startMain(), "小红");
		View button = page.findViewById(R.id.tv_message);
		// A press released at once is too short and shows the too-short toast.
		touch(button, MotionEvent.ACTION_DOWN, 20);
		touch(button, MotionEvent.ACTION_UP, 20);
		waitForToast("录音时间太短");

		// Sliding up past 80 dp before letting go cancels and deletes the recording.
		touch(button, MotionEvent.ACTION_DOWN, 500);
		// An empty file is created at the record path so the test can check that the cancel
		// deletes it.
		File file = new File(recordPath(page));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		// Moving from y 500 to y 10 is 490 px up, well past 80 dp, so the cancel tip appears.
		touch(button, MotionEvent.ACTION_MOVE, 10);
		assertEquals("松开手指，取消发送", text(page, R.id.canceltip).getText().toString());
		Thread.sleep(2100);
		touch(button, MotionEvent.ACTION_UP, 10);
		assertFalse(page.findViewById(R.id.record).isShown());
		assertFalse(file.exists());
		// A second of clock gives any upload time to run, yet no message may reach the server and
		// no success toast may appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(server.state.stayVoices.isEmpty());
		assertFalse(toasts().contains("留言成功"));
	}
}
