/*
 * Walks the app's first start the way a user would, printing each screen instead of asserting.
 * Launch is built and the main looper is advanced 1.5 s. From there, follow builds whatever
 * activity the previous one started, and show prints its name and visible texts: the guide pages,
 * the login screen, the video library, and an album in the player. It needs the video service
 * reachable, because login, the library and playback all wait on its replies.
 */
package com.nordarex.yzvideo.yzvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nordarex.wfsimope.controller.MediaController;

import com.nordarex.yzvideo.yzvideo.launch.Launch;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start in its host: builds Launch as the launcher would, lets its 1.5 s pass, follows
 * each activity it starts and prints every screen reached with its visible texts. The README's
 * start command runs it with the stand-in video service up; the test run leaves it out.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() {
		Activity a = show(Robolectric.buildActivity(Launch.class).setup().get());
		// Launch only opens its next screen after 1.5 s of looper time; idleFor advances the
		// paused main looper clock by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

		// first run: the guide pages; tapping the last one goes on
		a = show(follow(a));
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		// Jumps to the last guide page. The idle lets the pager lay that page out before its view,
		// taken as the pager's last child, is clicked.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		pager.getChildAt(pager.getChildCount() - 1).performClick();

		// no user yet: the login screen, where the trial button logs in
		final Activity login = show(follow(a));
		login.findViewById(R.id.try_account_btn).performClick();
		// peekNextStartedActivity leaves the intent queued, so follow can still take it
		// afterwards.
		waitUntil("login", () -> shadowOf(login).peekNextStartedActivity() != null);

		final Activity main = follow(login);
		// More than two texts in the pager is taken as the library list having arrived, not just
		// its fixed labels.
		waitUntil("the video library", () -> texts(main.findViewById(R.id.vpViewPager1)).size() > 2);
		show(main);

		// the playlist tab: tapping an album plays it
		main.findViewById(R.id.bofangliebiao).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView albums = ((PullToRefreshGridView) main.findViewById(R.id.yzvideo_main_MyGridView)).getRefreshableView();
		// Clicks the first album in the playlist grid, using its adapter id, just as a real tap
		// would.
		albums.performItemClick(albums.getChildAt(0), 0, albums.getItemIdAtPosition(0));
		final Activity play = follow(main);
		final TextView count = (TextView) play.findViewById(com.nordarex.wfsimope.R.id.landPorit_playview_albumList_count);
		final View loading = play.findViewById(com.nordarex.wfsimope.R.id.mobile_playview_video_loading);
		// Playback counts as started once the album count text is filled and the loading view is
		// no longer visible.
		waitUntil("playback", () -> count.length() > 0 && loading.getVisibility() != View.VISIBLE);
		show(play);
		// The player activity implements MediaController.MediaPlayerControl, so isPlaying reports
		// whether the shadow MediaPlayer is running.
		System.out.println("   [" + (((MediaController.MediaPlayerControl) play).isPlaying() ? "playing" : "not playing") + "]");
	}

	/**
	 * Takes the next started intent off the queue and builds its activity by class name with that
	 * same intent, so its extras arrive. A class that cannot be found is rethrown unchecked.
	 */
	private static Activity follow(Activity from) {
		Intent next = nextStarted(from);
		System.out.println("-> " + next.getComponent().getShortClassName());
		try {
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Newlines are replaced so each text prints on one line. The activity is returned so the call
	 * can wrap a build step.
	 */
	private static Activity show(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName() + " ==");
		for (String t : screen(a)) {
			System.out.println("   " + t.replace('\n', ' '));
		}
		return a;
	}
}
