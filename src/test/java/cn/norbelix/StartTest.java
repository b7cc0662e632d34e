package cn.norbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.norbelix.ui.activity.LoginActivity;
import cn.norbelix.ui.activity.WelcomeActivity;

/** Issue 2: the launcher shows the three-page intro on the first run, its "go" button opens login; later runs go to login. */
public class StartTest extends AppTestBase {
	@Test
	public void firstRunShowsIntroThenLogin() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) welcome.findViewById(R.id.point)).getChildCount());
		pager.setCurrentItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(welcome.findViewById(R.id.goplay).performClick());
		LoginActivity login = next(welcome, LoginActivity.class);
		assertTrue(welcome.isFinishing());

		// The intro is seen once: the next start opens login at once.
		login.finish();
		WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		next(again, LoginActivity.class);
		assertTrue(again.isFinishing());
	}
}
