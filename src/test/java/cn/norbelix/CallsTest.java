/*
 * Drives the app's voice-call features end to end under Robolectric: paid outgoing calls, incoming
 * calls, in-call audio controls, the online heartbeat and the talk screen. Each test seeds
 * accounts and call records into server.state and signs a user in. It then walks the screens with
 * next or shown and plays the remote party through VoipNetwork, whose events otherEnd records into
 * heard. idle moves the main looper's clock forward so chronometers and charge timers fire, while
 * waitFor polls for results produced on background threads. Assertions check coins, credit and
 * settlement on the server, the local call history and the state of the device services.
 */
package cn.norbelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.speedtong.sdk.ECDevice;
import com.speedtong.sdk.VoipCall;
import com.speedtong.sdk.VoipNetwork;
import com.speedtong.sdk.core.voip.listener.OnVoipListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.CallHistoryOperator;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.LoginTask;
import cn.norbelix.ui.activity.*;
import cn.norbelix.ui.dialog.CallNoMoneyDiaglog;
import cn.norbelix.voice.core.PcmPlayer;
import cn.norbelix.voice.mina.HeartBeatManager;
import stubserver.State;

/** Issue 11: paid calls, incoming calls, in-call controls, the UDP heartbeat and the talk screen. */
public class CallsTest extends AppTestBase {
	/** What the other end, played here through VoipNetwork, was told: "state/reason". */
	private final List<String> heard = new ArrayList<String>();

	/**
	 * Only onCallEvents does anything: it appends state and reason, e.g. "ECallReleased/0" when
	 * the app hangs up, which the tests then look for in heard.
	 */
	private OnVoipListener otherEnd() {
		return new OnVoipListener() {
			public void onSwitchCallMediaTypeResponse(String c, ECDevice.CallType t) {}
			public void onSwitchCallMediaTypeRequest(String c, ECDevice.CallType t) {}
			public void onFirewallPolicyEnabled() {}
			public void onDtmfReceived(String c, char d) {}
			public void onCallVideoRatioChanged(String c, int w, int h) {}
			public void onCallMediaInitFailed(String c, int r) {}
			public void onCallEvents(VoipCall call) { heard.add(call.getEcCallState() + "/" + call.getReason()); }
		};
	}

	/**
	 * Every account gets the same fixed password, which login later sends back from a.password.
	 */
	private State.Account account(String phone, String name, int sex) {
		return server.state.addAccount(null, phone, "secret1", name, sex);
	}

	/** Signs a made account in as LoginActivity does after a phone login. */
	private User login(State.Account a) throws Exception {
		// The same request AppTestBase.signIn makes, but with the account's own phone and
		// password, so accounts from account() or me() can sign in.
		LoginTask.LoginResponse r = new LoginTask().request(RuntimeEnvironment.getApplication(), "", a.phone, 4,
				a.password, "", "", "", a.phone, "imei", "");
		// startMain relies on a current user being set; loginOnScreens clears it instead to get
		// the intro and login screens.
		UserManager.getInstance().setCurrentUser(r.getUser());
		return r.getUser();
	}

	/** The first run as a user makes it: intro, login screen with phone and password, splash, main screen. */
	private MainActivity loginOnScreens(State.Account a) {
		UserManager.getInstance().setCurrentUser(null); // a fresh install: nobody signed in
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		((ViewPager) welcome.findViewById(R.id.viewpager)).setCurrentItem(2);
		// Runs the work posted by the page change before the button on the third intro page is
		// clicked.
		idle(0);
		welcome.findViewById(R.id.goplay).performClick();
		LoginActivity login = next(welcome, LoginActivity.class);
		((EditText) login.findViewById(R.id.et_phone)).setText(a.phone);
		((EditText) login.findViewById(R.id.et_password)).setText(a.password);
		login.findViewById(R.id.tv_login).performClick();
		// The splash screen moves on only after a delay, so each polling pass below advances the
		// clock by one second until it has started the next activity.
		SplashActivity splash = next(login, SplashActivity.class);
		waitFor("splash shown", () -> {
			idle(1);
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		return next(splash, MainActivity.class);
	}

	/**
	 * idleFor advances the paused main looper's clock and runs everything that falls due; idle(0)
	 * runs only what is already due. Tests use it as simulated time: idle(16) carries a call
	 * chronometer past 00:15.
	 */
	private void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Follows to a call screen whose window counts as shown, so its chronometer ticks as on a device. */
	private <T extends Activity> ActivityController<T> shown(Context from, Class<T> cls) {
		waitFor("start of " + cls.getSimpleName(), () -> {
			Intent i = shadowOf((ContextWrapper) from).peekNextStartedActivity();
			return i != null && cls.getName().equals(i.getComponent().getClassName());
		});
		// Set only while this one activity is built, so only its window counts as visible.
		System.setProperty("robolectric.areWindowsMarkedVisible", "true");
		try {
			return Robolectric.buildActivity(cls, shadowOf((ContextWrapper) from).getNextStartedActivity()).setup();
		} finally {
			// Cleared even if setup throws, so later activities and tests are built with the
			// default.
			System.clearProperty("robolectric.areWindowsMarkedVisible");
		}
	}

	/** The incoming-call screen the VoIP service opens through the app's PendingIntent. */
	private ActivityController<VoiceInCallActivity> ringing() {
		// The started intent is looked up on the application, since that is the context the screen
		// is started from.
		return shown(RuntimeEnvironment.getApplication(), VoiceInCallActivity.class);
	}

	/** Waits until the app has logged in to the VoIP service (it does so from the main screen). */
	private void voipReady() {
		// Incoming-call tests wait here before VoipNetwork.call, so that the app is signed in to
		// receive the call.
		waitFor("VoIP login", ECDevice::isInitialized);
		idle(0);
	}

	/** Opens the page of the user called name from the home list, as a user taps it. */
	private OtherHomePageActivity openPage(MainActivity main, String name) {
		ListView lv = (ListView) main.findViewById(R.id.lv_list);
		// More than one row is required before searching, so a list that is still loading is not
		// searched.
		waitFor("home list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Rows that are not User items are skipped; the first user whose name matches is
			// clicked.
			if (a.getItem(i) instanceof User && name.equals(((User) a.getItem(i)).getUserName())) {
				lv.performItemClick(null, i, a.getItemId(i));
				OtherHomePageActivity page = next(main, OtherHomePageActivity.class);
				idle(1);
				waitFor("profile", () -> name.equals(text(page, R.id.tv_name)));
				return page;
			}
		}
		// Reached only when no row matched.
		throw new AssertionError("no " + name + " on the home list");
	}

	/** Another user, online, whose VoIP account this test plays. */
	private State.Account callee(int price) {
		State.Account b = account("13800000002", "小红", 1);
		// Base price per minute; abilities add to it.
		b.talkPrice = price;
		// Marks B online on the server; without this the app refuses the call as it does in
		// heartbeatAfterLoginAndOfflineCallee.
		server.state.heartbeat(b.openId);
		// Registers B's VoIP id so calls to b.sid reach otherEnd and are recorded in heard.
		VoipNetwork.online(b.sid, otherEnd());
		return b;
	}

	/** On B's page: the call button and, when B has abilities, the one chosen in the dialog. */
	private ActivityController<VoiceCallActivity> dial(OtherHomePageActivity page, int choice) {
		page.findViewById(R.id.tv_call).performClick();
		// A choice of 0 means no ability dialog is expected (B offers none); otherwise it is the
		// id of the option to click, such as R.id.first.
		if (choice != 0) ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return shown(page, VoiceCallActivity.class);
	}

	private String callTo(State.Account b) {
		// callOf stays null until the app has dialled b.sid, then gives the call id the test uses
		// to accept, reject or release.
		waitFor("call placed", () -> VoipNetwork.callOf(b.sid) != null);
		return VoipNetwork.callOf(b.sid);
	}

	private static List<User> history(User me) {
		// Newest first, so get(0) is the latest call.
		return CallHistoryOperator.getInstance().query("ownopenid=?", new String[] { me.getOwnOpenid() }, "createAt DESC");
	}

	private static Object field(Object o, String name) throws Exception {
		// The field is looked up on CallActivity, so o must be a CallActivity; both call screens
		// are passed here.
		Field f = CallActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A process that has not yet opened the heartbeat channel (the manager is a process-wide singleton). */
	private static void freshHeartbeat() throws Exception {
		// Clearing both statics makes the next getInstance build a new manager and channel, so the
		// test sees the channel opened by its own login.
		for (String name : new String[] { "mInstance", "minaClient" }) {
			Field f = HeartBeatManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	// ---- job 1: place a paid call ----

	@Test
	public void placePaidCall() throws Exception {
		State.Account b = callee(10);
		// Ability 1 at 5 on top of the base 10 gives 15 coins a minute.
		b.abilities.put(1, 5);
		State.Account a = account("13800000001", "小明", 0);
		User me = login(a);
		OtherHomePageActivity page = openPage(startMain(), "小红");
		ActivityController<VoiceCallActivity> c = dial(page, R.id.first); // 唱歌: 10 + 5 coins a minute
		VoiceCallActivity call = c.get();
		assertEquals("小红", text(call, R.id.tip));
		assertEquals("唱歌", text(call, R.id.tv_ability));
		String id = callTo(b);
		VoipNetwork.accept(id);
		idle(16); // the chronometer passes 00:15: the minute is charged
		// 85 is what remains after one 15-coin minute.
		waitFor("charge", () -> a.gold == 85);
		VoipNetwork.release(id); // the callee hangs up
		idle(1);
		waitForToast("通话结束");
		assertTrue(call.isFinishing());
		// The only call on the server, created when the app dialled.
		State.Call settled = server.state.calls.get(0);
		waitFor("settled", () -> settled.ended);
		// Settled as 1 minute at 15 coins: 10 base plus 5 for the ability.
		assertEquals(1, settled.talkTime);
		assertEquals(15, settled.paid);
		c.pause().stop().destroy();
		List<User> h = history(me);
		assertEquals(1, h.size());
		assertEquals("小红", h.get(0).getUserName());
		// In these tests type 1 is an outgoing call, 0 an answered incoming one and 2 a missed
		// one.
		assertEquals(1, h.get(0).getCallType());
	}

	@Test
	public void tooLittleMoneyLeadsToTheWallet() throws Exception {
		State.Account b = callee(10);
		b.abilities.put(1, 5);
		State.Account a = account("13800000001", "小明", 0);
		// 12 coins do not cover the 15 a minute, so the app shows the low-balance dialog instead
		// of dialling.
		a.gold = 12;
		login(a);
		OtherHomePageActivity page = openPage(startMain(), "小红");
		page.findViewById(R.id.tv_call).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.first).performClick(); // 15 a minute
		assertTrue(ShadowDialog.getLatestDialog() instanceof CallNoMoneyDiaglog);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		next(page, MyWalletActivity.class);
		// Nothing was dialled to B.
		assertNull(VoipNetwork.callOf(b.sid));
	}

	@Test
	public void launchRefusedForDoNotDisturbAndOffline() throws Exception {
		State.Account b = callee(0);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		b.dndStart = hour;
		// The do-not-disturb window runs from the current hour to the next; at 23 the modulo makes
		// it 23 to 0.
		b.dndEnd = (hour + 1) % 24;
		login(account("13800000001", "小明", 0));
		OtherHomePageActivity page = openPage(startMain(), "小红");
		VoiceCallActivity call = dial(page, 0).get();
		waitForToast("免打扰时段拒绝接听电话");
		assertTrue(call.isFinishing());

		// Gone offline since the page loaded: the screen closes without a word and nothing is dialled.
		b.dndStart = b.dndEnd = State.DND_OFF;
		// Zeroing the last heartbeat time makes B count as offline on the server.
		b.lastBeat = 0;
		// Lets the first screen finish closing before the call button is pressed again.
		idle(1);
		VoiceCallActivity again = dial(page, 0).get();
		waitFor("closed", again::isFinishing);
		assertNull(VoipNetwork.callOf(b.sid));
	}

	@Test
	public void runningOutOfCoinsEndsTheCall() throws Exception {
		State.Account b = callee(10);
		b.abilities.put(1, 5);
		State.Account a = account("13800000001", "小明", 0);
		// 20 coins pay for one 15-coin minute and leave 5, too few for the second.
		a.gold = 20;
		login(a);
		ActivityController<VoiceCallActivity> c = dial(openPage(startMain(), "小红"), R.id.first);
		VoipNetwork.accept(callTo(b));
		// 76 s passes both charge points, 00:15 and 01:15.
		idle(76); // 00:15 is paid (20 -> 5); at 01:15 the coins do not cover a minute
		waitForToast("余额不足，通话结束");
		assertTrue(c.get().isFinishing());
		assertEquals(5, a.gold);
		c.pause().stop().destroy();
		idle(0);
		// Reason 0 on release shows the app hung up itself and did not fail the call.
		assertTrue(heard.toString(), heard.contains("ECallReleased/0"));
	}

	@Test
	public void declinedCallStaysUntilHungUpAndIsKept() throws Exception {
		State.Account b = callee(0);
		User me = login(account("13800000001", "小明", 0));
		ActivityController<VoiceCallActivity> c = dial(openPage(startMain(), "小红"), 0);
		// A declined call, as if B pressed decline.
		VoipNetwork.reject(callTo(b), ECDevice.Reason.DECLINED.getStatus());
		idle(0);
		waitForToast("对方拒接");
		// After a decline the screen stays open until the user hangs up.
		assertFalse(c.get().isFinishing());
		// rejectMatch is the hang-up button; pressing it is what closes the screen.
		c.get().findViewById(R.id.rejectMatch).performClick();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertEquals(1, history(me).size());
		assertEquals(1, history(me).get(0).getCallType());
	}

	// ---- job 3: in-call controls ----

	@Test
	public void inCallControls() throws Exception {
		State.Account b = callee(0);
		login(account("13800000001", "小明", 0));
		ActivityController<VoiceCallActivity> c = dial(openPage(startMain(), "小红"), 0);
		VoiceCallActivity call = c.get();
		String id = callTo(b);
		idle(1);
		// The outgoing ring is played through the screen's SoundPool while the call is unanswered.
		assertTrue(shadowOf((SoundPool) field(call, "soundPool")).wasResourcePlayed(R.raw.outgoing));
		VoipNetwork.accept(id);
		idle(0);
		AudioManager am = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		// Answering switches audio into communication mode with the earpiece, not the speaker.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
		assertFalse(am.isSpeakerphoneOn());
		// voice_large toggles the speaker: the first click turns it on, the second off.
		call.findViewById(R.id.voice_large).performClick();
		assertTrue(am.isSpeakerphoneOn());
		call.findViewById(R.id.voice_large).performClick();
		assertFalse(am.isSpeakerphoneOn());
		// voice_none mutes the microphone.
		call.findViewById(R.id.voice_none).performClick();
		assertTrue(am.isMicrophoneMute());
		call.findViewById(R.id.rejectMatch).performClick();
		idle(0);
		assertTrue(heard.toString(), heard.contains("ECallReleased/0"));
		assertTrue(call.isFinishing());
		c.pause().stop().destroy();
		// Destroying the screen restores the microphone and the normal audio mode.
		assertFalse(am.isMicrophoneMute());
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
	}

	// ---- job 2: receive a call ----

	/** B (this device) and the caller A, whose app launched a call with ability 唱歌 on the server. */
	private State.Account caller(State.Account b, int ability) {
		State.Account a = account("13800000001", "小明", 0);
		// A server call record, as the caller's app would have created it; the incoming screen
		// reads the caller and ability from it.
		State.Call call = new State.Call();
		call.id = 9999;
		call.caller = a.openId;
		call.callee = b.openId;
		call.abilityId = ability;
		// A missing ability, such as 0, is priced at 0.
		call.abilityPrice = b.abilities.getOrDefault(ability, 0);
		call.basePrice = b.talkPrice;
		server.state.calls.add(call);
		// A's VoIP id is registered so B's answer, refusal or busy reply reaches heard.
		VoipNetwork.online(a.sid, otherEnd());
		return a;
	}

	private State.Account me() {
		State.Account b = account("13800000002", "小红", 1);
		// 10 base plus 5 for ability 1: 15 a minute when called for that ability.
		b.talkPrice = 10;
		b.abilities.put(1, 5);
		return b;
	}

	@Test
	public void receiveCall() throws Exception {
		State.Account b = me();
		User me = login(b);
		startMain();
		voipReady();
		State.Account a = caller(b, 1);
		// Dials from A's VoIP id to B's and returns the call id used to release it.
		String id = VoipNetwork.call(a.sid, b.sid);
		ActivityController<VoiceInCallActivity> c = ringing();
		VoiceInCallActivity in = c.get();
		waitFor("caller shown", () -> "小明".equals(text(in, R.id.tip)));
		assertEquals("唱歌", text(in, R.id.tv_ability));
		// Default settings: vibrate, no ring.
		assertTrue(shadowOf((Vibrator) in.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) in.getSystemService(Context.AUDIO_SERVICE)).getMode());
		in.findViewById(R.id.answer).performClick();
		idle(0);
		// The caller's end hears the answer.
		assertTrue(heard.contains("ECallAnswered/0"));
		idle(16); // 00:15: the callee is credited 10 + 5 for the minute
		// The callee is credited the full 15 per minute.
		waitFor("credit", () -> b.credit == 15);
		VoipNetwork.release(id); // the caller hangs up
		idle(1);
		waitForToast("本次通话1分钟，获得15积分");
		assertTrue(in.isFinishing());
		c.pause().stop().destroy();
		assertEquals(0, history(me).get(0).getCallType());
		assertEquals("小明", history(me).get(0).getUserName());

		// A call past an hour, released at 1:00:20, is settled as 61 minutes.
		State.Call later = new State.Call();
		later.id = 9998;
		later.caller = a.openId;
		later.callee = b.openId;
		server.state.calls.add(later);
		String id2 = VoipNetwork.call(a.sid, b.sid);
		ActivityController<VoiceInCallActivity> c2 = ringing();
		waitFor("caller shown", () -> "小明".equals(text(c2.get(), R.id.tip)));
		c2.get().findViewById(R.id.answer).performClick();
		// 3620 s is 60 minutes 20 seconds; the assertions expect the started minute to count
		// whole, giving 61.
		idle(3620);
		VoipNetwork.release(id2);
		idle(1);
		waitFor("settled", () -> later.ended);
		assertEquals(61, later.talkTime);
		c2.pause().stop().destroy();
	}

	@Test
	public void unansweredCallIsMissed() throws Exception {
		State.Account b = me();
		User me = login(b);
		startMain();
		voipReady();
		State.Account a = caller(b, 0);
		String id = VoipNetwork.call(a.sid, b.sid);
		ActivityController<VoiceInCallActivity> c = ringing();
		waitFor("caller shown", () -> "小明".equals(text(c.get(), R.id.tip)));
		// Ability 0 shows the plain-chat label.
		assertEquals("普通聊天", text(c.get(), R.id.tv_ability));
		VoipNetwork.release(id); // the caller gives up
		idle(1);
		// A caller who gives up before an answer closes the screen.
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertEquals(2, history(me).get(0).getCallType());
		// The missed-call notification is posted with id 5.
		Notification n = shadowOf((NotificationManager) c.get().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
		assertEquals("未接来电", n.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void refusedAndUnknownCallers() throws Exception {
		State.Account b = me();
		login(b);
		startMain();
		voipReady();
		State.Account a = caller(b, 0);
		VoipNetwork.call(a.sid, b.sid);
		ActivityController<VoiceInCallActivity> c = ringing();
		waitFor("caller shown", () -> "小明".equals(text(c.get(), R.id.tip)));
		c.get().findViewById(R.id.reject).performClick();
		idle(0);
		assertTrue(c.get().isFinishing());
		// Declining an incoming call is reported to the caller with the BUSY status.
		assertTrue(heard.contains("ECallFailed/" + ECDevice.Reason.BUSY.getStatus()));
		c.pause().stop().destroy();

		// A VoIP account the server does not know: the lookup fails, the screen closes, the call is refused.
		heard.clear();
		// Registered only with VoipNetwork; the server has no account for this id.
		VoipNetwork.online("voipnobody", otherEnd());
		VoipNetwork.call("voipnobody", b.sid);
		ActivityController<VoiceInCallActivity> d = ringing();
		waitForToast("网络异常，请检查网络状态");
		assertTrue(d.get().isFinishing());
		d.pause().stop().destroy();
		idle(0);
		assertTrue(heard.contains("ECallFailed/" + ECDevice.Reason.BUSY.getStatus()));
	}

	@Test
	public void ringAndVibrationFollowTheSettings() throws Exception {
		State.Account b = me();
		// Goes through the login screens rather than login(), so the settings screens run for this
		// user.
		MainActivity main = loginOnScreens(b);
		voipReady();
		main.findViewById(R.id.mys).performClick();
		idle(1);
		main.findViewById(R.id.setting).performClick();
		SettingActivity settings = next(main, SettingActivity.class);
		settings.findViewById(R.id.news).performClick();
		NewsRemindActivity remind = next(settings, NewsRemindActivity.class);
		// The taps turn ringing on and vibration off.
		remind.findViewById(R.id.voice).performClick(); // ring on
		remind.findViewById(R.id.shake).performClick(); // vibrate off
		// The device's ringtone, its ring volume up.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		State.Account a = caller(b, 0);
		VoipNetwork.call(a.sid, b.sid);
		VoiceInCallActivity in = ringing().get();
		// The ring plays through the speaker in ringtone mode, and nothing vibrates.
		assertTrue(((Ringtone) field(in, "ringtone")).isPlaying());
		AudioManager am = (AudioManager) in.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
		assertTrue(am.isSpeakerphoneOn());
		assertFalse(shadowOf((Vibrator) in.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	// ---- job 4: the heartbeat marks the user online; an offline callee cannot be called ----

	@Test
	public void heartbeatAfterLoginAndOfflineCallee() throws Exception {
		// Reset first so the heartbeat channel is opened by this test's login, not left over from
		// another test.
		freshHeartbeat();
		State.Account b = account("13800000002", "小红", 1); // never sends a heartbeat
		State.Account a = account("13800000001", "小明", 0);
		MainActivity main = loginOnScreens(a);
		// Each pass moves time on a second until a heartbeat from A has reached the server.
		waitFor("online", () -> {
			idle(1);
			return server.state.isOnline(a);
		});
		OtherHomePageActivity page = openPage(main, "小红");
		page.findViewById(R.id.tv_call).performClick();
		// B never sent a heartbeat, so the call button shows this toast and no call screen is
		// started.
		waitForToast("对方不在线，请留言");
		idle(1);
		assertNull(shadowOf(page).peekNextStartedActivity());
		assertFalse(server.state.isOnline(b));
	}

	// ---- job 5: the talk screen, opened directly ----

	/** The loudspeaker: counts the samples the app plays. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * Static and atomic because the app writes from its own player thread, while the test
		 * reads the count from the main thread.
		 */
		static final AtomicInteger played = new AtomicInteger();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Counts samples, not bytes or calls; returning size reports every sample as written.
			played.addAndGet(size);
			return size;
		}
	}

	@Test
	@Config(shadows = Speaker.class)
	public void talkScreenSendsAndPlaysVoice() throws Exception {
		freshHeartbeat();
		User me = signIn("13800000001", "小明", 0);
		// The microphone: a 440 Hz tone, 8 kHz, read in real time.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Sample counter kept across reads so the tone's phase continues from one buffer to
			// the next.
			long n;

			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				// At 8000 samples a second, size samples take size/8 ms; e.g. 1600 samples sleep
				// 200 ms, so the app reads at real-time pace.
				try { Thread.sleep(size / 8); } catch (InterruptedException e) { return 0; }
				// Sample n of a 440 Hz sine at 8 kHz with peak 8000, within the short range.
				for (int i = 0; i < size; i++, n++) buf[offset + i] = (short) (8000 * Math.sin(n * 2 * Math.PI * 440 / 8000));
				return size;
			}
		});
		// Opened directly, not through a call, as a user reaching the talk screen would.
		ActivityController<TalkActivity> c = Robolectric.buildActivity(TalkActivity.class).setup();
		waitFor("heartbeat channel", () -> {
			idle(1);
			// Both the channel being ready and the server seeing this user online are required
			// before talking.
			return HeartBeatManager.getInstance().isInit() && server.state.isOnline(server.state.account(me.getOwnOpenid()));
		});
		c.get().findViewById(R.id.layout_hands_free).performClick();
		c.get().findViewById(R.id.layout_hands_free).performClick(); // a second tap starts nothing more
		// At least three voice packets reached the server and some samples reached the speaker.
		waitFor("voice sent and played back", () -> server.voicePackets >= 3 && Speaker.played.get() > 0);
		c.pause().stop().destroy();
		// Two readings half a second apart, taken after the screen is destroyed; any packet sent
		// in between would make them differ.
		Thread.sleep(500);
		int sent = server.voicePackets;
		Thread.sleep(500);
		assertEquals("nothing is sent once the screen is closed", sent, server.voicePackets);
		// PcmPlayer is a Thread, so its instances show up among the live threads.
		assertFalse("the player thread ends with the call",
				Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof PcmPlayer));
		// Removes the tone so later tests do not read it from the microphone.
		ShadowAudioRecord.clearSource();
	}
}
