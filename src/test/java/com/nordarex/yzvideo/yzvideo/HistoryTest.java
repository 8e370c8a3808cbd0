/*
 * Checks HistoryActivity and provides static helpers that FavoriteTest reuses. store writes a
 * service video's row with a play record and favourite mark, and the activity groups the user's
 * played rows into today, this week and earlier by lastPlayTime. Tapping plays the video, and the
 * player's result makes the activity restart itself with the video moved to today. Edit mode
 * counts and selects like the favourites screen, and deleting only zeroes lastPlayTime.
 */
package com.nordarex.yzvideo.yzvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordarex.yzvideo.yzvideo.act.HistoryActivity;
import com.nordarex.yzvideo.yzvideo.act.PlayActivity;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.entity.Video;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import dao.nordarex.wsview.VideoInfo;
import dao.nordarex.wsview.VideoInfoDao;

/** History: the play history, grouped by the stored last play time. */
public class HistoryTest extends AppTestBase {

	/**
	 * One day in milliseconds, 86400000. The 24L keeps the arithmetic in long, since 30 * DAY is
	 * 2592000000, which overflows int.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	static VideoInfoDao dao() {
		return OPlayerApplication.getDaoSession(OPlayerApplication.getContext()).getVideoInfoDao();
	}

	/** A row of a service video as the list screens store it, with a play record and favourite mark. */
	static void store(int id, String title, int userID, long lastPlayTime, long favorite) {
		com.nordarex.wsviewhelpersdk.entity.Video v = new com.nordarex.wsviewhelpersdk.entity.Video();
		v.setId(id);
		v.setType(1);
		v.setTitle(title);
		v.setDuration(600);
		VideoInfo info = new VideoInfo(v);
		info.setUserID(userID);
		info.setPlayedTime(30000);
		info.setLastPlayTime(lastPlayTime);
		info.setFavorite(favorite);
		dao().insertOrReplace(info);
	}

	static List<String> section(Activity a, int layout) {
		View v = a.findViewById(layout);
		// A hidden section gives an empty list, so an absent group compares equal to
		// Arrays.asList().
		return v.getVisibility() == View.VISIBLE ? texts(v) : Arrays.<String>asList();
	}

	static HistoryActivity open(Intent intent) {
		final HistoryActivity a = start(HistoryActivity.class, intent).get();
		// The empty page or the edit button becoming visible means the history has loaded.
		waitUntil("the history", () -> a.findViewById(R.id.activity_history_nocontent).getVisibility() == View.VISIBLE
				|| a.findViewById(R.id.activity_history_titleBar_operate_img).getVisibility() == View.VISIBLE);
		return a;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void tapRow(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		// Passes position as both the position and the id. getChildAt only reaches laid-out rows,
		// so position must be on screen.
		lv.performItemClick(lv.getChildAt(position), position, position);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void groupsByPlayTimeAndPlaysAndMovesReturnedVideoToToday() {
		int me = signIn(USER, USER_PASSWORD).getId().intValue();
		long now = System.currentTimeMillis();
		// Last played a minute ago, three days ago and thirty days ago, expected under 今天, 本周 and
		// 更早. 1004, never played, and 901, another user's, should appear nowhere.
		store(1001, "星河远航", me, now - 60000, 0);
		store(1002, "江南小镇", me, now - 3 * DAY, 0);
		store(1003, "雪山救援", me, now - 30 * DAY, 0);
		store(1004, "老街茶馆", me, 0, 0);            // never played
		store(901, "平台介绍", me + 1, now, 0);      // another user's

		HistoryActivity a = open(new Intent());
		assertEquals(Arrays.asList("今天", "星河远航", "时长：10:00"), section(a, R.id.activity_history_today));
		assertEquals(Arrays.asList("本周", "江南小镇", "时长：10:00"), section(a, R.id.activity_history_week));
		assertEquals(Arrays.asList("更早", "雪山救援", "时长：10:00"), section(a, R.id.activity_history_weekBefore));

		// tapping plays the video; the player's result moves it to today, above the older one
		tapRow(a, R.id.activity_history_weekBefore_content, 0);
		// The video is started for a result, which is what lets receiveResult deliver the player's
		// answer below.
		ShadowActivity.IntentForResult play = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PlayActivity.class.getName(), play.intent.getComponent().getClassName());
		Video v = (Video) play.intent.getSerializableExtra("video");
		assertEquals(1003, v.getId());
		// The 30000 ms written by store travels to the player inside the Video.
		assertEquals(30000, v.getPlayedTime());

		v.setPlayedTime(45000);
		v.setLastPlayTime(System.currentTimeMillis());
		// This plays the player's return with an updated video. The activity saves it, finishes,
		// and starts itself again.
		shadowOf(a).receiveResult(play.intent, Activity.RESULT_OK, new Intent().putExtra("video", v));
		assertTrue(a.isFinishing());
		// Builds the restarted HistoryActivity from the intent the finishing one started.
		a = open(nextStarted(a));
		// 雪山救援 now has the newest lastPlayTime, so it sits above 星河远航, and the earlier group
		// empties.
		assertEquals(Arrays.asList("今天", "雪山救援", "时长：10:00", "星河远航", "时长：10:00"),
				section(a, R.id.activity_history_today));
		assertEquals(Arrays.asList(), section(a, R.id.activity_history_weekBefore));
		// The played time from the result was written back to the database row.
		assertEquals(45000, dao().getVideoInfo(1003, 1).getPlayedTime());
	}

	@Test
	public void editSelectSelectAllAndDelete() {
		int me = signIn(USER, USER_PASSWORD).getId().intValue();
		long now = System.currentTimeMillis();
		store(1001, "星河远航", me, now, 0);
		store(1002, "江南小镇", me, now - 3 * DAY, 0);
		HistoryActivity a = open(new Intent());

		click(a, R.id.activity_history_titleBar_operate_img);
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_history_bottom).getVisibility());
		click(a, R.id.activity_history_bottom_delete);
		assertEquals("请先选择要删除的视频", lastToast());

		// picking every row by hand turns select-all into "clear all"
		tapRow(a, R.id.activity_history_today_content, 0);
		assertEquals("删除(1)", text(a, R.id.activity_history_bottom_delete));
		assertEquals("全选", text(a, R.id.activity_history_bottom_all));
		tapRow(a, R.id.activity_history_week_content, 0);
		assertEquals("删除(2)", text(a, R.id.activity_history_bottom_delete));
		assertEquals("取消全选", text(a, R.id.activity_history_bottom_all));
		click(a, R.id.activity_history_bottom_all);
		assertEquals("删除", text(a, R.id.activity_history_bottom_delete));
		click(a, R.id.activity_history_bottom_all);
		assertEquals("删除(2)", text(a, R.id.activity_history_bottom_delete));
		// Unselecting the today row leaves only 江南小镇 from the week group selected.
		tapRow(a, R.id.activity_history_today_content, 0);
		assertEquals("删除(1)", text(a, R.id.activity_history_bottom_delete));

		// only the checked row leaves the history, in the database too
		click(a, R.id.activity_history_bottom_delete);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.activity_history_bottom).getVisibility());
		// The week group held only 1002, so removing it hides the whole section.
		assertEquals(View.GONE, a.findViewById(R.id.activity_history_week).getVisibility());
		assertTrue(section(a, R.id.activity_history_today).contains("星河远航"));
		// The row stays in the database with lastPlayTime 0, which keeps it out of every group.
		assertEquals(0, dao().getVideoInfo(1002, 1).getLastPlayTime());
		assertEquals(1, dao().getTodayVideos().size());
		assertTrue(dao().getWeekVideos().isEmpty());

		// deleting the last one leaves the empty page
		click(a, R.id.activity_history_titleBar_operate_img);
		click(a, R.id.activity_history_bottom_all);
		click(a, R.id.activity_history_bottom_delete);
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_history_nocontent).getVisibility());
		// The edit button is no longer visible once nothing is left to edit.
		assertFalse(a.findViewById(R.id.activity_history_titleBar_operate_img).getVisibility() == View.VISIBLE);
		assertTrue(dao().getTodayVideos().isEmpty());
	}
}
