/*
 * Checks FavoriteActivity against rows written directly to the database. Favourite rows of the
 * signed-in user are listed newest-marked first, and a played-only row and another user's row are
 * left out. Tapping a row starts PlayActivity with that video. Edit mode counts the selection on
 * the delete button and flips select-all, and delete clears the favourite mark while keeping the
 * play record.
 */
package com.nordarex.yzvideo.yzvideo;

import static com.nordarex.yzvideo.yzvideo.HistoryTest.click;
import static com.nordarex.yzvideo.yzvideo.HistoryTest.dao;
import static com.nordarex.yzvideo.yzvideo.HistoryTest.store;
import static com.nordarex.yzvideo.yzvideo.HistoryTest.tapRow;
import static com.nordarex.yzvideo.yzvideo.HistoryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.nordarex.yzvideo.yzvideo.act.FavoriteActivity;
import com.nordarex.yzvideo.yzvideo.act.PlayActivity;
import com.nordarex.yzvideo.yzvideo.entity.Video;

import java.util.Arrays;

import org.junit.Test;

/** Favourites: the favourite videos of the user. */
public class FavoriteTest extends AppTestBase {

	/**
	 * The favourite column holds the time the video was marked, and 0 means not a favourite. 1003
	 * is played but unmarked, and 901 belongs to me + 1, so neither should be listed. Seeing the
	 * edit button or the empty page means loading has finished.
	 */
	private FavoriteActivity open(int me) {
		long now = System.currentTimeMillis();
		store(1001, "星河远航", me, 0, now - 2000);
		store(1002, "江南小镇", me, now, now - 1000);   // marked last
		store(1003, "雪山救援", me, now, 0);            // played, not a favourite
		store(901, "平台介绍", me + 1, 0, now);         // another user's
		final FavoriteActivity a = start(FavoriteActivity.class);
		waitUntil("the favourites", () -> a.findViewById(R.id.activity_favorite_titleBar_operate_img).getVisibility() == View.VISIBLE
				|| a.findViewById(R.id.activity_favorite_nocontent).getVisibility() == View.VISIBLE);
		return a;
	}

	@Test
	public void listsNewestFirstAndTapPlays() {
		FavoriteActivity a = open(signIn(USER, USER_PASSWORD).getId().intValue());
		// 1002, marked at now - 1000, comes before 1001, marked at now - 2000. A duration of 600 s
		// shows as 10:00.
		assertEquals(Arrays.asList("江南小镇", "时长：10:00", "星河远航", "时长：10:00"),
				texts(a.findViewById(R.id.activity_favorite_content)));

		// After sorting, row 1 is 1001.
		tapRow(a, R.id.activity_favorite_content, 1);
		Intent play = nextStarted(a);
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(1001, ((Video) play.getSerializableExtra("video")).getId());
	}

	@Test
	public void editSelectSelectAllAndDeleteClearsTheMark() {
		FavoriteActivity a = open(signIn(USER, USER_PASSWORD).getId().intValue());
		click(a, R.id.activity_favorite_titleBar_operate_img);
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_favorite_bottom).getVisibility());
		click(a, R.id.activity_favorite_bottom_delete);
		// Deleting with nothing selected only shows a toast.
		assertEquals("请先选择要删除的视频", lastToast());

		tapRow(a, R.id.activity_favorite_content, 0);
		assertEquals("删除(1)", text(a, R.id.activity_favorite_bottom_delete));
		tapRow(a, R.id.activity_favorite_content, 1);
		// Selecting both rows by hand turns the select-all button into 取消全选. Pressing it clears
		// the selection, so delete shows no count, and pressing it again selects both.
		assertEquals("取消全选", text(a, R.id.activity_favorite_bottom_all));
		click(a, R.id.activity_favorite_bottom_all);
		assertEquals("删除", text(a, R.id.activity_favorite_bottom_delete));
		click(a, R.id.activity_favorite_bottom_all);
		assertEquals("删除(2)", text(a, R.id.activity_favorite_bottom_delete));
		// Unselecting row 1 leaves only row 0, the newest, 1002, selected.
		tapRow(a, R.id.activity_favorite_content, 1);
		assertEquals("删除(1)", text(a, R.id.activity_favorite_bottom_delete));

		// the newest one leaves the list and loses its mark; its play record stays
		click(a, R.id.activity_favorite_bottom_delete);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.activity_favorite_bottom).getVisibility());
		assertEquals(Arrays.asList("星河远航", "时长：10:00"), texts(a.findViewById(R.id.activity_favorite_content)));
		// Looked up with type 1, the type store writes. The mark is 0 while lastPlayTime is
		// unchanged, so the row was updated, not removed.
		assertEquals(0, dao().getVideoInfo(1002, 1).getFavorite());
		assertTrue(dao().getVideoInfo(1002, 1).getLastPlayTime() > 0);

		click(a, R.id.activity_favorite_titleBar_operate_img);
		click(a, R.id.activity_favorite_bottom_all);
		click(a, R.id.activity_favorite_bottom_delete);
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_favorite_nocontent).getVisibility());
		// Selecting all and deleting leaves no favourite rows, and the empty page shows.
		assertTrue(dao().getFavoriteVideo().isEmpty());
	}
}
