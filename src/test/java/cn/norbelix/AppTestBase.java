package cn.norbelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.speedtong.sdk.VoipNetwork;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.DatabaseHelper;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.LoginTask;
import cn.norbelix.ui.activity.MainActivity;
import cn.norbelix.ui.activity.WelcomeActivity;
import cn.norbelix.ui.widgets.WindowToast;
import stubserver.StubServer;

/** Starts the replacement server for each test, points the app at it, and offers the waits the screens need. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer();
		URI base = URI.create(server.start());
		System.setProperty("norbelix.server", base.toString());
		System.setProperty("http.proxyHost", base.getHost());
		System.setProperty("http.proxyPort", String.valueOf(base.getPort()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VoipNetwork.reset();
	}

	@After
	public void stopServer() throws Exception {
		// The screens' worker threads end with the process on a device; here they would outlive the test and
		// post into the next one, so they are stopped first (the app's worker singletons are left running).
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof HandlerThread && (t.getName().endsWith("Activity") || t.getName().endsWith("Fragment"))) {
				((HandlerThread) t).quit();
				t.join(5000);
			}
		}
		server.stop();
		Field f = WindowToast.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		f = DatabaseHelper.class.getDeclaredField("mInstance"); // each test's application has its own files
		f.setAccessible(true);
		if (f.get(null) != null) ((DatabaseHelper) f.get(null)).close();
		f.set(null, null);
		PayTask.resultStatus = "4000";
	}

	/** Runs the main looper until cond holds, letting background threads work; fails after 15 s. */
	protected void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		assertTrue("timed out waiting for " + what, cond.getAsBoolean());
	}

	/** The toasts on screen or queued, oldest first. */
	protected List<String> toasts() throws Exception {
		List<String> out = new ArrayList<String>();
		Field inst = WindowToast.class.getDeclaredField("instance");
		inst.setAccessible(true);
		WindowToast t = (WindowToast) inst.get(null);
		if (t == null) return out;
		Field showing = WindowToast.class.getDeclaredField("isShowing"), tv = WindowToast.class.getDeclaredField("tv"),
				msgs = WindowToast.class.getDeclaredField("msgs");
		showing.setAccessible(true); tv.setAccessible(true); msgs.setAccessible(true);
		if ((Boolean) showing.get(t)) out.add(((TextView) tv.get(t)).getText().toString());
		for (Object m : new ArrayList<Object>((List<?>) msgs.get(t))) out.add(String.valueOf(((android.os.Message) m).obj));
		return out;
	}

	protected void waitForToast(final String text) {
		waitFor("toast " + text, () -> {
			try { return toasts().contains(text); } catch (Exception e) { throw new RuntimeException(e); }
		});
	}

	/** Builds and shows the activity that from started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		waitFor("start of " + cls.getSimpleName(), () -> {
			Intent i = shadowOf(from).peekNextStartedActivity();
			return i != null && cls.getName().equals(i.getComponent().getClassName());
		});
		return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** Starts the app from its launcher with the signed-in user, as a device would, and returns the main screen. */
	protected MainActivity startMain() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		return next(welcome, MainActivity.class);
	}

	/** Makes an account on the server and signs it in as LoginActivity does after a phone login. */
	protected User signIn(String phone, String name, int sex) throws Exception {
		server.state.addAccount(null, phone, "secret1", name, sex);
		LoginTask.LoginResponse r = new LoginTask().request(RuntimeEnvironment.getApplication(), "", phone, 4, "secret1",
				"", "", "", phone, "imei", "");
		UserManager.getInstance().setCurrentUser(r.getUser());
		return r.getUser();
	}
}
