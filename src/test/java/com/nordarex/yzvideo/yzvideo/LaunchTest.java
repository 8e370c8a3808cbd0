/*
 * Checks Launch and the WelCome guide. Launch waits 1.5 s and then opens WelCome while "appStatus"
 * in the "apptag" preferences is 0, Login when it is 1 with no user, and MainActivity once a user
 * is signed in. WelCome shows three pages for type 0 and four for type 1, and moves a dot with the
 * current page. Its last page sets appStatus to 1 and then opens Login or MainActivity, or only
 * closes for type 1.
 */
package com.nordarex.yzvideo.yzvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.nordarex.yzvideo.yzvideo.launch.Launch;
import com.nordarex.yzvideo.yzvideo.launch.Login;
import com.nordarex.yzvideo.yzvideo.launch.WelCome;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start and the welcome guide: the splash's three destinations and the guide pages. */
public class LaunchTest extends AppTestBase {

	private static void setAppStatus(int status) {
		// commit writes synchronously, so the next Launch reads the new value at once.
		RuntimeEnvironment.getApplication().getSharedPreferences("apptag", Context.MODE_PRIVATE).edit()
				.putInt("appStatus", status).commit();
	}

	private static int appStatus() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("apptag", Context.MODE_PRIVATE)
				.getInt("appStatus", 0);
	}

	/** Starts Launch, lets 1.5 s pass and returns the screen it opens. */
	private static String launch() {
		Launch a = start(Launch.class);
		// 1400 ms and then 100 more: nothing may start before 1.5 s, and Launch must have started
		// something and be finishing at 1.5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull("nothing opens before 1.5 s", shadowOf(a).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(a.isFinishing());
		// nextStarted consumes the intent, so the next launch() call only sees its own.
		return nextStarted(a).getComponent().getClassName();
	}

	@Test
	public void launchOpensGuideThenLoginThenMain() {
		// Fresh preferences lead to the guide, appStatus 1 to Login, and a signed-in user to
		// MainActivity.
		assertEquals(WelCome.class.getName(), launch());
		setAppStatus(1);
		assertEquals(Login.class.getName(), launch());
		signIn(USER, USER_PASSWORD);
		assertEquals(MainActivity.class.getName(), launch());
	}

	/** Shows the last page, checks its dot is the current one and taps it. */
	private static WelCome tapLastPage(int type, int pages) {
		WelCome a = start(WelCome.class, new Intent(RuntimeEnvironment.getApplication(), WelCome.class)
				.putExtra("type", type)).get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		assertEquals(pages, pager.getAdapter().getCount());
		// The fourth dot is only shown when there are four pages.
		assertEquals(pages == 4 ? View.VISIBLE : View.GONE, a.findViewById(R.id.page3).getVisibility());
		int[] dots = { R.id.page0, R.id.page1, R.id.page2, R.id.page3 };
		// Starts at 1 because page 0 is current on opening. Each step checks that the new page's
		// dot is page_now and the one before it is back to page_default.
		for (int i = 1; i < pages; i++) {
			pager.setCurrentItem(i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(R.drawable.page_now, dot(a, dots[i]));
			assertEquals(R.drawable.page_default, dot(a, dots[i - 1]));
		}
		// The pager's last child is taken as the last page's view; its click ends the guide.
		pager.getChildAt(pager.getChildCount() - 1).performClick();
		assertTrue(a.isFinishing());
		return a;
	}

	private static int dot(Activity a, int id) {
		// getCreatedFromResId tells which drawable resource the dot ImageView shows.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void guideLastPageMarksStartedAndGoesOn() {
		// first run, no user: 3 pages, then Login
		WelCome a = tapLastPage(0, 3);
		assertEquals(1, appStatus());
		assertEquals(Login.class.getName(), nextStarted(a).getComponent().getClassName());

		// first run with an active user: MainActivity
		setAppStatus(0);
		signIn(USER, USER_PASSWORD);
		a = tapLastPage(0, 3);
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		// from About (type 1, app already started): 4 pages, the last only closes
		a = tapLastPage(1, 4);
		assertNull(nextStarted(a));
	}
}
