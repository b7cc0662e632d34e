/*
 * Tests the settings screen and what opens from it: reminder switches, do-not-disturb hours,
 * feedback, introduction and help, version check and installer hand-off, and cache clearing. Each
 * test signs in one account through openSettings, then drives the child screens by clicks. Results
 * are checked on screen, in the preferences read through PreferenceUtils, and in the server's
 * state.
 */
package cn.norbelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.norbelix.core.FolderManager;
import cn.norbelix.entity.User;
import cn.norbelix.ui.activity.FeedbackActivity;
import cn.norbelix.ui.activity.FucInstroduceActivity;
import cn.norbelix.ui.activity.MainActivity;
import cn.norbelix.ui.activity.NewsRemindActivity;
import cn.norbelix.ui.activity.QuestionActivity;
import cn.norbelix.ui.activity.SettingActivity;
import cn.norbelix.ui.dialog.TimePeriodPickerDialog;
import cn.norbelix.ui.dialog.VersionUpdateDialog;
import cn.norbelix.ui.widgets.WheelView;
import cn.norbelix.utils.PreferenceUtils;
import stubserver.State;

/** Issue 8: the settings screen and what opens from it, reached from the mine tab. */
public class SettingsTest extends AppTestBase {
	/**
	 * The application context, used to read and write the preferences the screens use.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private User me;
	/**
	 * Kept so reopenSettings can open settings again from the same main screen after a settings
	 * screen is finished.
	 */
	private MainActivity main;

	/** Signs in (writing the per-account key as LoginActivity's phone login does), starts the app, mine tab, 设置. */
	private SettingActivity openSettings() throws Exception {
		me = signIn("13800000001", "Ann", 1);
		PreferenceUtils.writeVoiceName(ctx, me.getOwnOpenid());
		main = startMain();
		main.findViewById(R.id.mys).performClick();
		return reopenSettings();
	}

	private SettingActivity reopenSettings() {
		main.findViewById(R.id.setting).performClick();
		return next(main, SettingActivity.class);
	}

	/**
	 * The row's last child is its switch; selected means on.
	 */
	private static boolean switchOn(View row) {
		ViewGroup g = (ViewGroup) row;
		return g.getChildAt(g.getChildCount() - 1).isSelected();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void ringAndVibrateAreKeptPerAccount() throws Exception {
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.news).performClick();
		NewsRemindActivity remind = next(settings, NewsRemindActivity.class);
		// Defaults: vibrate on, ring off; both are then flipped.
		assertTrue(switchOn(remind.findViewById(R.id.shake)));
		assertFalse(switchOn(remind.findViewById(R.id.voice)));
		remind.findViewById(R.id.shake).performClick();
		remind.findViewById(R.id.voice).performClick();

		// What the call screens read for this account, and the defaults for any other.
		assertFalse(PreferenceUtils.readShakePre(ctx, me.getOwnOpenid()));
		assertTrue(PreferenceUtils.readVoicePre(ctx, me.getOwnOpenid()));
		// Another openid still reads the defaults, so the values are stored per account.
		assertTrue(PreferenceUtils.readShakePre(ctx, "someone-else"));
		assertFalse(PreferenceUtils.readVoicePre(ctx, "someone-else"));

		// A fresh reminder screen must read the flipped values back.
		remind.finish();
		settings.findViewById(R.id.news).performClick();
		NewsRemindActivity again = next(settings, NewsRemindActivity.class);
		assertFalse(switchOn(again.findViewById(R.id.shake)));
		assertTrue(switchOn(again.findViewById(R.id.voice)));
	}

	@Test
	public void doNotDisturbHoursAreKeptOnTheServer() throws Exception {
		SettingActivity settings = openSettings();
		// The end hour wraps past midnight, e.g. h = 23 gives e = 1.
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY), e = (h + 2) % 24;

		settings.findViewById(R.id.news).performClick();
		NewsRemindActivity remind = next(settings, NewsRemindActivity.class);
		// As a user would, it waits for the screen's own fetch of the period (off: 25) before choosing one.
		waitFor("period loaded", () -> text(remind, R.id.tv_avoid).equals("(25:00-25:00)"));
		View avoid = remind.findViewById(R.id.avoid);
		avoid.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof TimePeriodPickerDialog && picker.isShowing());
		assertEquals(h, ((WheelView) picker.findViewById(R.id.wheel)).getCurrentItem()); // opens at this hour
		((WheelView) picker.findViewById(R.id.wheel2)).setCurrentItem(e);
		picker.findViewById(R.id.btn_sure).performClick();
		// The server's end hour is polled because the save goes out after the dialog closes.
		waitFor("period on the server", () -> server.state.account(me.getOwnOpenid()).dndEnd == e);
		assertEquals(h, server.state.account(me.getOwnOpenid()).dndStart);
		assertEquals("(" + h + ":00-" + e + ":00)", text(remind, R.id.tv_avoid));

		// Reopened, with the saved period wiped locally: the server's period shows and the switch is on.
		remind.finish();
		// The locally saved period is wiped, so the reopened screen can only learn it from the
		// server.
		PreferenceUtils.writeAvoidPre(ctx, "");
		settings.findViewById(R.id.news).performClick();
		NewsRemindActivity again = next(settings, NewsRemindActivity.class);
		waitFor("period from the server", () -> switchOn(again.findViewById(R.id.avoid)));
		assertEquals("(" + h + ":00-" + e + ":00)", text(again, R.id.tv_avoid));
		assertEquals(View.VISIBLE, again.findViewById(R.id.tv_avoid).getVisibility());

		// Switched off: 25/25 goes to the server.
		again.findViewById(R.id.avoid).performClick();
		waitFor("off on the server", () -> server.state.account(me.getOwnOpenid()).dndStart == State.DND_OFF);
		assertEquals(State.DND_OFF, server.state.account(me.getOwnOpenid()).dndEnd);
		// Switching off also empties the local period for this account.
		assertEquals("", PreferenceUtils.readAvoidPre(ctx, me.getOwnOpenid()));

		// Reopened, a period picked while the screen's fetch is still under way is the one kept.
		again.finish();
		NewsRemindActivity third;
		// The pick is made while the screen's fetch cannot be answered; the assertion below shows
		// the fetch's later answer does not replace the picked period.
		synchronized (server.state) { // the server answers nothing until the pick is made
			settings.findViewById(R.id.news).performClick();
			third = next(settings, NewsRemindActivity.class);
			third.findViewById(R.id.avoid).performClick();
			((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel2)).setCurrentItem(e);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		}
		waitFor("picked period on the server", () -> server.state.account(me.getOwnOpenid()).dndEnd == e);
		assertEquals("(" + h + ":00-" + e + ":00)", text(third, R.id.tv_avoid));
	}

	@Test
	public void feedbackIsSentOnlyWhenNotEmpty() throws Exception {
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.feedback).performClick();
		FeedbackActivity feedback = next(settings, FeedbackActivity.class);
		View send = feedback.findViewById(R.id.tv_common_title_bar_right);
		// The first tap sends an empty message; the count of one stored feedback shows it was not
		// sent.
		send.performClick();
		((EditText) feedback.findViewById(R.id.msg)).setText("通话有回声");
		send.performClick();
		waitForToast("发送成功,感谢你的反馈");
		assertTrue(feedback.isFinishing());
		assertEquals(1, server.state.feedbacks.size());
		assertEquals("通话有回声", server.state.feedbacks.get(0).get("suguestion"));
	}

	@Test
	public void introductionAndHelpOpen() throws Exception {
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.introduce).performClick();
		FucInstroduceActivity intro = next(settings, FucInstroduceActivity.class);
		assertEquals("功能介绍", text(intro, R.id.tv_common_title_bar_title));
		assertEquals(3, ((ViewGroup) intro.findViewById(R.id.layout)).getChildCount());
		settings.findViewById(R.id.question).performClick();
		QuestionActivity help = next(settings, QuestionActivity.class);
		assertEquals("问答", text(help, R.id.tv_common_title_bar_title));
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		SettingActivity settings = openSettings();
		// "v1.0" is shown while the server has no newer version.
		waitFor("latest version", () -> text(settings, R.id.versonTip).equals("v1.0"));
		settings.findViewById(R.id.checkversion).performClick();
		waitForToast("已经是最新的");
		settings.finish();

		byte[] apk = new byte[5000];
		// A fixed seed gives the same 5000 bytes each run.
		new java.util.Random(1).nextBytes(apk);
		server.state.setVersion("1.1", "新版本", "修复了<b>通话</b>问题", false, "apk/norbelix-1.1.apk", apk);
		SettingActivity again = reopenSettings();
		waitFor("new version", () -> text(again, R.id.versonTip).equals("发现新版本"));
		again.findViewById(R.id.checkversion).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof VersionUpdateDialog && d.isShowing());
		assertEquals("(1.1)", ((TextView) d.findViewById(R.id.version)).getText().toString());
		d.findViewById(R.id.btn_sure).performClick();
		// The installer intent is awaited, since it only starts once the download has finished.
		waitFor("installer", () -> shadowOf(again).peekNextStartedActivity() != null);
		Intent install = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(FolderManager.APK, install.getData().getPath());
		// The file at FolderManager.APK holds exactly the bytes the server served.
		assertArrayEquals(apk, Files.readAllBytes(new File(FolderManager.APK).toPath()));
	}

	@Test
	public void clearCacheEmptiesTheCacheFolder() throws Exception {
		// A fresh install: the cache holds only the file made here (other tests in this JVM share the folder).
		for (File f : new File(FolderManager.IMAGE_VOICE_CACHE_FOLDER).listFiles()) f.delete();
		// Recreates the app's folders after the cache was emptied.
		FolderManager.initSystemFolder();
		File cached = new File(FolderManager.IMAGE_VOICE_CACHE_FOLDER, "x.3gp");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[2048]);
		}
		SettingActivity settings = openSettings();
		// 2048 bytes is 2048 / 1024 = 2 KB, shown with two decimals.
		assertEquals("2.00KB", text(settings, R.id.cache));
		settings.findViewById(R.id.clearCache).performClick();
		waitForToast("清空缓存):");
		assertEquals("0B", text(settings, R.id.cache));
		assertFalse(cached.exists());
	}

	@Test
	public void forcedUpdateCannotBeCancelled() throws Exception {
		// The forced flag is set before the settings screen opens, so its first version check sees
		// it.
		server.state.setVersion("2.0", "必须更新", "旧版本已停用", true, "apk/norbelix-2.0.apk", new byte[10]);
		SettingActivity settings = openSettings();
		waitFor("new version", () -> text(settings, R.id.versonTip).equals("发现新版本"));
		settings.findViewById(R.id.checkversion).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// A forced update hides the cancel button and makes the dialog non-cancelable.
		assertEquals(View.GONE, d.findViewById(R.id.btn_cancel).getVisibility());
		assertFalse(shadowOf(d).isCancelable());
	}
}
