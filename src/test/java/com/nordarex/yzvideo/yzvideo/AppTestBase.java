/*
 * Base for Robolectric tests that drive the app against the video service. Before each test, every
 * media source is described to the shadow MediaPlayer. After each test, the statics in
 * OPlayerApplication and WsViewHelper are cleared, so the next test starts as a fresh process
 * would. The helpers sign in a user, run the main looper until a condition holds, start
 * activities, read started intents and toasts, and collect the visible texts of a view tree.
 */
package com.nordarex.yzvideo.yzvideo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordarex.wsviewhelpersdk.core.Configuration;
import com.nordarex.wsviewhelpersdk.core.WsViewHelper;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import dao.nordarex.wsview.User;
import dao.nordarex.wsview.UserDao;

/**
 * Runs the app in Robolectric against the stand-in video service (stubs/service), which the
 * README's test command starts before Maven. The app keeps its database session and the SDK
 * singleton in statics; each test starts them afresh, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final String TRIAL_ACCOUNT = "123";
	public static final String TRIAL_PASSWORD = "TRY_ACCOUNT_PASSWORD";
	public static final String USER = "demo";
	public static final String USER_PASSWORD = "demo123";

	@Before
	public void givePlayerMedia() {
		// The device plays the service's addresses; Robolectric's MediaPlayer needs them described.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
	}

	@After
	public void resetProcess() throws Exception {
		// Nulling the DAO statics makes getDaoSession build a new session. A userID of -1 leaves
		// no active user. The fields are private, so setStatic uses reflection.
		setStatic(OPlayerApplication.class, "daoMaster", null);
		setStatic(OPlayerApplication.class, "daoSession", null);
		setStatic(OPlayerApplication.class, "userID", -1);
		setStatic(WsViewHelper.class, "wsViewHelper", null);
	}

	/**
	 * Renaming any of these fields makes getDeclaredField throw NoSuchFieldException, which fails
	 * the teardown.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Stores the user as the active one and sets up the SDK for it, as the app does at start. */
	protected static User signIn(String account, String password) {
		// The id is read only after insert, which assigns it. Status 1 together with setUserID
		// makes this row the active user the screens read.
		UserDao userDao = OPlayerApplication.getDaoSession(OPlayerApplication.getContext()).getUserDao();
		User u = new User();
		u.setUsername(account);
		u.setPassword(password);
		u.setStatus(1);
		userDao.insert(u);
		WsViewHelper.getInstance().init(new Configuration.Builder().userName(account).password(password).build());
		OPlayerApplication.setUserID(u.getId().intValue());
		return u;
	}

	/** Runs the main looper until the condition holds, letting the service's answers arrive. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// The limit is 15 s of wall-clock time. Each round drains the main looper and then checks
		// the condition. The 20 ms sleep gives background network threads time to post their
		// results. An interrupt is re-flagged, and waiting goes on until the deadline.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	protected static <T extends Activity> T start(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	/**
	 * Returns the controller rather than the activity, so callers can call get() or drive more
	 * lifecycle steps.
	 */
	protected static <T extends Activity> ActivityController<T> start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup();
	}

	protected static Intent nextStarted(Activity a) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// activity is read once; it gives null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the shown TextViews under v, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	/**
	 * Depth-first and parent before children, so texts come in layout order. An invisible or gone
	 * view hides its whole subtree. TextView subclasses such as buttons count too, and empty texts
	 * are dropped.
	 */
	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	protected static List<String> screen(Activity a) {
		// The decor view covers the whole window, title bars included.
		return texts(a.getWindow().getDecorView());
	}
}
