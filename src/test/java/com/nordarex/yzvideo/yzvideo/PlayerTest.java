/*
 * Exercises PlayActivity with Robolectric's ShadowMediaPlayer against the stub service. A create
 * listener records each MediaPlayer the app makes, and a media info provider records every data
 * source asked for and reports it 120 seconds long. Tests start the player as the list screens do,
 * wait until the newest player plays the expected address, then drive the controller popups found
 * through the window manager. The main looper's clock is advanced with idleFor. Positions are
 * compared to the second, and results are read back from the returned intent or the video DAO.
 */
package com.nordarex.yzvideo.yzvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordarex.yzvideo.yzvideo.act.HistoryActivity;
import com.nordarex.yzvideo.yzvideo.act.PlayActivity;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.entity.Video;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dao.nordarex.wsview.VideoInfo;
import dao.nordarex.wsview.VideoInfoDao;

/** The player, started for result with a "video" as the list screens start it. */
public class PlayerTest extends AppTestBase {

	/**
	 * A video's address is this prefix plus its id and a quality file, as in 1003/sd.mp4 or
	 * 902/hd.mp4.
	 */
	private static final String MEDIA = "http://api.videoservice.example:8080/media/";

	// the device's players, and the addresses they were given, in order
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Every data source in the order asked; the last one is the address being loaded now. Both
	 * lists belong to the test instance, which JUnit makes anew for each test.
	 */
	private final List<DataSource> asked = new ArrayList<DataSource>();

	@Before
	public void watchPlayers() {
		// Set before each test so every player its activities create lands in players. The
		// provider makes any source playable, with a duration of 120000 ms and no preparation
		// delay.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			asked.add(source);
			return new ShadowMediaPlayer.MediaInfo(120000, 0);
		});
	}

	private MediaPlayer player() {
		// The newest player; get throws on an empty list. In waitPlaying the asked check runs
		// first, and a source is only asked for by a player that already exists.
		return players.get(players.size() - 1);
	}

	private void waitPlaying(String address) {
		// Holds only when the last address asked for is this one and the newest player is playing,
		// so an earlier address or a player still preparing keeps the wait going.
		waitUntil(address, () -> !asked.isEmpty() && asked.get(asked.size() - 1).equals(DataSource.toDataSource(address))
				&& player().isPlaying());
	}

	static VideoInfoDao dao() {
		return OPlayerApplication.getDaoSession(OPlayerApplication.getContext()).getVideoInfoDao();
	}

	/** As the list screens do: the stored video with its play record, breakpoint tip on. */
	static PlayActivity play(int id, int type, String title, int playedTime, int playedVideoID) {
		// Only these fields are filled; the breakpoint tip flag set to 1 lets the tests with a
		// played time see the resume tip.
		Video v = new Video();
		v.setId(id);
		v.setType(type);
		v.setTitle(title);
		v.setPlayedTime(playedTime);
		v.setPlayedVideoID(playedVideoID);
		v.setShowChangeBreakpointTips(1);
		return start(PlayActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
				.putExtra("video", v)).get();
	}

	static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A shown view of the player's popups (controller, comment bars), the newest window first. */
	static View popup(int id) {
		// getWindowViews lists the root views of all windows, including popup windows outside the
		// activity's own tree. Walking from the end finds the newest first, and only shown views
		// count, so a hidden controller reads as null.
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null && v.isShown()) {
				return v;
			}
		}
		return null;
	}

	/** Taps the video to bring up the controller if it went away, then taps id in it. */
	static void control(Activity a, int id) {
		// The controller hides after a while, so a tap on the surface brings it back before the
		// second lookup.
		if (popup(id) == null) {
			a.findViewById(R.id.mobile_playview_surface_view).performClick();
		}
		popup(id).performClick();
	}

	/** The simulated clock moves a little with each step, so positions are checked to the second. */
	static void assertAt(int ms, int position) {
		// For ms 10000, any position from 9001 to 10999 passes.
		assertTrue(position + " is not about " + ms, Math.abs(position - ms) < 1000);
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void playsFromHistoryPausesSeeksAndReturnsThePositionHistoryStores() {
		// The signed-in user's id ties the stored play record to this user.
		int me = signIn(USER, USER_PASSWORD).getId().intValue();
		com.nordarex.wsviewhelpersdk.entity.Video sv = new com.nordarex.wsviewhelpersdk.entity.Video();
		sv.setId(1003);
		sv.setType(1);
		sv.setTitle("雪山救援");
		VideoInfo row = new VideoInfo(sv);
		row.setUserID(me);
		row.setPlayedTime(30000);
		// The L makes the product long: 30 days is 2,592,000,000 ms, past Integer.MAX_VALUE. The
		// date puts the row in the history screen's week-before section.
		row.setLastPlayTime(System.currentTimeMillis() - 30 * 24 * 3600 * 1000L);
		dao().insertOrReplace(row);
		HistoryActivity history = start(HistoryActivity.class, new Intent()).get();
		waitUntil("the history", () -> texts(history.findViewById(R.id.activity_history_weekBefore)).contains("雪山救援"));
		ListView rows = (ListView) history.findViewById(R.id.activity_history_weekBefore_content);
		// Tapping the first row starts PlayActivity for result. The request is kept so the result
		// can be handed back to history at the end.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult request = shadowOf(history).getNextStartedActivityForResult();

		// the first quality's address plays under the controller with the title; history asks no tip
		PlayActivity a = start(PlayActivity.class, request.intent).get();
		waitPlaying(MEDIA + "1003/sd.mp4");
		assertEquals(View.GONE, a.findViewById(R.id.mobile_playview_video_loading).getVisibility());
		assertEquals("雪山救援", text(popup(R.id.mobile_control_head_extral_v2_tvshow)));
		assertNull(a.findViewById(R.id.playview_breakpointtips_time));

		// pause holds the position, play goes on
		idleFor(10000);
		control(a, R.id.mobile_controller_layout_v2_mediacontroller_pause);
		assertFalse(player().isPlaying());
		int paused = player().getCurrentPosition();
		assertAt(10000, paused);
		idleFor(5000);
		// Five more seconds while paused must leave the position exactly where it was.
		assertEquals(paused, player().getCurrentPosition());
		control(a, R.id.mobile_controller_layout_v2_mediacontroller_pause);
		assertTrue(player().isPlaying());

		// dragging the progress bar seeks
		control(a, R.id.mobile_control_head_extral_v2_tvshow);
		SeekBar bar = (SeekBar) popup(R.id.mobile_controller_layout_v2_mediacontroller_progress);
		// The drag is replayed through the bar's own listener: start tracking, move, stop
		// tracking. The bar's progress is in milliseconds here: 60000 plus one second played gives
		// about 61000.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(60000);
		drag.onStopTrackingTouch(bar);
		idleFor(1000);
		assertAt(61000, player().getCurrentPosition());

		// the full-screen button turns to landscape
		control(a, R.id.mobile_controller_layout_v2_full);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

		// back: the position and time go back to history, which stores them; the player stops
		long before = System.currentTimeMillis();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertFalse(player().isPlaying());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result is handed to history, which writes the played time and last play time into
		// the DAO; the row is looked up by id and type.
		shadowOf(history).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		VideoInfo stored = dao().getVideoInfo(1003, 1);
		assertAt(61000, stored.getPlayedTime());
		// The stored last play time must fall between the back press and now.
		assertTrue(stored.getLastPlayTime() >= before && stored.getLastPlayTime() <= System.currentTimeMillis());
	}

	@Test
	public void resumeTipJumpsToTheLastPositionOrCloses() {
		signIn(USER, USER_PASSWORD);
		PlayActivity a = play(1001, 1, "星河远航", 90000, 0);
		waitPlaying(MEDIA + "1001/sd.mp4");
		// 90000 ms shows as 01:30.
		assertEquals("上次播放到 01:30", text(a.findViewById(R.id.playview_breakpointtips_time)));
		a.findViewById(R.id.playview_breakpointtips_jump).performClick();
		assertFalse(a.findViewById(R.id.playview_breakpointtips_time).isShown());
		// idleFor(0) runs what the jump posted, so the seek has happened before the position is
		// read.
		idleFor(0);
		assertAt(90000, player().getCurrentPosition());

		a = play(1002, 1, "江南小镇", 3725000, 0);
		waitPlaying(MEDIA + "1002/sd.mp4");
		// 3725000 ms is 1 h 2 min 5 s, so the tip adds an hours field: 01:02:05.
		assertEquals("上次播放到 01:02:05", text(a.findViewById(R.id.playview_breakpointtips_time)));
		a.findViewById(R.id.playview_breakpointtips_close).performClick();
		assertFalse(a.findViewById(R.id.playview_breakpointtips_time).isShown());
		idleFor(0);
		// Closing the tip leaves playback at the start.
		assertAt(0, player().getCurrentPosition());
	}

	@Test
	@Config(qualifiers = "land")
	public void choosingAQualityPlaysItsAddressFromThePosition() {
		signIn(USER, USER_PASSWORD);
		PlayActivity a = play(902, 1, "新手指南", 0, 0);
		waitPlaying(MEDIA + "902/sd.mp4");
		// landscape shows the cast button, which has no device to cast to
		control(a, R.id.mobile_control_head_extral_v2_play_dlna);
		assertEquals("没有可连接的投屏设备", lastToast());
		// Twenty seconds of play set the position the new quality must continue from.
		idleFor(20000);
		control(a, R.id.mobile_controller_layout_v2_stream);
		View panel = a.findViewById(R.id.landPorit_playview_streamList);
		// The panel is filled after a short delay, so 100 ms pass before its texts are read: the
		// title with the current quality, then the three qualities.
		idleFor(100);
		assertEquals(Arrays.asList("清晰度：标清", "标清", "高清", "超清"), texts(panel));

		ListView list = (ListView) a.findViewById(R.id.landPorit_playview_streamList_list);
		// Row 1 is the second quality, whose address ends in hd.mp4; the panel closes and the
		// title follows the choice.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(View.GONE, panel.getVisibility());
		waitPlaying(MEDIA + "902/hd.mp4");
		assertAt(20000, player().getCurrentPosition());
		assertEquals("清晰度：高清", text(a.findViewById(R.id.landPorit_playview_streamList_title)));
	}

	@Test
	@Config(qualifiers = "land")
	public void albumPlaysItsLastVideoAndAnotherWhenTapped() {
		signIn(USER, USER_PASSWORD);
		// Type 2 is an album whose record says video 1002 was at 5000 ms. The player opens 1002,
		// not the album id, and offers to resume at 00:05.
		PlayActivity a = play(203, 2, "周末电影", 5000, 1002);
		waitPlaying(MEDIA + "1002/sd.mp4");
		assertEquals("江南小镇", text(popup(R.id.mobile_control_head_extral_v2_tvshow)));
		assertEquals("上次播放到 00:05", text(a.findViewById(R.id.playview_breakpointtips_time)));

		control(a, R.id.mobile_control_head_extral_v2_play_list);
		View panel = a.findViewById(R.id.landPorit_playview_albumList);
		idleFor(100);
		// The panel starts with the album title, its video count and its first video.
		assertEquals(Arrays.asList("周末电影", "共3个视频", "星河远航"), texts(panel).subList(0, 3));

		ListView list = (ListView) a.findViewById(R.id.landPorit_playview_albumList_list);
		// Row 2 is video 1003, which starts from its own address.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(View.GONE, panel.getVisibility());
		waitPlaying(MEDIA + "1003/sd.mp4");
		control(a, R.id.mobile_control_head_extral_v2_tvshow);
		assertEquals("雪山救援", text(popup(R.id.mobile_control_head_extral_v2_tvshow)));

		// the album comes back with the video now playing
		idleFor(3000);
		a.onBackPressed();
		Video back = (Video) shadowOf(a).getResultIntent().getSerializableExtra("video");
		assertEquals(1003, back.getPlayedVideoID());
		// Back returns the album with playedVideoID now 1003 and about 3000 ms played in it.
		assertAt(3000, back.getPlayedTime());
	}

	@Test
	public void liveCannotBeSoughtAndRestartsAfterPause() {
		signIn(USER, USER_PASSWORD);
		// Type 3 is live and is asked for at a live address ending in .m3u8, not the media prefix.
		PlayActivity a = play(303, 3, "篮球联赛 直播", 0, 0);
		String live = "http://api.videoservice.example:8080/live/303/sd.m3u8";
		waitPlaying(live);
		// Live cannot be sought: the progress bar is disabled and no total time is shown.
		assertFalse(popup(R.id.mobile_controller_layout_v2_mediacontroller_progress).isEnabled());
		assertNull(popup(R.id.mobile_controller_layout_v2_mediacontroller_time_total));

		idleFor(4000);
		control(a, R.id.mobile_controller_layout_v2_mediacontroller_pause);
		assertFalse(player().isPlaying());
		MediaPlayer paused = player();
		control(a, R.id.mobile_controller_layout_v2_mediacontroller_pause);
		waitPlaying(live);
		// Resuming live starts a new player on the same address instead of resuming the paused
		// one, so the newest player differs.
		assertNotEquals(paused, player());
	}

	@Test
	public void failingAddressShowsItsMessageWithTryAgain() {
		signIn(USER, USER_PASSWORD);
		// Live id 305 is answered with an error, shown with a try-again button.
		PlayActivity a = play(305, 3, "足球友谊赛", 0, 0);
		TextView message = (TextView) a.findViewById(R.id.mobile_playview_load_show);
		View tryAgain = a.findViewById(R.id.mobile_playview_load_tryAgain);
		waitUntil("the error", () -> message.getVisibility() == View.VISIBLE);
		assertEquals("节目不存在或已结束", text(message));
		assertEquals(View.VISIBLE, tryAgain.getVisibility());

		// try again asks once more
		tryAgain.performClick();
		// Try again shows loading and hides the message until the new answer comes.
		assertEquals(View.VISIBLE, a.findViewById(R.id.mobile_playview_video_loading).getVisibility());
		assertEquals(View.GONE, message.getVisibility());
		waitUntil("the error again", () -> message.getVisibility() == View.VISIBLE);
		assertEquals("节目不存在或已结束", text(message));

		// any other failure: the server message
		a = play(999, 1, "不存在", 0, 0);
		TextView other = (TextView) a.findViewById(R.id.mobile_playview_load_show);
		waitUntil("the server error", () -> other.getVisibility() == View.VISIBLE);
		assertEquals("服务器异常，请稍后再试", text(other));
		assertTrue(asked.isEmpty());
	}

	@Test
	public void favouriteTogglesTheStoredVideo() {
		signIn(USER, USER_PASSWORD);
		// There is no row for 904 at first; the first tap stores one marked favourite, and the
		// second sets the mark to 0 but keeps the row.
		assertNull(dao().getVideoInfo(904, 1));
		PlayActivity a = play(904, 1, "城市夜景", 0, 0);
		waitPlaying(MEDIA + "904/sd.mp4");
		control(a, R.id.mobile_control_head_extral_v2_favorite);
		assertEquals("收藏成功", lastToast());
		assertTrue(dao().getVideoInfo(904, 1).getFavorite() > 0);
		control(a, R.id.mobile_control_head_extral_v2_favorite);
		assertEquals("取消成功", lastToast());
		assertEquals(0, dao().getVideoInfo(904, 1).getFavorite());
	}

	@Test
	@Config(qualifiers = "land")
	public void commentsOnSentInSizeAndColourMoveWhilePlayingAndOff() {
		signIn(USER, USER_PASSWORD);
		PlayActivity a = play(4001, 1, "大河之源", 0, 0);
		waitPlaying(MEDIA + "4001/sd.mp4");
		ViewGroup comments = (ViewGroup) a.findViewById(R.id.tanmu_container);
		// The slip button turns comments on and shows their container.
		control(a, R.id.mobile_controller_head_extral_v2_slipbutton);
		assertEquals(View.VISIBLE, comments.getVisibility());

		// the comment button pauses the video for writing; small and red are chosen, then sent
		popup(R.id.mobile_control_right_suspend_bt).performClick();
		assertFalse(player().isPlaying());
		((EditText) popup(R.id.mobile_controller_bottom_tanmu_sendtext)).setText("好看");
		popup(R.id.mobile_controller_bottom_tanmu_set).performClick();
		popup(R.id.tv_tanmu_content_size_small).performClick();
		popup(R.id.imageV_content_color_red).performClick();
		popup(R.id.mobile_controller_bottom_tanmu_sendbt).performClick();
		assertEquals(1, comments.getChildCount());
		TextView sent = (TextView) comments.getChildAt(0);
		assertEquals("好看", text(sent));
		assertEquals(a.getResources().getColor(R.color.tanmu_content_color_red), sent.getCurrentTextColor());
		// The small size is 14 sp, compared in pixels after converting with the display metrics.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, a.getResources().getDisplayMetrics()),
				sent.getTextSize(), 0.01f);

		// it waits while the video is paused and moves to the left once it plays
		float x = sent.getTranslationX();
		idleFor(300);
		assertEquals(x, sent.getTranslationX(), 0f);
		control(a, R.id.mobile_controller_layout_v2_mediacontroller_pause);
		assertTrue(player().isPlaying());
		idleFor(300);
		assertTrue(sent.getTranslationX() < x);

		// off: said by a toast, the comments go
		control(a, R.id.mobile_controller_head_extral_v2_slipbutton);
		// Turning comments off shows a toast, hides the container and removes the comments in it.
		assertEquals("弹幕已关闭", lastToast());
		assertEquals(View.GONE, comments.getVisibility());
		assertEquals(0, comments.getChildCount());
	}
}
