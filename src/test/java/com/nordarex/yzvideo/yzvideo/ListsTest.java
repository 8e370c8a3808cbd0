/*
 * Checks AlbumsFragment and LivesFragment, pages 1 and 2 of MainActivity's pager, against the
 * video service, using helpers from VideosFragmentTest. The 2000dp-tall screen lets each list lay
 * out more rows at once, so its rows can be found by text. Both lists load 16 rows, load up to 18
 * on the next page, and then give a no-more toast. Taps play an item or explain with a toast why
 * not. Reopened lists show cached rows before fresh ones, and no network and time-outs give retry
 * pages or toasts.
 */
package com.nordarex.yzvideo.yzvideo;

import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.admin;
import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.count;
import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.dao;
import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.online;
import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.pull;
import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nordarex.yzvideo.yzvideo.act.PlayActivity;
import com.nordarex.yzvideo.yzvideo.entity.Video;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import dao.nordarex.wsview.VideoCacheDao;

/** Albums and lives: AlbumsFragment and LivesFragment in MainActivity's pager. */
@Config(qualifiers = "h2000dp")
public class ListsTest extends AppTestBase {

	/** Albums: 16 albums, pull up for the rest, then no more; an album plays, an empty one says so. */
	@Test
	public void albumsPageAndOpen() {
		signIn(USER, USER_PASSWORD);
		MainActivity main = start(MainActivity.class);
		final View page = page(main, 1);
		final PullToRefreshBase<?> grid = (PullToRefreshBase<?>) page.findViewById(R.id.yzvideo_main_MyGridView);
		waitUntil("the albums", () -> texts(page).contains("周末电影"));
		// The first page holds 16 albums.
		assertEquals(16, count(grid));
		assertTrue(texts(page).containsAll(List.of("长安往事全集", "共 18 个", "新建专辑", "共 0 个")));
		// Pulling with false loads the next page, the pull-up of the doc comment above.
		pull(grid, false);
		waitUntil("the next page", () -> count(grid) == 18);
		pull(grid, false);
		// A pull past the end only gives the toast, and the count stays at 18.
		waitUntil("no more", () -> "没有更多内容了".equals(lastToast()));
		assertEquals(18, count(grid));

		tap(page, "新建专辑");
		// An album with 0 videos only shows a toast and starts nothing.
		assertEquals("该列表下无视频", lastToast());
		assertNull(nextStarted(main));
		tap(page, "周末电影");
		Video album = played(main);
		assertEquals("周末电影", album.getTitle());
		assertEquals(3, album.getCount());
	}

	/** Lives: status labels, a countdown that ticks each second, paging; a finished live says so, others play. */
	@Test
	public void livesStatusCountdownPageAndOpen() {
		signIn(USER, USER_PASSWORD);
		MainActivity main = start(MainActivity.class);
		((ViewPager) main.findViewById(R.id.vpViewPager1)).setCurrentItem(2);
		final View page = page(main, 2);
		final PullToRefreshBase<?> list = (PullToRefreshBase<?>) page.findViewById(R.id.yzvideo_main_MyGridView);
		waitUntil("the lives", () -> texts(page).contains("演唱会现场"));
		assertEquals(16, count(list));
		assertTrue(texts(page).containsAll(List.of("新片发布会", "未开始", "篮球联赛 直播", "直播中", "已结束", "无信号")));

		// The row is found by climbing from the title's view to the AdapterView child that holds
		// it.
		TextView countdown = (TextView) row(page, "新片发布会").findViewById(R.id.live_listview_item_ItemTimeStart);
		assertTrue(countdown.getText().toString().startsWith("距离开始  1天"));
		for (int i = 0; i < 2; i++) {
			// Clearing the text before each second means a passing check proves the countdown
			// rewrote it.
			countdown.setText(null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertTrue(countdown.getText().toString().startsWith("距离开始  1天"));
		}

		pull(list, false);
		waitUntil("the next page", () -> count(list) == 18);
		pull(list, false);
		waitUntil("no more", () -> "没有更多直播了".equals(lastToast()));

		// A finished live only shows a toast and starts nothing.
		tap(page, "足球友谊赛");
		assertEquals("该直播已结束", lastToast());
		assertNull(nextStarted(main));
		tap(page, "演唱会现场");
		assertEquals("演唱会现场", played(main).getTitle());
		tap(page, "篮球联赛 直播");
		assertEquals("篮球联赛 直播", played(main).getTitle());
	}

	/** Albums and lives: opened again, both lists show the stored rows while the service holds them, then fresh rows. */
	@Test
	public void listsShowCachedThenFresh() throws Exception {
		signIn(USER, USER_PASSWORD);
		MainActivity main = start(MainActivity.class);
		((ViewPager) main.findViewById(R.id.vpViewPager1)).setCurrentItem(2);
		waitUntil("both lists", () -> texts(page(main, 1)).contains("周末电影") && texts(page(main, 2)).contains("新片发布会"));
		final VideoCacheDao cache = dao().getVideoCacheDao();
		// The highest cache id before reopening; rows with a larger id were written afterwards.
		final long before = cache.queryBuilder().orderDesc(VideoCacheDao.Properties.Id).limit(1).unique().getId();
		// Delays the List.action replies by 1500 ms, so the reopened activity can only show rows
		// from the cache at first.
		admin("delay?ms=1500&path=List.action");
		try {
			MainActivity again = start(MainActivity.class);
			((ViewPager) again.findViewById(R.id.vpViewPager1)).setCurrentItem(2);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(texts(page(again, 1)).contains("周末电影"));
			assertTrue(texts(page(again, 2)).contains("新片发布会"));
			// Sixteen new cache rows each of types 2 and 3 mean both lists stored their fresh
			// first page.
			waitUntil("fresh rows", () -> fresh(cache, before, 2) == 16 && fresh(cache, before, 3) == 16);
		} finally {
			// Restoring no delay in finally keeps later tests from being slowed even when an
			// assertion fails.
			admin("delay?ms=0");
		}
	}

	/** Albums and lives: no network, time-out and retry pages, then a toast over the shown list. */
	@Test
	public void listsErrorStates() throws Exception {
		signIn(USER, USER_PASSWORD);
		online(false);
		MainActivity offline = start(MainActivity.class);
		((ViewPager) offline.findViewById(R.id.vpViewPager1)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(page(offline, 1)).contains("网络未连接\n点击屏幕重试"));
		assertTrue(texts(page(offline, 2)).contains("网络未连接\n点击屏幕重试"));
		online(true);

		final MainActivity main;
		// A 12000 ms delay on List.action is long enough for both pages to show the time-out retry
		// text awaited below.
		admin("delay?ms=12000&path=List.action");
		try {
			main = start(MainActivity.class);
			((ViewPager) main.findViewById(R.id.vpViewPager1)).setCurrentItem(2);
			waitUntil("the time-outs", () -> texts(page(main, 1)).contains("连接服务器超时\n点击屏幕重试")
					&& texts(page(main, 2)).contains("连接服务器超时\n点击屏幕重试"));
		} finally {
			admin("delay?ms=0");
		}
		// Tapping the retry page reloads each list, now without delay.
		page(main, 1).findViewById(R.id.yzvideo_main_nocontent).performClick();
		page(main, 2).findViewById(R.id.yzvideo_main_nocontent).performClick();
		waitUntil("both lists", () -> texts(page(main, 1)).contains("周末电影") && texts(page(main, 2)).contains("新片发布会"));

		online(false);
		for (int i = 1; i <= 2; i++) {
			// Pulling with true refreshes. Offline, that only gives a toast and keeps the shown
			// rows.
			pull((PullToRefreshBase<?>) page(main, i).findViewById(R.id.yzvideo_main_MyGridView), true);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("网络未连接，请检查网络设置", lastToast());
		}
		assertTrue(texts(page(main, 1)).contains("周末电影"));
		online(true);
	}

	private static View page(MainActivity a, int i) {
		// FragmentPagerAdapter tags its fragments "android:switcher:" + pager id + ":" + position,
		// so this finds the page without a reference to the adapter.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpViewPager1 + ":" + i).getView();
	}

	private static View row(View page, String text) {
		View v = VideosFragmentTest.text(page, text);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static long fresh(VideoCacheDao cache, long before, int type) {
		// Counts the cache rows of one type written after the id before.
		return cache.queryBuilder().where(VideoCacheDao.Properties.Type.eq(type), VideoCacheDao.Properties.Id.gt(before)).count();
	}

	/** The video the next started PlayActivity gets. */
	private static Video played(MainActivity main) {
		// Consumes the started intent, so each call checks the activity started by the tap just
		// before it.
		Intent i = nextStarted(main);
		assertEquals(PlayActivity.class.getName(), i.getComponent().getClassName());
		return (Video) i.getSerializableExtra("video");
	}
}
