package com.nordarex.yzvideo.yzvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nordarex.wsviewhelpersdk.core.Configuration;
import com.nordarex.wsviewhelpersdk.core.WsViewHelper;
import com.nordarex.yzvideo.yzvideo.act.VideosStepIntoActivity;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.launch.Login;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dao.nordarex.wsview.DaoSession;
import dao.nordarex.wsview.User;
import dao.nordarex.wsview.VideoCacheDao;

/** Video library and folder drill-down: the video library (VideosFragment) in MainActivity and VideosStepIntoActivity. */
@Config(qualifiers = "h2000dp")
public class VideosFragmentTest extends AppTestBase {

	/** Video library: both groups with 显示更多, a group's "more", pull down, then the cache shown before the service answers. */
	@Test
	public void libraryGroupsLoadsMoreAndShowsCacheFirst() throws Exception {
		signIn(USER, USER_PASSWORD);
		MainActivity main = start(MainActivity.class);
		final View page = page(main);
		waitUntil("both groups", () -> texts(page).contains("城市夜景"));
		List<String> t = texts(page);
		assertTrue(t.containsAll(List.of("文件夹", "电影", "纪录片", "文件", "平台介绍")));
		assertFalse(t.contains("少儿") || t.contains("新品发布会（回放）"));
		assertEquals(2, Collections.frequency(t, "显示更多"));

		// the folder group's "more" fetches the folders after the first four
		more(page, 0).performClick();
		waitUntil("the other folders", () -> texts(page).contains("待上架"));
		assertEquals(1, Collections.frequency(texts(page), "显示更多"));

		// pull down reloads the first page, four of each again
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) page.findViewById(R.id.exlistview);
		pull(list, true);
		waitUntil("the reload", () -> !list.isRefreshing() && !texts(page).contains("待上架"));
		assertEquals(2, Collections.frequency(texts(page), "显示更多"));

		// opened again: the stored rows show while the service holds the folder list, then fresh rows replace them
		final VideoCacheDao cache = dao().getVideoCacheDao();
		final long before = cache.queryBuilder().orderDesc(VideoCacheDao.Properties.Id).limit(1).unique().getId();
		admin("delay?ms=1500&path=video!folderInfo");
		try {
			final View again = page(start(MainActivity.class));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			assertTrue(texts(again).containsAll(List.of("电影", "城市夜景")));
			waitUntil("fresh rows", () -> cache.queryBuilder().where(VideoCacheDao.Properties.PathID.eq(-1),
					VideoCacheDao.Properties.Id.gt(before)).count() == 11);
		} finally {
			admin("delay?ms=0");
		}
	}

	/** Folder drill-down: a folder opens VideosStepIntoActivity with its title and content (folders only); return closes it. */
	@Test
	public void folderOpensWithItsTitleAndContent() {
		signIn(USER, USER_PASSWORD);
		MainActivity main = start(MainActivity.class);
		final View page = page(main);
		waitUntil("the folders", () -> texts(page).contains("电视剧"));
		final Activity folder = open(main, page, "电视剧");
		waitUntil("its folders", () -> screen(folder).contains("山海情缘"));
		assertTrue(screen(folder).containsAll(List.of("电视剧", "长安往事")));
		assertFalse(screen(folder).contains("文件夹"));
		folder.findViewById(R.id.activity_videos_step_into_titleBar_return).performClick();
		assertTrue(folder.isFinishing());
	}

	/** Video library: a videos-only folder shows 16, pull up adds the rest, then says there is no more. */
	@Test
	public void videosOnlyFolderPagesBy16() {
		signIn(USER, USER_PASSWORD);
		MainActivity main = start(MainActivity.class);
		final View page = page(main);
		waitUntil("the folders", () -> texts(page).contains("电视剧"));
		Activity series = open(main, page, "电视剧");
		final View sub = series.findViewById(R.id.activity_videos_step_into_content);
		waitUntil("its folders", () -> texts(sub).contains("长安往事"));
		Activity episodes = open(series, sub, "长安往事");
		final PullToRefreshBase<?> grid = (PullToRefreshBase<?>) episodes.findViewById(R.id.listView);
		waitUntil("the first page", () -> count(grid) == 16);
		assertTrue(screen(episodes).contains("长安往事 第01集"));

		pull(grid, false);
		waitUntil("the next page", () -> count(grid) == 18);
		pull(grid, false);
		waitUntil("no more", () -> "没有更多内容了".equals(lastToast()));
		assertEquals(18, count(grid));
		assertFalse(grid.isRefreshing());
	}

	/** Video library: no network (page, then toast over shown rows), timeout, retry, no content, expired and failed login. */
	@Test
	public void errorStates() throws Exception {
		User user = signIn(USER, USER_PASSWORD);
		online(false);
		MainActivity main = start(MainActivity.class);
		final View page = page(main);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(page).contains("网络未连接\n点击屏幕重试"));
		page.findViewById(R.id.yzvideo_main_nocontent).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(page).contains("网络未连接\n点击屏幕重试"));
		online(true);
		page.findViewById(R.id.yzvideo_main_nocontent).performClick();
		waitUntil("the library", () -> texts(page).contains("电影"));
		online(false);
		pull((PullToRefreshBase<?>) page.findViewById(R.id.exlistview), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络未连接，请检查网络设置", lastToast());
		assertTrue(texts(page).contains("电影"));
		online(true);

		// an empty folder
		final Activity empty = folder(6, "待上架");
		waitUntil("no content", () -> screen(empty).contains("该目录下暂无内容\n点击屏幕刷新"));

		// the service too slow for the client: the time-out page; a tap retries
		final Activity slow;
		admin("delay?ms=12000&path=video!folderInfo");
		try {
			slow = folder(4, "纪录片");
			waitUntil("the time-out", () -> screen(slow).contains("连接服务器超时\n点击屏幕重试"));
		} finally {
			admin("delay?ms=0");
		}
		slow.findViewById(R.id.yzvideo_main_nocontent).performClick();
		waitUntil("the folder", () -> screen(slow).contains("大河之源"));

		// an expired token: the SDK logs in again by itself and the refresh goes through
		admin("expire-tokens?account=" + USER);
		PullToRefreshBase<?> grid = (PullToRefreshBase<?>) slow.findViewById(R.id.listView);
		pull(grid, true);
		waitUntil("the refresh", () -> !grid.isRefreshing());
		assertNull(nextStarted(slow));
		assertTrue(screen(slow).contains("大河之源"));

		// the login itself fails: the user is logged out and sent to Login
		WsViewHelper.getInstance().init(new Configuration.Builder().userName(USER).password("changed").build());
		admin("expire-tokens?account=" + USER);
		pull(grid, true);
		waitUntil("the login screen", () -> shadowOf(slow).peekNextStartedActivity() != null);
		settle(); // the other list request fails the same way
		assertEquals(Login.class.getName(), nextStarted(slow).getComponent().getClassName());
		assertEquals("登录已失效，请重新登录", lastToast());
		assertTrue(slow.isFinishing());
		assertEquals(0, (int) dao().getUserDao().load(user.getId()).getStatus());
	}

	/** Opens a stored folder (local VideoInfo of that server id) as the app does. */
	private static Activity folder(int id, String title) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VideosStepIntoActivity.class);
		i.putExtra("videoPath", dao().getVideoInfoDao().getVideoInfo(id, 0).getId().intValue());
		i.putExtra("title", title);
		return start(VideosStepIntoActivity.class, i).get();
	}

	/** Taps the folder titled so and starts the activity it asks for. */
	private static Activity open(Activity from, View root, String title) {
		tap(root, title);
		Intent next = nextStarted(from);
		assertEquals(title, next.getStringExtra("title"));
		return start(VideosStepIntoActivity.class, next).get();
	}

	static View page(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpViewPager1 + ":0").getView();
	}

	static DaoSession dao() {
		return OPlayerApplication.getDaoSession(RuntimeEnvironment.getApplication());
	}

	/** The "more" row of the n-th group. */
	private static View more(View page, int n) {
		ViewGroup list = (ViewGroup) ((PullToRefreshBase<?>) page.findViewById(R.id.exlistview)).getRefreshableView();
		return list.getChildAt(2 * n + 1).findViewById(R.id.fragment_videos_gridView_item_content_more);
	}

	/** Taps the row or cell of a list or grid under root that shows the text. */
	static void tap(View root, String text) {
		View v = text(root, text);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
	}

	static View text(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = text(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A pull on a PullToRefresh view: its refreshing state and the listener the fragment registered. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static void pull(PullToRefreshBase v, boolean down) {
		v.setRefreshing(false);
		try {
			Field f2 = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			f2.setAccessible(true);
			PullToRefreshBase.OnRefreshListener2 l2 = (PullToRefreshBase.OnRefreshListener2) f2.get(v);
			if (l2 == null) {
				Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
				f.setAccessible(true);
				((PullToRefreshBase.OnRefreshListener) f.get(v)).onRefresh(v);
			} else if (down) {
				l2.onPullDownToRefresh(v);
			} else {
				l2.onPullUpToRefresh(v);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The items of a list or grid, without its headers. */
	static int count(PullToRefreshBase<?> v) {
		Adapter a = ((AdapterView<?>) v.getRefreshableView()).getAdapter();
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		return a == null ? 0 : a.getCount();
	}

	private static NetworkInfo network;

	static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	/** Runs the main looper for half a second, for answers that change nothing on screen. */
	static void settle() {
		long end = System.currentTimeMillis() + 500;
		waitUntil("half a second", () -> System.currentTimeMillis() > end);
	}

	/** A test control of the stand-in service. */
	static void admin(String call) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:8080/admin/" + call).openStream()) {
			in.readAllBytes();
		}
	}
}
