/*
 * Checks the main screen after signIn has stored a logged-in user. Its three tabs follow swipes
 * and taps, the back key asks before quitting, and the side menu opens the history, favourite and
 * about screens and logs out. dialog finds a showing dialog by how one of its texts begins.
 * assertTab checks the title and that only the chosen tab text has the highlight colour. swipeLeft
 * feeds the ViewPager a synthetic drag and runs the main looper so the page change and its
 * listeners finish before the next assertion.
 */
package com.nordarex.yzvideo.yzvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.nordarex.yzvideo.yzvideo.act.AboutActivity;
import com.nordarex.yzvideo.yzvideo.act.FavoriteActivity;
import com.nordarex.yzvideo.yzvideo.act.HistoryActivity;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.launch.Login;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import dao.nordarex.wsview.User;

/** Main screen and side menu: the main screen's tabs and back key, and its side menu. */
public class MainActivityTest extends AppTestBase {

	/** The shown dialog with that message. */
	private static Dialog dialog(String message) {
		// Scans every dialog Robolectric recorded as shown and skips ones already dismissed. It
		// matches by prefix, so a message with more text after it still counts.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith(message))) {
				return d;
			}
		}
		// fail throws, so the return after it is never reached.
		fail("no dialog " + message);
		return null;
	}

	/** The title and which tab text is highlighted. */
	private static void assertTab(Activity a, String title, int tab) {
		assertEquals(title, ((TextView) a.findViewById(R.id.text_title)).getText().toString());
		int[] tabs = { R.id.tvTag1, R.id.tvTag2, R.id.tvTag3 };
		for (int i = 0; i < tabs.length; i++) {
			// Tab i must be lightskyblue when chosen and dark_gray otherwise; for tab 1 this
			// checks tvTag1 gray, tvTag2 blue and tvTag3 gray.
			int colour = a.getResources().getColor(i == tab ? R.color.lightskyblue : R.color.dark_gray);
			assertEquals(title + " tab " + i, colour, ((TextView) a.findViewById(tabs[i])).getCurrentTextColor());
		}
	}

	private static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		int w = pager.getWidth(), y = pager.getHeight() / 2;
		// Down at 90% of the width, then eight moves 20 ms apart stepping 10% left each, then up
		// at 200 ms: with a width of 1000 the x goes 900, 800 … 100, an 80% leftward drag at
		// mid-height.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		// The pager settles through posted messages, so the main looper is run until idle before
		// the tab is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsFollowSwipeAndTapAndBackAsks() {
		signIn(USER, USER_PASSWORD);
		MainActivity a = start(MainActivity.class);
		assertTab(a, "视频库", 0);
		// A left swipe moves from the first page to the second, and the title and highlight follow
		// it.
		swipeLeft((ViewPager) a.findViewById(R.id.vpViewPager1));
		assertTab(a, "播放列表", 1);
		// Tapping a tab's header jumps straight to it, whether forward to the third page or back
		// to the first.
		a.findViewById(R.id.zhibo).performClick();
		assertTab(a, "直播", 2);
		a.findViewById(R.id.shipinku).performClick();
		assertTab(a, "视频库", 0);

		// back asks first; 取消 keeps the app (OK would kill the process)
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog quit = dialog("您确定要退出");
		// Cancel must close the dialog and keep the activity alive.
		quit.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(quit.isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void sideMenuOpensScreensAndLogsOut() {
		User u = signIn(USER, USER_PASSWORD);
		final MainActivity a = start(MainActivity.class);
		a.findViewById(R.id.button_menu).performClick();
		// The open menu must show the user's name and its four entries.
		assertTrue(screen(a).containsAll(Arrays.asList(USER, "历史记录", "我的收藏", "产品介绍", "注销登录")));

		int[] items = { R.id.menu_history, R.id.menu_favorite, R.id.chanpinjieshao };
		Class<?>[] screens = { HistoryActivity.class, FavoriteActivity.class, AboutActivity.class };
		// Menu items and the screens they should start are matched by index.
		for (int i = 0; i < items.length; i++) {
			a.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(a).getComponent().getClassName());
		}

		a.findViewById(R.id.zhuxiaodenglu).performClick();
		Dialog logout = dialog("确定退出登录？");
		logout.findViewById(R.id.dialog_cancel).performClick();
		// Cancelling the logout dialog must not start Login.
		assertNull(nextStarted(a));
		a.findViewById(R.id.zhuxiaodenglu).performClick();
		dialog("确定退出登录？").findViewById(R.id.dialog_ok).performClick();
		waitUntil("Login", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(Login.class.getName(), nextStarted(a).getComponent().getClassName());
		// Confirming starts Login, finishes the main screen and clears the active user. The user's
		// row is kept, with status 0.
		assertTrue(a.isFinishing());
		assertNull(OPlayerApplication.getDaoSession(a).getUserDao().getActiveUser());
		assertEquals(Integer.valueOf(0), OPlayerApplication.getDaoSession(a).getUserDao().load(u.getId()).getStatus());

		// no user is active now and the menu finds the user by the stored id: logging out still opens Login
		final MainActivity b = start(MainActivity.class);
		// The menu works from the stored user id, so it logs out and opens Login again even though
		// no user is active now.
		b.findViewById(R.id.zhuxiaodenglu).performClick();
		dialog("确定退出登录？").findViewById(R.id.dialog_ok).performClick();
		waitUntil("Login", () -> shadowOf(b).peekNextStartedActivity() != null);
		assertEquals(Login.class.getName(), nextStarted(b).getComponent().getClassName());
	}
}
