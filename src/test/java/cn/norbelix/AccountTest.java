/*
 * Robolectric tests of the account flows, run against a stub server whose state each test sets up
 * and checks directly. They cover phone and third-party sign-in, registration, password recovery,
 * the agreement screen, log-out, forced re-login and start-up with a stored user. Before each
 * test, reflection clears the UserManager and HeartBeatManager singletons and stops any running
 * heartbeat and connection; after each, the SSO answer property is cleared. Tests type into fields
 * and click views, then wait on toasts, started activities and server state.
 */
package cn.norbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.speedtong.sdk.ECDevice;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.NotificationOperator;
import cn.norbelix.ui.activity.CropActivity;
import cn.norbelix.ui.activity.GetPasswordActivity;
import cn.norbelix.ui.activity.LoginActivity;
import cn.norbelix.ui.activity.MainActivity;
import cn.norbelix.ui.activity.RegisterFirstActivity;
import cn.norbelix.ui.activity.RegisterSecondActivity;
import cn.norbelix.ui.activity.SettingActivity;
import cn.norbelix.ui.activity.SplashActivity;
import cn.norbelix.ui.activity.UserAgreementActivity;
import cn.norbelix.ui.activity.WelcomeActivity;
import cn.norbelix.ui.widgets.WindowToast;
import cn.norbelix.utils.PreferenceUtils;
import cn.norbelix.voice.mina.HeartBeatManager;
import cn.norbelix.voice.mina.MinaClient;
import cn.norbelix.wxapi.WXEntryActivity;
import stubserver.State.Account;

/** Issue 4: log in (phone, WeChat, QQ, Weibo), register, recover password, agreement, log out, forced re-login, stored user. */
public class AccountTest extends AppTestBase {
	/**
	 * The toast expected whenever a login fails, whether the VoIP sign-in or a third-party login
	 * is refused.
	 */
	private static final String LOGIN_FAILED = "登录失败了，肯定是攻城狮不小心睡着了，试多几次看看";

	/** The app's singletons start empty, as in a new process: the stored user is read again, no heartbeat runs. */
	@Before
	public void newProcess() throws Exception {
		// The static fields are private, so they are reached by reflection; a null instance
		// argument is enough for a static field.
		Field f = UserManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		f = HeartBeatManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		// A running heartbeat is stopped before its reference is dropped, so it does not keep
		// beating into the next test.
		if (f.get(null) != null) ((HeartBeatManager) f.get(null)).onDestroy();
		f.set(null, null);
		f = HeartBeatManager.class.getDeclaredField("minaClient");
		f.setAccessible(true);
		// The connection is likewise closed before its field is cleared.
		if (f.get(null) != null) ((MinaClient) f.get(null)).close();
		f.set(null, null);
	}

	@After
	public void ssoAnswersOk() {
		// Tests that set this property to make third-party logins cancel or deny have it removed
		// here, so later tests get the default answer.
		System.clearProperty("norbelix.sso.answer");
	}

	@Test
	public void phoneLoginShowsSplashThenMainAndBeats() {
		// A second account exists so that the openId check shows the right account was signed in.
		Account a = server.state.addAccount(null, "13800000001", "secret1", "阿明", 0);
		server.state.addAccount(null, "13800000002", "secret2", "小红", 1);
		LoginActivity login = openLogin();
		type(login, R.id.et_phone, "13800000001");
		type(login, R.id.et_password, "secret1");
		String sid = a.sid;
		a.sid = ""; // no VoIP account from the server: the SDK can't connect, so the login fails
		login.findViewById(R.id.tv_login).performClick();
		// The failure toast, and the button label going back to its idle text, show that the first
		// attempt has ended.
		waitForToast(LOGIN_FAILED);
		waitFor("button back", () -> "登录".equals(text(login, R.id.tv_login)));
		// With the sid restored, the second click succeeds with the same typed credentials.
		a.sid = sid;
		login.findViewById(R.id.tv_login).performClick();
		throughSplash(login);
		// The login screen finishes after a successful sign-in.
		assertTrue(login.isFinishing());
		assertEquals(a.openId, UserManager.getInstance().getCurrentUser().getOwnOpenid());
		heartbeatReaches(a);
	}

	@Test
	public void loginChecksInputAndShowsServerAnswers() throws Exception {
		server.state.addAccount(null, "13800000001", "secret1", "阿明", 0);
		LoginActivity login = openLogin();
		// Each row is phone, password and expected toast: a short phone, an empty password, a
		// wrong password, then an unregistered phone.
		String[][] cases = { { "1380000", "x", "请输入正确的手机号码" }, { "13800000001", "", "请输入密码" },
				{ "13800000001", "wrong1", "手机号或密码输入错误" }, { "13900000009", "secret1", "手机号尚未注册）:" } };
		for (String[] c : cases) {
			type(login, R.id.et_phone, c[0]);
			type(login, R.id.et_password, c[1]);
			login.findViewById(R.id.tv_login).performClick();
			waitForToast(c[2]);
			// Waiting for the label between rows keeps one attempt's toast from being taken for
			// the next one's.
			waitFor("button back", () -> "登录".equals(text(login, R.id.tv_login)));
		}
		ConnectivityManager cm = login.getSystemService(ConnectivityManager.class);
		// The phone field still holds the last row's number. With no active network the expected
		// toast is the network one, and no user is stored.
		shadowOf(cm).setActiveNetworkInfo(null);
		type(login, R.id.et_password, "secret1");
		login.findViewById(R.id.tv_login).performClick();
		waitForToast("连接网络失败，请检查你的网络");
		assertNull(UserManager.getInstance().getCurrentUser());
	}

	@Test
	public void wechatLoginCreatesThenFindsAccount() {
		LoginActivity login = openLogin();
		// The WeChat button leads to WXEntryActivity, and its login result brings up the splash
		// screen.
		login.findViewById(R.id.tv_wx_login).performClick();
		next(login, WXEntryActivity.class);
		throughSplash(login);
		// The account is looked up by the signed-in openId, so the checks cover the account the
		// app actually used.
		Account a = server.state.account(UserManager.getInstance().getCurrentUser().getOwnOpenid());
		// Third-party keys are checked by prefix: 1 for WeChat here, 2 and 3 for the QQ and Weibo
		// buttons below.
		assertTrue(a.thirdKey.startsWith("1:o"));
		assertTrue(a.name.startsWith("微信用户"));
		assertEquals(0, a.sex);

		// The same WeChat account signs in again (after log-out) to the same account.
		UserManager.getInstance().setCurrentUser(null);
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		again.findViewById(R.id.tv_wx_login).performClick();
		next(again, WXEntryActivity.class);
		throughSplash(again);
		assertEquals(a.openId, UserManager.getInstance().getCurrentUser().getOwnOpenid());
		// Still one account, so the second sign-in matched the stored WeChat key instead of
		// creating another.
		assertEquals(1, server.state.accounts.size());
	}

	@Test
	public void qqAndWeiboLoginsMakeTheirOwnAccounts() {
		int[] buttons = { R.id.tv_qq_login, R.id.tv_xl_login };
		String[] keys = { "2:qq_tester", "3:" };
		for (int i = 0; i < 2; i++) {
			UserManager.getInstance().setCurrentUser(null);
			// Only the first pass goes through the welcome screen; the second builds LoginActivity
			// directly.
			LoginActivity login = i == 0 ? openLogin() : Robolectric.buildActivity(LoginActivity.class).setup().get();
			login.findViewById(buttons[i]).performClick();
			throughSplash(login);
			Account a = server.state.account(UserManager.getInstance().getCurrentUser().getOwnOpenid());
			assertTrue(a.thirdKey, a.thirdKey.startsWith(keys[i]));
			assertEquals("tester", a.name);
		}
		// Each provider made its own account, two in all.
		assertEquals(2, server.state.accounts.size());
	}

	@Test
	public void thirdPartyCancelAndRefusalShowTheCodesMessages() throws Exception {
		LoginActivity login = openLogin();
		// This property sets the third-party answer: cancel here, deny further down.
		System.setProperty("norbelix.sso.answer", "cancel");
		login.findViewById(R.id.tv_qq_login).performClick();
		// A cancelled QQ login shows a toast. A cancelled WeChat login only closes the progress
		// dialog, which is checked below.
		waitForToast("登录取消");
		login.findViewById(R.id.tv_wx_login).performClick();
		next(login, WXEntryActivity.class);
		// Idling the main looper lets pending UI work finish before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		System.setProperty("norbelix.sso.answer", "deny");
		login.findViewById(R.id.tv_xl_login).performClick();
		waitForToast(LOGIN_FAILED);
		// Clearing the toast singleton makes the next wait need a fresh failure toast from WeChat,
		// not the one left by Weibo.
		clearToasts();
		login.findViewById(R.id.tv_wx_login).performClick();
		next(login, WXEntryActivity.class);
		// A refused WeChat login is broadcast as a failure and shows the same toast.
		waitForToast(LOGIN_FAILED);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Neither cancellation nor refusal creates an account.
		assertTrue(server.state.accounts.isEmpty());
	}

	@Test
	public void registerWithCodePhotoBirthdayAndSex() throws Exception {
		server.state.addAccount(null, "13800000001", "secret1", "阿明", 0);
		LoginActivity login = openLogin();
		login.findViewById(R.id.tv_regidit).performClick();
		RegisterFirstActivity first = next(login, RegisterFirstActivity.class);
		String phone = "13900000003";
		type(first, R.id.et_phone, phone);
		first.findViewById(R.id.tv_get_auth_code).performClick();
		// The code sent to the phone is read from the server's inbox and typed in as a user would.
		waitFor("sms", () -> server.inbox(phone) != null);
		type(first, R.id.et_auth_code, server.inbox(phone));
		type(first, R.id.et_password, "abc123");
		first.findViewById(R.id.tv_common_title_bar_right).performClick();
		RegisterSecondActivity second = next(first, RegisterSecondActivity.class);

		// Head photo from the gallery, through the crop screen.
		second.findViewById(R.id.iv_header_photo).performClick();
		// The album choice must start ACTION_PICK, which is answered with a 300x200 JPEG written
		// to external storage.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_album).performClick();
		ShadowActivity shadow = shadowOf(second);
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(Environment.getExternalStorageDirectory(), "face.jpg");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// The pick result makes the screen ask for a crop, and that intent must resolve to
		// CropActivity.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent cropAsk = shadow.getNextStartedActivity();
		assertEquals(CropActivity.class.getName(),
				second.getPackageManager().resolveActivity(cropAsk, 0).activityInfo.name);
		// The crop screen is built from a copy of the crop intent, saved, and its result returned
		// to the register screen.
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, new Intent(cropAsk)).setup().get();
		crop.findViewById(R.id.save).performClick();
		shadow.receiveResult(cropAsk, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		second.findViewById(R.id.layout_birthday).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(1995, 5, 15);
		// DatePicker months count from 0, so month 5 is shown as 6: 1995-6-15.
		picker.findViewById(R.id.btn_sure).performClick();
		assertEquals("1995-6-15", text(second, R.id.tv_birthday));
		// The women choice is stored as sex 1, as asserted below.
		second.findViewById(R.id.layout_women).performClick();
		type(second, R.id.et_nickname, "小红_2");
		ConnectivityManager cm = second.getSystemService(ConnectivityManager.class);
		android.net.NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null); // the upload token can't be fetched: the spinner closes
		second.findViewById(R.id.tv_common_title_bar_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog spinner = ShadowDialog.getLatestDialog();
		// The spinner is the latest dialog shown; its closing shows the failed token fetch ended
		// the attempt.
		waitFor("spinner closed", () -> !spinner.isShowing());
		// With the saved network restored, a second submit completes and opens MainActivity.
		shadowOf(cm).setActiveNetworkInfo(net);
		second.findViewById(R.id.tv_common_title_bar_right).performClick();
		next(second, MainActivity.class);

		Account a = server.state.accountByPhone(phone);
		assertEquals("小红_2", a.name);
		assertEquals(1, a.sex);
		assertEquals("1995-6-15", a.birthday);
		assertEquals("abc123", a.password);
		// The uploaded head photo must be on the server under the account's picUrl.
		assertNotNull(server.state.files.get(a.picUrl));
		assertEquals(a.openId, UserManager.getInstance().getCurrentUser().getOwnOpenid());
		// A new registration must leave an unread notification for the new account.
		assertTrue(NotificationOperator.getInstance().haveUnRead(a.openId));
		heartbeatReaches(a);
	}

	@Test
	public void registerChecksEachInput() throws Exception {
		server.state.addAccount(null, "13800000001", "secret1", "阿明", 0);
		RegisterFirstActivity first = Robolectric.buildActivity(RegisterFirstActivity.class).setup().get();
		// A short phone is refused before any code is sent.
		type(first, R.id.et_phone, "1380000");
		first.findViewById(R.id.tv_get_auth_code).performClick();
		waitForToast("请输入正确的手机号码");
		// Rows are phone, code, password and toast: an empty code, a five-character password, then
		// a wrong code.
		String[][] cases = { { "13900000003", "", "abc123", "请输入验证码" }, { "13900000003", "1", "abc12", "密码格式不正确" },
				{ "13900000003", "0000", "abc123", "验证码错误" } };
		for (String[] c : cases) {
			type(first, R.id.et_phone, c[0]);
			type(first, R.id.et_auth_code, c[1]);
			type(first, R.id.et_password, c[2]);
			first.findViewById(R.id.tv_common_title_bar_right).performClick();
			waitForToast(c[3]);
		}
		// An already registered phone gets a valid code but is refused when the step is confirmed.
		type(first, R.id.et_phone, "13800000001");
		first.findViewById(R.id.tv_get_auth_code).performClick();
		waitFor("sms", () -> server.inbox("13800000001") != null);
		type(first, R.id.et_auth_code, server.inbox("13800000001"));
		first.findViewById(R.id.tv_common_title_bar_right).performClick();
		waitForToast("该手机号已注册");

		// The second step is built straight from createIntent, skipping the first screen.
		RegisterSecondActivity second = Robolectric.buildActivity(RegisterSecondActivity.class,
				RegisterSecondActivity.createIntent(first, "13900000003", "1", "c", "abc123")).setup().get();
		// In order: an empty nickname, one with a bad character, then an accepted one that still
		// fails because no sex is chosen.
		String[][] steps = { { "", "请填写昵称" }, { "小 红!", "昵称输入格式不正确" }, { "小 红", "请选择性别" } };
		for (String[] s : steps) {
			type(second, R.id.et_nickname, s[0]);
			second.findViewById(R.id.tv_common_title_bar_right).performClick();
			waitForToast(s[1]);
		}
		// A crop whose result can't be read as a file gives no head photo.
		second.findViewById(R.id.iv_header_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_album).performClick();
		// A content Uri with no readable file behind it, used as both the pick result and the crop
		// result.
		Uri unreadable = Uri.parse("content://media/external/images/media/1");
		// The first result answers the album pick; the second answers the crop request that
		// follows it.
		shadowOf(second).receiveResult(shadowOf(second).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(unreadable));
		shadowOf(second).receiveResult(shadowOf(second).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("crop_image_uri", unreadable));
		second.findViewById(R.id.layout_man).performClick();
		second.findViewById(R.id.tv_common_title_bar_right).performClick();
		// With no usable photo, submitting asks for a head photo and starts no activity.
		waitForToast("请上传头像");
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void cameraPhotoIsCroppedOrDiscarded() throws Exception {
		RegisterSecondActivity second = Robolectric.buildActivity(RegisterSecondActivity.class,
				RegisterSecondActivity.createIntent(RuntimeEnvironment.getApplication(), "13900000003", "1", "c", "abc123"))
				.setup().get();
		ShadowActivity shadow = shadowOf(second);
		String[] answers = { "discard", "save" };
		Field kept = RegisterSecondActivity.class.getDeclaredField("headImgPath"); // the photo register uploads
		kept.setAccessible(true);
		for (String answer : answers) {
			second.findViewById(R.id.iv_header_photo).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
			Intent camera = shadow.getNextStartedActivity();
			// A 200x300 JPEG is written to the camera intent's output Uri before the result comes
			// back with no data.
			Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
			ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
			shadow.receiveResult(camera, Activity.RESULT_OK, null);
			Intent cropAsk = shadow.getNextStartedActivity();
			CropActivity crop = Robolectric.buildActivity(CropActivity.class, new Intent(cropAsk)).setup().get();
			// Discarding must leave headImgPath null; saving must set it to the cropped file's
			// path, and that file must not be empty.
			crop.findViewById(answer.equals("save") ? R.id.save : R.id.discard).performClick();
			shadow.receiveResult(cropAsk, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
			if (answer.equals("discard")) {
				assertNull(kept.get(second));
			} else {
				Uri cropped = shadowOf(crop).getResultIntent().getParcelableExtra("crop_image_uri");
				assertEquals(cropped.getPath(), kept.get(second));
				assertTrue(new File(cropped.getPath()).length() > 0);
			}
		}
	}

	@Test
	public void agreementShowsItsText() {
		LoginActivity login = openLogin();
		login.findViewById(R.id.tv_regidit).performClick();
		RegisterFirstActivity first = next(login, RegisterFirstActivity.class);
		first.findViewById(R.id.user_agreement).performClick();
		UserAgreementActivity agreement = next(first, UserAgreementActivity.class);
		// The agreement text comes from a string resource and must appear in some view on the
		// screen.
		String text = RuntimeEnvironment.getApplication().getString(R.string.user_agreement);
		assertTrue(hasText(agreement, text));
	}

	@Test
	public void recoverPasswordSignsInWithTheNewOne() throws Exception {
		Account a = server.state.addAccount(null, "13800000001", "old111", "阿明", 0);
		LoginActivity login = openLogin();
		login.findViewById(R.id.tv_forget_password).performClick();
		GetPasswordActivity get = next(login, GetPasswordActivity.class);
		type(get, R.id.et_phone, a.phone);
		get.findViewById(R.id.tv_get_auth_code).performClick();
		waitFor("sms", () -> server.inbox(a.phone) != null);
		type(get, R.id.et_auth_code, server.inbox(a.phone));
		type(get, R.id.et_password, "new222");
		String sid = a.sid;
		a.sid = ""; // no VoIP account from the server: the SDK can't connect, so the sign-in fails
		get.findViewById(R.id.tv_sure).performClick();
		waitForToast(LOGIN_FAILED);
		a.sid = sid;
		// Once the sid is restored, confirming again saves the new password and signs in.
		get.findViewById(R.id.tv_sure).performClick();
		next(get, MainActivity.class);
		waitForToast("设置新密码成功");
		assertEquals("new222", a.password);
		assertEquals(a.openId, UserManager.getInstance().getCurrentUser().getOwnOpenid());
	}

	@Test
	public void recoverPasswordRefusesUnknownPhoneAndWrongCode() throws Exception {
		server.state.addAccount(null, "13800000001", "old111", "阿明", 0);
		GetPasswordActivity get = Robolectric.buildActivity(GetPasswordActivity.class).setup().get();
		// For an unknown phone a code is still sent, but confirming reports it as unregistered.
		type(get, R.id.et_phone, "13900000009");
		get.findViewById(R.id.tv_get_auth_code).performClick();
		waitFor("sms", () -> server.inbox("13900000009") != null);
		type(get, R.id.et_auth_code, server.inbox("13900000009"));
		type(get, R.id.et_password, "new222");
		get.findViewById(R.id.tv_sure).performClick();
		waitForToast("这个手机号没有注册过，赶紧去注册吧");
		type(get, R.id.et_phone, "13800000001");
		// A known phone with a wrong code is refused, and the old password stays.
		type(get, R.id.et_auth_code, "0000");
		get.findViewById(R.id.tv_sure).performClick();
		waitForToast("验证码错误");
		assertEquals("old111", server.state.accountByPhone("13800000001").password);
		assertNull(UserManager.getInstance().getCurrentUser());
	}

	@Test
	public void logOutFromSettings() {
		// signedIn signs the account in and clears the first-run flag.
		signedIn("13800000001");
		Account a = server.state.accountByPhone("13800000001");
		MainActivity main = startMain();
		// Waits for the VoIP SDK to start, so the log-out check can see it shut down.
		waitFor("voip login", ECDevice::isInitialized);
		main.findViewById(R.id.mys).performClick();
		// After the R.id.mys click, idling lets its page show before the settings entry is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.setting).performClick();
		SettingActivity setting = next(main, SettingActivity.class);
		setting.findViewById(R.id.exitaccount).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		next(setting, LoginActivity.class);
		// Server-side log-out clears the account's secret. Locally, the current user, the stored
		// user info and the SDK must all be cleared.
		waitFor("server log-out", () -> a.secret == null);
		assertNull(UserManager.getInstance().getCurrentUser());
		assertEquals("", PreferenceUtils.readUserInfo(setting));
		assertFalse(ECDevice.isInitialized());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void loginOnAnotherPhoneRelaunchesAtWelcome() throws Exception {
		signedIn("13800000001");
		Account a = server.state.accountByPhone("13800000001");
		server.state.login(a); // the same account signs in on another phone
		// The relaunch intent must carry code 101, and the login screen must show the other-phone
		// notice.
		relaunchAfter(101, "您的账号在其他手机登录，如若不是本人操作，密码可能已经泄露");
	}

	@Test
	public void unknownSecretRelaunchesWithTimeoutNotice() throws Exception {
		signedIn("13800000001");
		// With no accounts left, the server no longer knows the secret, so code 100 and the
		// timeout notice follow.
		server.state.accounts.clear();
		relaunchAfter(100, "你的登录已经超时，请重新登录。");
	}

	@Test
	public void storedUserLaunchesStraightToMain() throws Exception {
		Account a = server.state.addAccount(null, "13800000001", "secret1", "阿明", 0);
		LoginActivity login = openLogin();
		type(login, R.id.et_phone, a.phone);
		type(login, R.id.et_password, "secret1");
		login.findViewById(R.id.tv_login).performClick();
		throughSplash(login);

		// The singletons are reset as a restart would reset them. The VoIP network is reset and
		// the last beat cleared, so the heartbeat check needs a new beat.
		newProcess();
		com.speedtong.sdk.VoipNetwork.reset();
		a.lastBeat = 0;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		next(welcome, MainActivity.class);
		assertTrue(welcome.isFinishing());
		// The secret read back from storage must match the server's, and the process must not have
		// been ended.
		assertEquals(a.secret, UserManager.getInstance().getCurrentUser().getSecretCode());
		waitFor("voip login", ECDevice::isInitialized);
		heartbeatReaches(a);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	// ---- helpers ----

	private LoginActivity openLogin() {
		// On a first run the welcome pager is moved to its third page, whose goplay button leads
		// on. Either way, LoginActivity must come next.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		if (PreferenceUtils.isFirstRunning(welcome)) {
			((ViewPager) welcome.findViewById(R.id.viewpager)).setCurrentItem(2);
			// Idling lets the page change settle before the button on that page is clicked.
			shadowOf(Looper.getMainLooper()).idle();
			welcome.findViewById(R.id.goplay).performClick();
		}
		return next(welcome, LoginActivity.class);
	}

	private MainActivity throughSplash(Activity from) {
		SplashActivity splash = next(from, SplashActivity.class);
		// Each poll advances the main looper's clock by 500 ms, so the splash delay passes in
		// simulated time until MainActivity has been started.
		waitFor("splash time", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// peek, unlike get, leaves the intent in place for next to take.
			Intent i = shadowOf(splash).peekNextStartedActivity();
			return i != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
		});
		return next(splash, MainActivity.class);
	}

	private void signedIn(String phone) {
		try {
			signIn(phone, "阿明", 0);
		} catch (Exception e) {
			// Exceptions from signIn are wrapped so callers need no throws clause.
			throw new RuntimeException(e);
		}
		// Clearing the first-run flag lets launches skip the welcome pages.
		PreferenceUtils.setFirstRunning(RuntimeEnvironment.getApplication(), false);
	}

	/** Launches the app; its first server call gets the code, the app asks for its relaunch and ends its process. */
	private void relaunchAfter(int code, String notice) throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		next(welcome, MainActivity.class);
		// The test waits until Robolectric records that the app ended its own process.
		waitFor("process end", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		// The intent started before the process ended carries the code under "code"; -1 means the
		// extra is missing.
		Intent relaunch = shadowOf(welcome).getNextStartedActivity();
		assertEquals(code, relaunch.getIntExtra("code", -1));
		server.stop(); // what is left of the ended process reaches no server (each 100/101 answer runs a full GC)
		// After the singletons are reset, the relaunch intent is given to a new welcome screen,
		// which must reach login and show the notice.
		newProcess();
		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, relaunch).setup().get();
		next(again, LoginActivity.class);
		waitForToast(notice);
		assertNull(UserManager.getInstance().getCurrentUser());
	}

	/**
	 * The heartbeat's timers run on the looper clock, so it is moved on.
	 */
	private void heartbeatReaches(Account a) {
		waitFor("heartbeat", () -> {
			// Each poll advances 500 ms of looper time, until the server marks the account online.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return server.state.isOnline(a);
		});
	}

	/**
	 * Replaces the field's whole text; an empty string clears it.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean hasText(Activity a, String s) {
		java.util.ArrayList<android.view.View> out = new java.util.ArrayList<>();
		// A view counts as a match when its text contains s, ignoring case.
		a.getWindow().getDecorView().findViewsWithText(out, s, android.view.View.FIND_VIEWS_WITH_TEXT);
		return !out.isEmpty();
	}

	private static void clearToasts() throws Exception {
		// Nulls the private static WindowToast instance by reflection, before a wait that must see
		// a new toast.
		Field f = WindowToast.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}
}
