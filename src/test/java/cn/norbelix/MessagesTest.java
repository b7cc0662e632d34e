/*
 * Drives the message and mine tabs end to end under Robolectric against the stub server. Each test
 * signs in and seeds notices, voice messages or call records, either through the local database
 * operators or in server.state. It then opens a tab from MainActivity and follows clicks into the
 * list and detail activities. Assertions check the rendered rows and the state left behind: read
 * flags in the operators, the server's stayVoices and files maps, and the dot views on
 * MainActivity. The field me is set by each test's signIn and read by the seeding helpers, so
 * those helpers must run after signIn.
 */
package cn.norbelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.norbelix.core.FolderManager;
import cn.norbelix.db.helper.CallHistoryDetailOperator;
import cn.norbelix.db.helper.CallHistoryOperator;
import cn.norbelix.db.helper.LeaveMessageOperator;
import cn.norbelix.db.helper.NotificationOperator;
import cn.norbelix.entity.SysMessage;
import cn.norbelix.entity.User;
import cn.norbelix.ui.activity.CallHistoryListActivity;
import cn.norbelix.ui.activity.CallInformationActivity;
import cn.norbelix.ui.activity.LeaveMessageListActivity;
import cn.norbelix.ui.activity.MainActivity;
import cn.norbelix.ui.activity.NotificationListActivity;
import cn.norbelix.ui.activity.OtherHomePageActivity;
import cn.norbelix.utils.PreferenceUtils;
import stubserver.State;

/** Issue 10: system notices, voice messages and call history, from the message and mine tabs. */
public class MessagesTest extends AppTestBase {

	/**
	 * One hour in milliseconds. Timestamps are offset from now by multiples of it so the
	 * relative-time labels come out as known hour counts.
	 */
	private static final long HOUR = 3600000;
	/**
	 * The signed-in user, assigned at the start of each test. The helpers use its openid as owner
	 * or recipient, so calling them before signIn throws a NullPointerException.
	 */
	private User me;

	/** Writes the two welcome notices as RegisterSecondActivity.addDefaultNotification does after a register. */
	private void welcomeNotices() {
		// Two local notices share one title and one fixed time string. The first test reads that
		// time back verbatim from the last row.
		for (String text : new String[] { "欢迎加入", "现在赠送你100个金币" }) {
			SysMessage m = new SysMessage();
			m.setTitle("系统通知");
			m.setContent(text);
			m.setLastMofityTime("2015-06-01 10:00");
			m.setOwnOpenId(me.getOwnOpenid());
			NotificationOperator.getInstance().insert(m);
		}
	}

	/** A voice message the account from left for me, its file stored on the server. */
	private State.StayVoice leave(State.Account from, int id, int seconds, long time, byte[] data) {
		State.StayVoice v = new State.StayVoice();
		v.id = id;
		v.from = from.openId;
		v.to = me.getOwnOpenid();
		v.url = "voice" + id + ".amr";
		v.seconds = seconds;
		v.time = time;
		// Storing the bytes under v.url lets the app download exactly this data. The id is built
		// into the url, so each message has its own entry, and the delete test checks that this
		// key is gone afterwards.
		server.state.files.put(v.url, data);
		server.state.stayVoices.add(v);
		return v;
	}

	/** Saves a call as the call screens do when it ends (VoiceCallActivity/VoiceInCallActivity; type 0 in, 1 out, 2 missed). */
	private void saveCall(String openid, String name, int type, int seconds, long when) {
		User other = new User();
		other.setOwnOpenid(openid);
		other.setUserName(name);
		other.setCity("杭州市");
		other.setAge(22);
		other.setGender(1);
		other.setLastLoginTime(when);
		other.setHoldingTime(seconds);
		other.setCallType(type);
		CallHistoryOperator.getInstance().insert(other, me.getOwnOpenid());
		// A missed call also sets the per-user preference keyed by openid plus "nocatchcall",
		// which the mine tab shows as its missed-call mark. Types 0 and 1 leave that preference
		// untouched.
		if (type == 2) {
			PreferenceUtils.setBoolean(RuntimeEnvironment.getApplication(), me.getOwnOpenid() + "nocatchcall", true);
		}
	}

	/** The first n item rows the list shows on screen. */
	private List<View> rows(ListView lv, int n) {
		// ListView children start with the header views, so the wait needs n plus the header
		// count, and each returned row is offset by that count.
		waitFor("rows laid out", () -> lv.getChildCount() >= n + lv.getHeaderViewsCount());
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < n; i++) {
			out.add(lv.getChildAt(i + lv.getHeaderViewsCount()));
		}
		return out;
	}

	/**
	 * Whether start() was called and stop() not since. isRunning() cannot tell here: Robolectric reports the
	 * windows as not visible, so the ImageView keeps its drawable hidden and a hidden animation does not run.
	 */
	private static boolean animating(AnimationDrawable d) throws Exception {
		// Reads the private mAnimating flag by reflection, which ties this helper to that field
		// name in AnimationDrawable.
		Field f = AnimationDrawable.class.getDeclaredField("mAnimating");
		f.setAccessible(true);
		return f.getBoolean(d);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int items(ListView lv) {
		// Adapter count minus headers and footers. For example, one header and 4 notices give an
		// adapter count of 5 and a result of 4.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private MainActivity openTab(int tab) {
		MainActivity main = startMain();
		main.findViewById(tab).performClick();
		// Idling the main looper runs the work posted by the tab click before the caller inspects
		// views.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void notificationsShowWithDotsAreReadAndCleared() throws Exception {
		me = signIn("13900000001", "小王", 0);
		// The welcome notices exist only in the local database, while the two added to
		// server.state must arrive through the app's fetch when it starts. Together they make the
		// 4 rows below.
		welcomeNotices();
		server.state.addSystemMessage("活动通知", "周末通话双倍魅力值");
		server.state.addSystemMessage("节日通知", "元旦通话八折"); // newer, fetched together: listed on top
		MainActivity main = openTab(R.id.message);
		View dot = main.findViewById(R.id.notification_read_tag);
		waitFor("notice dot", () -> dot.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.unread).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.leavemessage_read_tag).getVisibility());

		main.findViewById(R.id.notification).performClick();
		NotificationListActivity list = next(main, NotificationListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		// Expected order: the two server notices, newest first, then the two welcome notices with
		// the later-inserted one above.
		waitFor("4 notices", () -> items(lv) == 4);
		List<View> rows = rows(lv, 4);
		assertEquals("节日通知", text(rows.get(0), R.id.title));
		assertEquals("活动通知", text(rows.get(1), R.id.title));
		assertEquals("周末通话双倍魅力值", text(rows.get(1), R.id.text));
		assertEquals("现在赠送你100个金币", text(rows.get(2), R.id.text));
		assertEquals("2015-06-01 10:00", text(rows.get(3), R.id.time));
		// Opening the list marks every notice read, so haveUnRead turns false for this user.
		assertFalse(NotificationOperator.getInstance().haveUnRead(me.getOwnOpenid()));

		// The right title-bar button clears the list in place. The list activity is then finished
		// so that the next openTab starts over from a new MainActivity.
		list.findViewById(R.id.tv_common_title_bar_right).performClick();
		waitForToast("消息已清空");
		assertEquals(0, items(lv));
		list.finish();
		// On the next start the server is asked again: only its new notice comes in, the cleared ones stay cleared.
		server.state.addSystemMessage("新功能", "可以给好友留言了");
		MainActivity again = openTab(R.id.message);
		waitFor("dot for the new notice", () -> again.findViewById(R.id.notification_read_tag).getVisibility() == View.VISIBLE);
		// Only rows whose status column is 0 are counted. Just the newly fetched notice is there,
		// so the cleared ones were not brought back.
		List<SysMessage> shown = NotificationOperator.getInstance().query("status=0", null, null);
		assertEquals(1, shown.size());
		assertEquals("新功能", shown.get(0).getTitle());
	}

	@Test
	public void voiceMessagesPlayAreMarkedReadDeleteAndOpenTheSender() throws Exception {
		me = signIn("13900000002", "小李", 0);
		State.Account anna = server.state.addAccount(null, "13900000003", "secret1", "安娜", 1);
		byte[] voice = "AMR-voice-data".getBytes();
		// The older message is 5 seconds long, 5 hours old and has placeholder bytes. The newer
		// one is 50 seconds long and two hours and a minute old. It carries the bytes that the
		// play check compares.
		State.StayVoice older = leave(anna, 901, 5, System.currentTimeMillis() - 5 * HOUR, "x".getBytes());
		State.StayVoice newer = leave(anna, 902, 50, System.currentTimeMillis() - 2 * HOUR - 60000, voice);
		List<DataSource> played = new ArrayList<DataSource>();
		// Every data source the player opens is recorded and reports 3000 ms, so playback ends
		// after about 3 seconds of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});

		MainActivity main = openTab(R.id.message);
		View dot = main.findViewById(R.id.leavemessage_read_tag);
		waitFor("voice dot", () -> dot.getVisibility() == View.VISIBLE);
		main.findViewById(R.id.leavemessage).performClick();
		LeaveMessageListActivity list = next(main, LeaveMessageListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		waitFor("2 messages", () -> items(lv) == 2);
		List<View> rows = rows(lv, 2);
		View row = rows.get(0);
		assertEquals("安娜", text(row, R.id.name));
		// The newer message is listed first. Its 50 seconds renders as 50 followed by two
		// apostrophes.
		assertEquals("50''", text(row, R.id.voice_size));
		assertEquals("2小时前", text(row, R.id.time));
		assertEquals(View.VISIBLE, row.findViewById(R.id.unread).getVisibility());
		// The longer message has the wider play bubble.
		assertTrue(row.findViewById(R.id.play).getLayoutParams().width
				> rows.get(1).findViewById(R.id.play).getLayoutParams().width);

		// The drawable is taken from the play bubble's first child before the click, so the same
		// instance is checked during and after playback.
		AnimationDrawable anim = (AnimationDrawable) ((ImageView) ((ViewGroup) row.findViewById(R.id.play)).getChildAt(0)).getDrawable();
		row.findViewById(R.id.play).performClick();
		// The unread marker going away shows that play ran. The server copy of the played message
		// then has status 1, while the other keeps 0.
		waitFor("playing", () -> row.findViewById(R.id.unread).getVisibility() == View.GONE);
		assertTrue(animating(anim));
		assertEquals(1, newer.status);
		assertEquals(0, older.status);
		File file = null;
		// Finds the played file by matching each cached file's DataSource against the first
		// recorded source. Its bytes must equal the server's upload, so the app downloaded into
		// the cache folder before playing. If nothing matches, file stays null and the test fails
		// with a NullPointerException.
		for (File f : new File(FolderManager.IMAGE_VOICE_CACHE_FOLDER).listFiles()) {
			if (DataSource.toDataSource(f.getPath()).equals(played.get(0))) file = f;
		}
		assertArrayEquals(voice, Files.readAllBytes(file.toPath()));
		// Four seconds of looper time passes the reported 3000 ms, so playback has completed and
		// the animation must have stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse("animation stops when the voice ends", animating(anim));

		// Deleting the older row removes it from the list, from stayVoices, and its bytes from the
		// files map. The newer one was already played, so nothing stays unread locally.
		rows.get(1).findViewById(R.id.delete).performClick();
		waitForToast("删除成功");
		assertEquals(1, items(lv));
		assertEquals(1, server.state.stayVoices.size());
		assertFalse(server.state.files.containsKey(older.url));
		assertFalse(LeaveMessageOperator.getInstance().haveUnRead(me.getOwnOpenid()));

		((View) row.findViewById(R.id.headicon).getParent()).performClick();
		// Clicking the head icon's parent opens the sender's page. Its parcelable user extra must
		// carry the sender's openid and name.
		OtherHomePageActivity page = next(list, OtherHomePageActivity.class);
		User shown = page.getIntent().getParcelableExtra("user");
		assertEquals(anna.openId, shown.getOwnOpenid());
		assertEquals("安娜", shown.getUserName());
	}

	@Test
	public void eachStartAddsOnlyNewVoiceMessages() throws Exception {
		me = signIn("13900000005", "小赵", 0);
		State.Account anna = server.state.addAccount(null, "13900000006", "secret1", "安娜", 1);
		// The first message was heard already (on another device).
		leave(anna, 911, 8, System.currentTimeMillis() - 60000, "a".getBytes()).status = 1;
		openTab(R.id.message);
		// The second message is added only after the first sync has stored one row, so the second
		// start must add just that message.
		waitFor("first sync", () -> LeaveMessageOperator.getInstance().query(null, null, null).size() == 1);
		leave(anna, 913, 9, System.currentTimeMillis(), "c".getBytes());
		MainActivity again = openTab(R.id.message);
		waitFor("dot for the new message", () -> again.findViewById(R.id.leavemessage_read_tag).getVisibility() == View.VISIBLE);
		// The list dot and the tab-level unread dot must both react to the new message.
		waitFor("main dot", () -> again.findViewById(R.id.unread).getVisibility() == View.VISIBLE);
		again.findViewById(R.id.leavemessage).performClick();
		LeaveMessageListActivity list = next(again, LeaveMessageListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		waitFor("list", () -> items(lv) == 2);
		List<View> rows = rows(lv, 2);
		// The newest, 9-second message is first and shows unread. The first one keeps the read
		// status it had on the server, so its marker is INVISIBLE.
		assertEquals("9''", text(rows.get(0), R.id.voice_size));
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.unread).getVisibility());
		assertEquals(View.INVISIBLE, rows.get(1).findViewById(R.id.unread).getVisibility());
	}

	@Test
	public void deletingAMessageTheServerNoLongerHasKeepsIt() throws Exception {
		me = signIn("13900000007", "小孙", 0);
		State.Account anna = server.state.addAccount(null, "13900000008", "secret1", "安娜", 1);
		State.StayVoice v = leave(anna, 921, 8, System.currentTimeMillis(), "a".getBytes());
		MainActivity main = openTab(R.id.message);
		View dot = main.findViewById(R.id.leavemessage_read_tag);
		waitFor("voice dot", () -> dot.getVisibility() == View.VISIBLE);
		// The message is removed on the server only after the app has synced it, so the later
		// delete has nothing to remove there.
		server.state.stayVoices.remove(v);
		main.findViewById(R.id.leavemessage).performClick();
		LeaveMessageListActivity list = next(main, LeaveMessageListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		waitFor("list", () -> items(lv) == 1);
		View row = rows(lv, 1).get(0);
		row.findViewById(R.id.delete).performClick();
		// A play queued behind the delete on the same worker tells when the delete is done.
		row.findViewById(R.id.play).performClick();
		waitFor("play after the delete", () -> row.findViewById(R.id.unread).getVisibility() == View.GONE);
		// No success toast appears, and both the row and the local record remain: a delete the
		// server cannot complete leaves the message in place.
		assertFalse(toasts().contains("删除成功"));
		assertEquals(1, items(lv));
		assertEquals(1, LeaveMessageOperator.getInstance().query(null, null, null).size());
	}

	@Test
	public void callHistoryShowsKindsDurationsAndMissedMark() throws Exception {
		me = signIn("13900000004", "小张", 0);
		long now = System.currentTimeMillis();
		// Three calls are saved: one out to the first contact 8 hours ago, one in from the second
		// 5 hours ago, and one missed from the first contact two hours and a minute ago. The
		// history lists one row per contact, most recent first, giving 2 rows.
		saveCall("ou_a", "阿美", 1, 125, now - 8 * HOUR);
		saveCall("ou_b", "贝贝", 0, 40, now - 5 * HOUR);
		saveCall("ou_a", "阿美", 2, 0, now - 2 * HOUR - 60000);
		MainActivity main = openTab(R.id.mys);
		// The mark is visible because the missed call set the nocatchcall preference.
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_catch_call).getVisibility());

		main.findViewById(R.id.callhistory).performClick();
		CallHistoryListActivity list = next(main, CallHistoryListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		waitFor("2 contacts", () -> items(lv) == 2);
		List<View> rows = rows(lv, 2);
		assertEquals("阿美", text(rows.get(0), R.id.name));
		assertEquals("2小时前", text(rows.get(0), R.id.time));
		// Each row's icon reflects that contact's latest call: missed for the first contact,
		// incoming for the second. getCreatedFromResId identifies the drawable resource.
		assertEquals(R.drawable.img_no_catch_call, shadowOf(((ImageView) rows.get(0).findViewById(R.id.calltype)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.img_call_in, shadowOf(((ImageView) rows.get(1).findViewById(R.id.calltype)).getDrawable()).getCreatedFromResId());

		assertTrue(shadowOf(lv).performItemClick(0));
		CallInformationActivity detail = next(list, CallInformationActivity.class);
		ListView dl = (ListView) detail.findViewById(R.id.lv_list);
		waitFor("2 calls with 阿美", () -> items(dl) == 2);
		List<View> calls = rows(dl, 2);
		assertEquals("未接来电", text(calls.get(0), R.id.type));
		assertEquals(View.INVISIBLE, calls.get(0).findViewById(R.id.holdtime).getVisibility());
		assertEquals("呼出", text(calls.get(1), R.id.type));
		// 125 seconds is shown as 2 whole minutes. A missed call hides its duration view instead.
		assertEquals("2分钟", text(calls.get(1), R.id.holdtime));
		// The detail list's first header view shows the contact's name.
		assertEquals("阿美", text(shadowOf(dl).getHeaderViews().get(0), R.id.name));

		detail.finish();
		list.finish();
		// The test expects viewing the history to clear the stored flag, so the reopened tab hides
		// the missed mark.
		MainActivity again = openTab(R.id.mys);
		assertEquals("the mark goes once the history was seen", View.INVISIBLE, again.findViewById(R.id.no_catch_call).getVisibility());
	}

	@Test
	public void clearingAContactsDetailsRemovesItFromTheHistory() throws Exception {
		me = signIn("13900000009", "小周", 0);
		long now = System.currentTimeMillis();
		// The second contact's call is the newer one, so it is row 0 and the detail page opened
		// from position 0 belongs to it.
		saveCall("ou_a", "阿美", 1, 30, now - 7200000);
		saveCall("ou_b", "贝贝", 0, 40, now - 3600000);
		MainActivity main = openTab(R.id.mys);
		main.findViewById(R.id.callhistory).performClick();
		CallHistoryListActivity list = next(main, CallHistoryListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		waitFor("2 contacts", () -> items(lv) == 2);
		assertTrue(shadowOf(lv).performItemClick(0));
		CallInformationActivity detail = next(list, CallInformationActivity.class);
		assertEquals("贝贝", text(shadowOf((ListView) detail.findViewById(R.id.lv_list)).getHeaderViews().get(0), R.id.name));
		detail.findViewById(R.id.tv_common_title_bar_right).performClick();
		waitForToast("通话记录已清空");
		assertTrue(detail.isFinishing());
		// Hands the detail's result code to the list's onActivityResult with request code 101, as
		// a return from the detail would. The list then reloads and shows only the remaining
		// contact.
		shadowOf(list).callOnActivityResult(101, shadowOf(detail).getResultCode(), null);
		assertEquals(1, items(lv));
		assertEquals("阿美", text(rows(lv, 1).get(0), R.id.name));
		// The cleared contact's rows are gone from CallHistoryDetailOperator too, not just from
		// the history list.
		assertEquals(0, CallHistoryDetailOperator.getInstance().query("openid=?", new String[] { "ou_b" }, null).size());
	}
}
