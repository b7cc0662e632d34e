/*
 * Drives the user's own profile screens under Robolectric and checks both what each screen shows
 * and what reached the server's account record. Each test goes through openProfile, which signs
 * in, seeds that record, starts the main screen and opens the profile from the mine tab. Child
 * screens are then driven by clicks and typed text. Their results are handed back with back(),
 * which passes the child's result code and intent to the parent's receiveResult and then runs the
 * main looper. Camera, gallery, crop and recorder are answered by hand: the test writes the files
 * the app asked for, and some tests then sign in a second account to see what others see.
 */
package cn.norbelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.norbelix.core.UserManager;
import cn.norbelix.entity.City;
import cn.norbelix.entity.Province;
import cn.norbelix.entity.User;
import cn.norbelix.ui.activity.CityListActivity;
import cn.norbelix.ui.activity.CropActivity;
import cn.norbelix.ui.activity.HeadIconGridActivity;
import cn.norbelix.ui.activity.InforUpdateActivity;
import cn.norbelix.ui.activity.MainActivity;
import cn.norbelix.ui.activity.OtherHomePageActivity;
import cn.norbelix.ui.activity.PersonalInfoActivity;
import cn.norbelix.ui.activity.ProvinceListActivity;
import cn.norbelix.ui.activity.ScanHeadIconActivity;
import cn.norbelix.ui.activity.SuperAbilityActivity;
import cn.norbelix.ui.activity.VoiceSignActivity;
import cn.norbelix.voice.core.MediaRecorderImpl;
import stubserver.State;

/** Issue 7: the own profile, reached from the mine tab's profile row, against the replacement server. */
public class ProfileTest extends AppTestBase {
	/**
	 * Server-side account of the signed-in user, set by openProfile; seeds write to it before the
	 * app starts, and assertions read it to confirm what the app sent.
	 */
	private State.Account me;

	/** Signs in, starts the app, lets the mine tab load the profile from the server and opens the profile row. */
	private PersonalInfoActivity openProfile() throws Exception {
		// No extra seeding beyond the defaults that the other overload writes.
		return openProfile(() -> {});
	}

	/**
	 * The seed runs after the default fields are written and before startMain, so it can add to
	 * the account (a stored voice signature, an ability) before the app first fetches the profile.
	 */
	private PersonalInfoActivity openProfile(Runnable seed) throws Exception {
		User u = signIn("13800000007", "小七", 0);
		me = server.state.account(u.getOwnOpenid());
		me.description = "爱唱歌";
		me.city = "广州市";
		// Two photos, with picUrl naming p2 as the default; this is why showsOwnProfile expects
		// "(2)" and openPhotos waits for exactly two.
		me.photos.put("p1.jpg", 1000L);
		me.photos.put("p2.jpg", 2000L);
		me.picUrl = "p2.jpg";
		seed.run();
		MainActivity main = startMain();
		main.findViewById(R.id.mys).performClick();
		// Both the photo list and the seeded city must be on the current user, so the profile
		// screen opened next reads the server's values.
		waitFor("profile from the server", () -> UserManager.getInstance().getCurrentUser().getPicUrlList() != null
				&& "广州市".equals(UserManager.getInstance().getCurrentUser().getCity()));
		main.findViewById(R.id.mys_information).performClick();
		return next(main, PersonalInfoActivity.class);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Runs every task queued on the main looper, so handlers posted by clicks or callbacks have
	 * run before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the finished child's result back to the screen that started it for a result. */
	private void back(Activity parent, Activity child) {
		back(parent, child, child.getIntent());
	}

	/**
	 * receiveResult matches the result to the request by this intent, so it must be the one the
	 * parent started; crop passes the grid's original crop intent because the crop screen was
	 * built from a copy.
	 */
	private void back(Activity parent, Activity child, Intent request) {
		// Waiting for finish means the child's result code and intent are final before they are
		// delivered.
		waitFor("finish of " + child.getClass().getSimpleName(), child::isFinishing);
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/**
	 * Types into the edit screen and taps save without waiting, so callers can still check a
	 * refusal toast or that the screen stayed open.
	 */
	private InforUpdateActivity edit(PersonalInfoActivity info, int row, String value) {
		info.findViewById(row).performClick();
		InforUpdateActivity upd = next(info, InforUpdateActivity.class);
		((EditText) upd.findViewById(R.id.input)).setText(value);
		upd.findViewById(R.id.tv_common_title_bar_right).performClick();
		return upd;
	}

	@Test
	public void showsOwnProfile() throws Exception {
		PersonalInfoActivity info = openProfile();
		assertEquals("小七", text(info, R.id.tvnickname));
		assertEquals("男", text(info, R.id.tvsex));
		assertEquals("广州市", text(info, R.id.tvcity));
		assertEquals("爱唱歌", text(info, R.id.sign));
		assertEquals("(2)", text(info, R.id.head_num));
	}

	@Test
	public void editsNicknameAndSignature() throws Exception {
		PersonalInfoActivity info = openProfile();
		InforUpdateActivity upd = edit(info, R.id.nickname, "七七_7");
		waitForToast("修改成功");
		back(info, upd);
		assertEquals("七七_7", text(info, R.id.tvnickname));
		// The server's name field is checked as well as the label, which shows the change was sent
		// and not just shown.
		assertEquals("七七_7", me.name);

		upd = edit(info, R.id.textsign, "今晚聊聊天，好吗？");
		back(info, upd);
		assertEquals("今晚聊聊天，好吗？", text(info, R.id.sign));
		assertEquals("今晚聊聊天，好吗？", me.description);
	}

	@Test
	public void refusesBadNicknameAndSignature() throws Exception {
		PersonalInfoActivity info = openProfile();
		// The empty nickname is refused first; the same screen then gets "a b", whose space fails
		// the format check.
		InforUpdateActivity upd = edit(info, R.id.nickname, "");
		waitForToast("请填写昵称");
		((EditText) upd.findViewById(R.id.input)).setText("a b");
		upd.findViewById(R.id.tv_common_title_bar_right).performClick();
		waitForToast("昵称输入格式不正确");
		assertFalse(upd.isFinishing());
		// The refused edits leave the screen open, so it is closed by hand and no result is handed
		// back to the profile.
		upd.finish();
		// The signature ends in a character outside the Basic Multilingual Plane, written as a
		// surrogate pair, which the screen refuses.
		upd = edit(info, R.id.textsign, "好\uD83D\uDE00");
		waitForToast("只能用文字、字母或常用的符号作为个性签名");
		// The server keeps its seeded values, so none of the refused inputs were sent.
		assertEquals("小七", me.name);
		assertEquals("爱唱歌", me.description);
	}

	@Test
	public void changesSexOnce() throws Exception {
		PersonalInfoActivity info = openProfile();
		info.findViewById(R.id.sex).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.rb_women).performClick();
		d.findViewById(R.id.btn_sure).performClick();
		waitForToast("修改成功");
		assertEquals("女", text(info, R.id.tvsex));
		// The server's sex field changes from 0 to 1, matching the label's switch.
		assertEquals(1, me.sex);
		// Once changed, the arrow on the row is hidden.
		assertEquals(View.INVISIBLE, info.findViewById(R.id.sex_right).getVisibility());
		info.findViewById(R.id.sex).performClick();
		assertFalse(d.isShowing()); // the row no longer opens the dialog
	}

	@Test
	public void sexChangedElsewhereGetsServerRefusal() throws Exception {
		PersonalInfoActivity info = openProfile();
		// This is set after the profile has loaded, so the app still offers the change and only
		// the server's answer refuses it.
		me.sexChanged = true; // changed before, on another device
		info.findViewById(R.id.sex).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.rb_women).performClick();
		d.findViewById(R.id.btn_sure).performClick();
		waitForToast("性别不能多次修改");
		assertEquals("男", text(info, R.id.tvsex));
		// The server value stays 0 and the label is not updated after the refusal.
		assertEquals(0, me.sex);
		info.findViewById(R.id.sex).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void picksBirthdayAndAgeFollows() throws Exception {
		PersonalInfoActivity info = openProfile();
		// The date is 1 January, 25 years back, and that day has already passed in any current
		// year, so the age is exactly 25 whatever today is.
		int year = Calendar.getInstance().get(Calendar.YEAR) - 25;
		Calendar c = Calendar.getInstance();
		c.set(year, 0, 1);
		pickBirthday(info, c);
		waitForToast("修改成功");
		assertEquals("25", text(info, R.id.tvage));
		// The birthday is stored as year-month-day without zero padding and with a 1-based month:
		// Calendar month 0 is sent as "1".
		assertEquals(year + "-1-1", me.birthday);
	}

	/**
	 * Sets the dialog's DatePicker from c, whose month is 0-based as DatePicker takes it, then
	 * confirms without waiting.
	 */
	private void pickBirthday(PersonalInfoActivity info, Calendar c) {
		info.findViewById(R.id.age).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.findViewById(R.id.btn_sure).performClick();
	}

	@Test
	public void ageCountsWholeYearsAndIgnoresFutureDates() throws Exception {
		PersonalInfoActivity info = openProfile();
		// Born on this day in a leap year: the age has just gone up, whatever day of the year it is.
		Calendar born = Calendar.getInstance();
		int y = 20;
		while (!new GregorianCalendar().isLeapYear(born.get(Calendar.YEAR) - y)) y++;
		final int years = y;
		born.add(Calendar.YEAR, -years);
		pickBirthday(info, born);
		waitFor("age " + years, () -> text(info, R.id.tvage).equals(String.valueOf(years)));
		// Born a day later: one year less.
		born.add(Calendar.DAY_OF_MONTH, 1);
		pickBirthday(info, born);
		// One day after today's date in the birth year has not come round yet this year, so the
		// age is years - 1.
		waitFor("age " + (years - 1), () -> text(info, R.id.tvage).equals(String.valueOf(years - 1)));

		// A date in the future gives no age: nothing is sent.
		String saved = me.birthday;
		// born is now today minus years plus one day; adding years + 1 puts it one year and one
		// day in the future.
		born.add(Calendar.YEAR, years + 1);
		pickBirthday(info, born);
		// The sleep and idle give any request time to go out before the assertions show nothing
		// was saved.
		Thread.sleep(500);
		idle();
		assertEquals(saved, me.birthday);
		assertEquals(String.valueOf(years - 1), text(info, R.id.tvage));
	}

	/**
	 * Scans the adapter in order and clicks the first item whose mapped name equals label; null
	 * items are skipped, and a missing label fails the test.
	 */
	private static void tapItem(Activity a, String label, Function<Object, String> name) {
		ListView lv = (ListView) a.findViewById(R.id.lv_list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item != null && label.equals(name.apply(item))) {
				lv.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}

	@Test
	public void picksCity() throws Exception {
		PersonalInfoActivity info = openProfile();
		info.findViewById(R.id.city).performClick();
		ProvinceListActivity prov = next(info, ProvinceListActivity.class);
		// At least five provinces must have arrived before the list is searched.
		waitFor("provinces", () -> ((ListView) prov.findViewById(R.id.lv_list)).getAdapter().getCount() >= 5);
		// Backing out of a city list leaves the province list open.
		tapItem(prov, "北京", o -> ((Province) o).getPname());
		CityListActivity bj = next(prov, CityListActivity.class);
		// The back arrow finishes the city list; back() then delivers its result to the province
		// list.
		bj.findViewById(R.id.iv_common_title_bar_back).performClick();
		back(prov, bj);
		assertFalse(prov.isFinishing());
		tapItem(prov, "广东省", o -> ((Province) o).getPname());
		CityListActivity city = next(prov, CityListActivity.class);
		waitFor("cities", () -> ((ListView) city.findViewById(R.id.lv_list)).getAdapter().getCount() >= 2);
		// Tapping a city saves it, so the toast comes from the city list; its result goes to the
		// province list, then the province list's result goes to the profile.
		tapItem(city, "深圳市", o -> ((City) o).getCname());
		waitForToast("修改成功");
		back(prov, city);
		back(info, prov);
		assertEquals("深圳市", text(info, R.id.tvcity));
		assertEquals("深圳市", me.city);
	}

	/** Writes a small JPEG where the camera app was told to put its picture, as that app would. */
	private static void writeJpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	/** Answers the camera request as the camera app would (a picture where it was asked, or a cancel). */
	private void camera(HeadIconGridActivity grid, int result) throws Exception {
		grid.findViewById(R.id.tv_common_title_bar_right_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
		ShadowActivity.IntentForResult cam = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		writeJpeg(new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(grid).receiveResult(cam.intent, result, null);
	}

	/** Goes through the crop screen the app opens (the system resolves its action) and saves or discards. */
	private void crop(HeadIconGridActivity grid, int button) {
		Intent cropIntent = shadowOf(grid).peekNextStartedActivityForResult().intent;
		assertEquals(CropActivity.class.getName(), grid.getPackageManager().resolveActivity(cropIntent, 0).activityInfo.name);
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, new Intent(cropIntent)).setup().get();
		crop.findViewById(button).performClick();
		back(grid, crop, cropIntent);
	}

	/**
	 * Exactly two photos, the seeded ones, must be in the grid before a test adds or removes any.
	 */
	private HeadIconGridActivity openPhotos() throws Exception {
		PersonalInfoActivity info = openProfile();
		info.findViewById(R.id.headicon).performClick();
		HeadIconGridActivity grid = next(info, HeadIconGridActivity.class);
		waitFor("photos", () -> photos((GridView) grid.findViewById(R.id.app_list)) == 2);
		return grid;
	}

	@Test
	public void cancelledShotOrCropUploadsNothingAndGalleryPhotoUploads() throws Exception {
		HeadIconGridActivity grid = openPhotos();
		camera(grid, Activity.RESULT_CANCELED);
		// No crop request followed the cancelled shot.
		assertEquals(null, shadowOf(grid).peekNextStartedActivityForResult().intent.getAction()); // still the grid's own start: no crop

		// The gallery app answers with a picture its provider serves.
		File pic = new File(grid.getCacheDir(), "gallery.jpg");
		writeJpeg(pic);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Each open of the URI gets a fresh stream over the JPEG, which is needed because the loop
		// below picks the same picture twice.
		shadowOf(grid.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try { return new FileInputStream(pic); } catch (Exception e) { throw new RuntimeException(e); }
		});
		// The first pick's crop is discarded and the second is saved, so one upload is expected.
		for (int button : new int[] { R.id.discard, R.id.save }) {
			grid.findViewById(R.id.tv_common_title_bar_right_iv).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.tv_album).performClick();
			ShadowActivity.IntentForResult pick = shadowOf(grid).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
			shadowOf(grid).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
			crop(grid, button);
		}
		waitForToast("上传成功");
		assertEquals(3, me.photos.size()); // one upload: the discarded crop sent nothing
	}

	/** Photos in the grid, without the empty cells that fill its last row. */
	private static int photos(GridView g) {
		int n = 0;
		for (int i = 0; i < g.getAdapter().getCount(); i++) if (g.getAdapter().getItem(i) != null) n++;
		return n;
	}

	/**
	 * The grid has no child views until it is measured and laid out, so this gives it a 1080×1920
	 * area first; child i matches position i only while every item fits on screen.
	 */
	private static ViewGroup cell(GridView g, int i) {
		shadowOf(Looper.getMainLooper()).idle();
		g.measure(1080, 1920);
		g.layout(0, 0, 1080, 1920);
		return (ViewGroup) g.getChildAt(i);
	}

	@Test
	public void managesHeadPhotos() throws Exception {
		HeadIconGridActivity grid = openPhotos();
		GridView g = (GridView) grid.findViewById(R.id.app_list);
		// Add from the camera: cropped, uploaded through the storage stand-in, made the default.
		camera(grid, Activity.RESULT_OK);
		crop(grid, R.id.save);
		waitForToast("上传成功");
		// The uploaded photo becomes the default, so picUrl holds its key, starting with the
		// openId and an underscore.
		String key = me.picUrl;
		assertTrue(key.startsWith(me.openId + "_") && key.endsWith(".jpg"));
		assertEquals(3, me.photos.size());
		assertTrue(server.state.files.get(key).length > 0);
		// The default photo is shown first, at position 0, with its marker visible.
		assertEquals(key, g.getAdapter().getItem(0));
		assertEquals(View.VISIBLE, cell(g, 0).findViewById(R.id.default_url).getVisibility());

		// Long press makes p2 the default again.
		g.getOnItemLongClickListener().onItemLongClick(g, cell(g, 1), 1, -1);
		waitForToast("更改默认头像成功");
		assertEquals("p2.jpg", me.picUrl);
		assertEquals("p2.jpg", g.getAdapter().getItem(0));

		// View p1 large and delete it; the default one is refused.
		g.performItemClick(cell(g, 2), 2, -1);
		ScanHeadIconActivity scan = next(grid, ScanHeadIconActivity.class);
		assertEquals("3/3", text(scan, R.id.tv_common_title_bar_title));
		scan.findViewById(R.id.tv_common_title_bar_right_iv).performClick();
		// A second tap and a swipe to the first photo while the request runs change nothing.
		scan.findViewById(R.id.tv_common_title_bar_right_iv).performClick();
		((ViewPager) scan.findViewById(R.id.viewpager)).setCurrentItem(0);
		waitForToast("正在操作中，请稍候…");
		waitForToast("删除成功");
		assertFalse(me.photos.containsKey("p1.jpg"));
		// After the delete, the local list keeps p2 (the default) before the new upload.
		assertEquals(Arrays.asList("p2.jpg", key), UserManager.getInstance().getCurrentUser().getPicUrlList());
		assertEquals("2/2", text(scan, R.id.tv_common_title_bar_title));
		((ViewPager) scan.findViewById(R.id.viewpager)).setCurrentItem(0);
		scan.findViewById(R.id.tv_common_title_bar_right_iv).performClick();
		waitForToast("请勿删除正在使用的头像");
		scan.finish();
		back(grid, scan);
		// The grid still holds the default p2 and the new upload.
		assertEquals(2, photos(g));

		// Another account's home list shows the new default photo.
		signIn("13800000008", "小八", 1);
		MainActivity other = startMain();
		waitFor("home list", () -> homeItem(other) != null);
		// The second account's list entry carries p2 as this user's default photo.
		assertEquals("p2.jpg", homeItem(other).getDefaultHeaderPhotoUrl());
	}

	/** The list on another account's main screen that holds this user, or null. */
	private AdapterView<?> homeList(View v) {
		if (v instanceof AdapterView && indexOf((AdapterView<?>) v) >= 0) return (AdapterView<?>) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AdapterView<?> l = homeList(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/**
	 * Returns -1 when the adapter is null or no User with the openId is found.
	 */
	private int indexOf(AdapterView<?> v) {
		for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
			Object o = v.getAdapter().getItem(i);
			if (o instanceof User && me.openId.equals(((User) o).getOwnOpenid())) return i;
		}
		return -1;
	}

	/**
	 * Null until such a list exists, so callers use it as a waitFor condition.
	 */
	private User homeItem(Activity main) {
		AdapterView<?> l = homeList(main.getWindow().getDecorView());
		return l == null ? null : (User) l.getAdapter().getItem(indexOf(l));
	}

	/**
	 * Expects homeItem to be non-null already; it clicks the user's position with a null view.
	 */
	private OtherHomePageActivity openHomeItem(Activity main) {
		AdapterView<?> l = homeList(main.getWindow().getDecorView());
		l.performItemClick(null, indexOf(l), 0);
		return next(main, OtherHomePageActivity.class);
	}

	/**
	 * The event sits at x = 10 and the given y; it is recycled once dispatched.
	 */
	private static void touch(View v, int action, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, 10, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Holds the record button for the given milliseconds (the screen times it by the wall clock). Under Robolectric
	 * the MediaRecorder writes no file, so the test writes the sound at the path the recorder was given, as a
	 * device's recorder would while recording. Returns that path.
	 */
	private String record(VoiceSignActivity vs, long millis, float releaseY) throws Exception {
		// The press is at y = 500, so a release at 500 stays on the button and 250 means the
		// finger slid up by 250.
		View button = vs.findViewById(R.id.voice_record);
		touch(button, MotionEvent.ACTION_DOWN, 500);
		// The screen's record field holds a MediaRecorderImpl whose mRecorder is the Android
		// MediaRecorder; its output path is read only after ACTION_DOWN.
		Field f = VoiceSignActivity.class.getDeclaredField("record");
		f.setAccessible(true);
		Field r = MediaRecorderImpl.class.getDeclaredField("mRecorder");
		r.setAccessible(true);
		String path = shadowOf((MediaRecorder) r.get(f.get(vs))).getOutputPath();
		Files.write(new File(path).toPath(), VOICE);
		Thread.sleep(millis);
		idle();
		touch(button, MotionEvent.ACTION_UP, releaseY);
		idle();
		return path;
	}

	/**
	 * These bytes are written as the recording and compared after the upload and after another
	 * account's download.
	 */
	private static final byte[] VOICE = "#!AMR\n sound of a voice".getBytes();
	/**
	 * The create listener set in mediaPlayers fills this with the shadow of each player created.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** Every sound file the players open reads as a 4 s clip, as a device's decoder would report it. */
	private void mediaPlayers() {
		// Static Robolectric hooks, so they are set before openProfile; the 4000 ms duration is
		// shown as "4''".
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
	}

	/**
	 * True if any player is in STARTED state with this path as its data source.
	 */
	private boolean playing(String path) {
		for (ShadowMediaPlayer p : players) {
			if (p.getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(path).equals(p.getDataSource())) return true;
		}
		return false;
	}

	@Test
	public void recordsPlaysAndSavesVoiceSign() throws Exception {
		mediaPlayers();
		PersonalInfoActivity info = openProfile();
		info.findViewById(R.id.voicesign).performClick();
		VoiceSignActivity vs = next(info, VoiceSignActivity.class);
		// A 3100 ms hold is shown as "3''", counting whole seconds.
		String path = record(vs, 3100, 500);
		assertEquals("3''", text(vs, R.id.recordtime));
		assertEquals(View.VISIBLE, vs.findViewById(R.id.playview).getVisibility());
		vs.findViewById(R.id.play).performClick();
		assertTrue(playing(path));

		Files.delete(new File(path).toPath()); // the upload fails: the failure is shown, the screen stays
		vs.findViewById(R.id.tv_common_title_bar_right).performClick();
		waitForToast("保存失败");
		assertFalse(vs.isFinishing());
		Files.write(new File(path).toPath(), VOICE);
		vs.findViewById(R.id.tv_common_title_bar_right).performClick();
		waitForToast("保存成功");
		assertTrue(vs.isFinishing());
		// The stored key is the openId, an underscore and a .3gp name, and the server holds
		// exactly the recorded bytes.
		assertTrue(me.voiceSrc.startsWith(me.openId + "_") && me.voiceSrc.endsWith(".3gp"));
		assertArrayEquals(VOICE, server.state.files.get(me.voiceSrc));

		// Another account opens this user's page from its home list and plays the signature.
		signIn("13800000008", "小八", 1);
		MainActivity other = startMain();
		waitFor("home list", () -> homeItem(other) != null);
		OtherHomePageActivity page = openHomeItem(other);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its requests are posted with delays
		View voice = page.findViewById(R.id.iv_voice);
		waitFor("voice icon", () -> voice.getVisibility() == View.VISIBLE);
		voice.performClick();
		// signVoicePath is the local file the page plays; it must hold the uploaded bytes.
		Field sv = OtherHomePageActivity.class.getDeclaredField("signVoicePath");
		sv.setAccessible(true);
		String got = (String) sv.get(page);
		assertTrue(playing(got));
		assertArrayEquals(VOICE, Files.readAllBytes(new File(got).toPath()));
	}

	@Test
	public void voiceSignCancelsShortOrSlidOffAndDeletesStored() throws Exception {
		mediaPlayers();
		// A stored signature exists before the app fetches the profile; its length comes from the
		// 4 s media info.
		PersonalInfoActivity info = openProfile(() -> {
			me.voiceSrc = me.openId + "_1.3gp";
			server.state.files.put(me.voiceSrc, VOICE);
		});
		info.findViewById(R.id.voicesign).performClick();
		VoiceSignActivity vs = next(info, VoiceSignActivity.class);
		waitFor("stored signature", () -> "4''".equals(text(vs, R.id.recordtime)));

		// A 0 ms hold is too short to keep.
		record(vs, 0, 500);
		assertEquals("录音时间太短", text(vs, R.id.canceltip));
		waitFor("reset", () -> "手指上划，取消录音".equals(text(vs, R.id.canceltip)));
		record(vs, 0, 500 - 250); // slid up off the button
		assertEquals("取消录音", text(vs, R.id.canceltip));
		waitFor("reset", () -> "手指上划，取消录音".equals(text(vs, R.id.canceltip)));
		// Neither cancel touched the stored signature.
		assertEquals("4''", text(vs, R.id.recordtime));

		vs.findViewById(R.id.delete_voice).performClick();
		waitForToast("删除成功");
		// The delete clears the voice source both on the server and on the local user.
		assertEquals("", me.voiceSrc);
		assertEquals("", UserManager.getInstance().getCurrentUser().getVoiceIntroduceSrc());
		assertEquals(View.GONE, vs.findViewById(R.id.playview).getVisibility());
		vs.findViewById(R.id.tv_common_title_bar_right).performClick(); // nothing is left to save
		for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); } // a second for any upload to go through
		assertEquals("", me.voiceSrc);
	}

	/** The tag (none list) or row (added list) of the named ability. */
	private static View ability(Activity a, int list, String name) {
		ViewGroup g = (ViewGroup) a.findViewById(list);
		for (int i = 0; i < g.getChildCount(); i++) {
			if (name.equals(((TextView) g.getChildAt(i).findViewById(R.id.ability)).getText().toString())) return g.getChildAt(i);
		}
		throw new AssertionError("no ability " + name);
	}

	/**
	 * Tapping the tag in the unchosen list shows the ability's row in the chosen list, where its
	 * price is typed.
	 */
	private static void choose(Activity a, String name, String price) {
		ability(a, R.id.ability_none_layout, name).performClick();
		((EditText) ability(a, R.id.ability_layout, name).findViewById(R.id.input)).setText(price);
	}

	private SuperAbilityActivity openAbilities(PersonalInfoActivity info) {
		info.findViewById(R.id.superability).performClick();
		SuperAbilityActivity sa = next(info, SuperAbilityActivity.class);
		waitFor("abilities", () -> ((ViewGroup) sa.findViewById(R.id.ability_none_layout)).getChildCount() > 3);
		return sa;
	}

	@Test
	public void choosesSuperAbilitiesOthersSee() throws Exception {
		PersonalInfoActivity info = openProfile();
		SuperAbilityActivity sa = openAbilities(info);
		choose(sa, "唱歌", "5");
		choose(sa, "讲故事", "");
		choose(sa, "哄睡", "12");
		ability(sa, R.id.ability_none_layout, "英语陪练").performClick();
		// A fourth ability is refused: at most three can be chosen.
		waitForToast("最多只能选3个必杀技，请删掉部分再添加");
		assertEquals(View.GONE, ability(sa, R.id.ability_layout, "英语陪练").getVisibility());
		sa.findViewById(R.id.tv_common_title_bar_right).performClick();
		waitForToast("保存成功");
		// The map keys are ability ids (唱歌 1, 讲故事 2, 哄睡 5), and the empty price for 讲故事 is saved
		// as 0.
		assertEquals("{1=5, 2=0, 5=12}", me.abilities.toString());

		// Another account sees them on this user's page, and in the call choice with their prices.
		me.lastBeat = System.currentTimeMillis(); // this user is online
		signIn("13800000008", "小八", 1);
		MainActivity other = startMain();
		waitFor("home list", () -> homeItem(other) != null);
		OtherHomePageActivity page = openHomeItem(other);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its requests are posted with delays
		waitFor("abilities on the page", () -> ((ViewGroup) page.findViewById(R.id.abilityView)).getChildCount() == 2);
		assertEquals("免费+", text(page, R.id.tv_talkprice));
		page.findViewById(R.id.tv_call).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		StringBuilder rows = new StringBuilder();
		for (int id : new int[] { R.id.zero, R.id.first, R.id.second, R.id.third }) {
			ViewGroup row = (ViewGroup) d.findViewById(id);
			rows.append(((TextView) row.getChildAt(0)).getText()).append(' ').append(((TextView) row.getChildAt(1)).getText()).append(';');
		}
		// The first row is plain chat; the rest list each ability with its price, including 0.
		assertEquals("普通聊天 免费;唱歌 5金币/分钟;讲故事 0金币/分钟;哄睡 12金币/分钟;", rows.toString());
	}

	@Test
	public void abilityPriceRules() throws Exception {
		// Ability 3 with price 8 is stored before the app loads, and it appears as 情感咨询.
		PersonalInfoActivity info = openProfile(() -> me.abilities.put(3, 8));
		SuperAbilityActivity sa = openAbilities(info);
		EditText price = (EditText) ability(sa, R.id.ability_layout, "情感咨询").findViewById(R.id.input);
		assertEquals("8", price.getText().toString());
		price.setText("0");
		// Typing "0" leaves the field empty.
		assertEquals("", price.getText().toString());
		choose(sa, "唱歌", "21");
		sa.findViewById(R.id.tv_common_title_bar_right).performClick();
		waitForToast("输入的金币数不能大于20");
		// A price of 21 blocks the save, so the server keeps only the seeded ability.
		assertEquals("{3=8}", me.abilities.toString());

		// Taking 情感咨询 off and pricing 唱歌 within the limit saves just that.
		ability(sa, R.id.ability_layout, "情感咨询").findViewById(R.id.delete).performClick();
		assertEquals(View.VISIBLE, ability(sa, R.id.ability_none_layout, "情感咨询").getVisibility());
		((EditText) ability(sa, R.id.ability_layout, "唱歌").findViewById(R.id.input)).setText("20");
		sa.findViewById(R.id.tv_common_title_bar_right).performClick();
		waitForToast("保存成功");
		// Only 唱歌 at 20 remains, so the limit of 20 is inclusive.
		assertEquals("{1=20}", me.abilities.toString());
	}
}
