package com.nordarex.yzvideo.yzvideo;

import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.admin;
import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.count;
import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.online;
import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.pull;
import static com.nordarex.yzvideo.yzvideo.VideosFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nordarex.yzvideo.yzvideo.act.PlayActivity;
import com.nordarex.yzvideo.yzvideo.act.SearchActivity;
import com.nordarex.yzvideo.yzvideo.entity.Video;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Search: SearchActivity with SearchAllFragment and SearchVideosFragment. */
@Config(qualifiers = "h2000dp")
public class SearchTest extends AppTestBase {

	/** Up to 3 of each kind, "more" only where the total is larger; tapping a result plays it. */
	@Test
	public void keywordGivesThreeOfEachKind() {
		signIn(USER, USER_PASSWORD);
		final SearchActivity a = start(SearchActivity.class);
		search(a, "第");
		waitUntil("the results", () -> screen(a).contains("每周直播 第03期"));
		assertEquals(3, rows(a, R.id.fragment_search_all_list1));
		assertEquals(3, rows(a, R.id.fragment_search_all_list2));
		assertEquals(3, rows(a, R.id.fragment_search_all_list3));
		assertTrue(screen(a).containsAll(List.of("经典影片 第01部", "每周精选 第01期", "共3个视频", "已结束")));
		assertTrue(shown(a, R.id.fragment_search_all_more1) && shown(a, R.id.fragment_search_all_more2)
				&& shown(a, R.id.fragment_search_all_more3));

		// exactly 3 videos, no album, 1 live: no "more", no album section
		search(a, "足球");
		waitUntil("the results", () -> screen(a).contains("足球技巧教学"));
		assertEquals(3, rows(a, R.id.fragment_search_all_list1));
		assertFalse(shown(a, R.id.fragment_search_all_more1) || shown(a, R.id.fragment_search_all_more3));
		assertFalse(shown(a, R.id.fragment_search_all_albums));
		assertTrue(screen(a).contains("足球友谊赛"));

		tap(a.findViewById(R.id.fragment_search_all_list1), "足球技巧教学");
		Intent play = nextStarted(a);
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(3203, ((Video) play.getSerializableExtra("video")).getId());

		// the keyword is sent whole, & and all: no title holds 足球&篮球
		search(a, "足球&篮球");
		waitUntil("no result", () -> screen(a).contains("没有搜索到相关内容\n点击屏幕重试"));
	}

	/** A search made while an earlier one is unanswered keeps its own results. */
	@Test
	public void anEarlierSearchAnsweredLastLeavesTheLatestResults() throws Exception {
		signIn(USER, USER_PASSWORD);
		final SearchActivity a = start(SearchActivity.class);
		search(a, "第");
		waitUntil("the results", () -> shown(a, R.id.fragment_search_all_more1));
		// the service holds the answers to 篮球 for 2 s, so they come after those to 足球
		admin("delay?ms=2000&path=search!doSearch");
		try {
			search(a, "篮球");
			Thread.sleep(700);
		} finally {
			admin("delay?ms=0");
		}
		search(a, "足球");
		waitUntil("the results", () -> screen(a).contains("足球技巧教学"));
		final long until = System.currentTimeMillis() + 2500;
		waitUntil("the earlier answers", () -> System.currentTimeMillis() > until);
		assertTrue(screen(a).contains("足球技巧教学"));
		assertFalse(screen(a).contains("篮球精彩集锦"));
	}

	/** "More" opens the paged search of that kind: 16, pull up for 16 more; back returns to all. */
	@Test
	public void moreOpensPagedSearchOfThatKind() {
		signIn(USER, USER_PASSWORD);
		final SearchActivity a = start(SearchActivity.class);
		search(a, "第");
		waitUntil("the results", () -> shown(a, R.id.fragment_search_all_more1));
		a.findViewById(R.id.fragment_search_all_more1).performClick();
		final PullToRefreshBase<?> list = (PullToRefreshBase<?>) a.findViewById(R.id.fragment_search_videos_listView);
		waitUntil("the first page", () -> count(list) == 16);
		assertTrue(screen(a).contains("经典影片 第16部"));
		pull(list, false);
		waitUntil("the next page", () -> count(list) == 32);

		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(a, R.id.fragment_search_all_content));
		assertFalse(a.isFinishing());

		a.findViewById(R.id.fragment_search_all_more2).performClick();
		final PullToRefreshBase<?> albums = (PullToRefreshBase<?>) a.findViewById(R.id.fragment_search_videos_listView);
		waitUntil("the albums", () -> count(albums) == 14);
		assertTrue(screen(a).contains("每周精选 第14期"));
	}

	/** A blank keyword gives the no-result page; no network a toast; a time-out its page, where a tap retries. */
	@Test
	public void blankNoNetworkTimeoutAndRetry() throws Exception {
		signIn(USER, USER_PASSWORD);
		final SearchActivity a = start(SearchActivity.class);
		search(a, "  ");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(a).contains("没有搜索到相关内容\n点击屏幕重试"));

		online(false);
		search(a, "篮球");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络未连接，请检查网络设置", lastToast());
		online(true);

		admin("delay?ms=12000&path=search!doSearch");
		try {
			search(a, "篮球");
			waitUntil("the time-out", () -> screen(a).contains("\u672a\u83b7\u53d6\u5230\u5185\u5bb9\n\u70b9\u51fb\u5c4f\u5e55\u91cd\u8bd5"));
		} finally {
			admin("delay?ms=0");
		}
		a.findViewById(R.id.fragment_search_all_noContent).performClick();
		waitUntil("the results", () -> screen(a).contains("篮球精彩集锦"));
		assertTrue(screen(a).containsAll(List.of("篮球联赛 第01轮", "篮球联赛 直播")));
	}

	private static void search(SearchActivity a, String keyword) {
		((EditText) a.findViewById(R.id.activity_search_keyword)).setText(keyword);
		a.findViewById(R.id.activity_search_button).performClick();
	}

	private static boolean shown(SearchActivity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	private static int rows(SearchActivity a, int id) {
		return ((ListView) a.findViewById(id)).getAdapter().getCount();
	}
}
