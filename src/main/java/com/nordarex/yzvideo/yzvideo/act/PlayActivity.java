/*
 * Drives one playback session: onCreate builds the views and the controller and calls loadData.
 * For an album whose list isn't loaded yet, loadData fetches the entries through WsViewHelper,
 * playAlbumVideo picks one and calls loadData again; otherwise it asks for the stream levels, and
 * the SMO listener starts play with the first level's URL. play builds a fresh NordarexMediaPlayer
 * for each URL, and its listeners move mCurrentState, which gates every MediaPlayerControl call
 * the controller makes. Danmaku views live in mTanmuContainer and are scrolled by mHandler, and
 * other controller actions arrive through mExtraMedia. finishPlay writes the position back into
 * mVideo and returns it.
 */
package com.nordarex.yzvideo.yzvideo.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordarex.wfsimope.R;
import com.nordarex.wfsimope.controller.MediaController;
import com.nordarex.wfsimope.controller.MobileMediaControllerV2;
import com.nordarex.wfsimope.entity.MessageIo;
import com.nordarex.wfsimope.net.ConnectionDetector;
import com.nordarex.wfsimope.util.StringUtils;
import com.nordarex.wsviewhelpersdk.constant.TypeInfo;
import com.nordarex.wsviewhelpersdk.core.WsViewHelper;
import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;
import com.nordarex.wsviewhelpersdk.entity.SmoInfo;
import com.nordarex.wsviewhelpersdk.listener.OnGetVideoCompleteListener;
import com.nordarex.wsviewhelpersdk.listener.OnParSMOCompleteListener;
import com.nordarex.yzvideo.yzvideo.adapter.AlbumAdapter;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.entity.Video;

import dao.nordarex.wsview.VideoInfo;
import dao.nordarex.wsview.VideoInfoDao;
import nativeInterface.NordarexMediaPlayer;

import java.util.ArrayList;

/**
 * 播放页：取播放地址（专辑先取专辑视频），用NordarexMediaPlayer在SurfaceView上播放，
 * 由MobileMediaControllerV2控制。返回时把播放位置交回调用者。
 */
public class PlayActivity extends Activity implements
		MediaController.MediaPlayerControl, SurfaceHolder.Callback {

	// 播放状态，播放完成为1007（控制器据此判断）
	public static final int STATE_ERROR = 1000;
	/**
	 * isInPlaybackState treats ERROR, IDLE and PREPARING as not ready; the other states let calls
	 * reach the player.
	 */
	public static final int STATE_IDLE = 1001;
	public static final int STATE_PREPARING = 1002;
	public static final int STATE_PREPARED = 1003;
	public static final int STATE_PLAYING = 1004;
	public static final int STATE_PAUSED = 1005;
	public static final int STATE_PLAYBACK_COMPLETED = 1007;

	/**
	 * The only message mHandler handles; onDestroy, pauseTanmu and openTanmu(false) remove pending
	 * ones to stop the scroll loop.
	 */
	private static final int TANMU_MOVE = 1;
	// 弹幕每次移动的间隔(毫秒)
	private static final int TANMU_MOVE_TIME = 30;

	/**
	 * The video received under the "video" extra; finishPlay writes the playback record into this
	 * same object and returns it, and its type decides album, live or playback handling.
	 */
	private Video mVideo;
	// 正在播放的视频，专辑时为专辑中的一个
	private Video mPlayingVideo;
	private NordarexMediaPlayer mMediaPlayer;
	private MobileMediaControllerV2 mMediaController;
	/**
	 * Written by play, the player listeners, start, pause and release; the controller reads it
	 * through getCurrentState.
	 */
	private int mCurrentState = STATE_IDLE;
	/**
	 * Kept so that restart can replay the same URL from the beginning.
	 */
	private String mCurrentPath;
	/**
	 * Position in milliseconds that onPrepared applies once when it is above 0 and then clears;
	 * seekTo stores into it while the player isn't ready.
	 */
	private int mSeekWhenPrepared;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private FrameLayout mTanmuContainer;
	private View mLoadingView;
	private TextView mLoadShow;
	private View mTryAgain;

	private View mAlbumListLayout;
	private TextView mAlbumTitle, mAlbumCount;
	private ListView mAlbumListView;
	private AlbumAdapter mAlbumAdapter;
	/**
	 * Null until the album entries load; loadData uses the null to decide whether to fetch the
	 * list, so after a failed or empty fetch the retry button fetches it again.
	 */
	private ArrayList<Video> mAlbumVideos;

	private View mStreamListLayout;
	private TextView mStreamTitle;
	private ListView mStreamListView;
	/**
	 * Parallel arrays from multiPlayObj: position i in the quality list selects name i and URL i.
	 */
	private String[] mLevelNames, mLevelUrls;

	private View mBreakpointTips;
	// 断点提示的位置，0为不提示
	private int mBreakpointTime;

	/**
	 * While false, sendTanmu adds comments without starting the scroll, so they stay in place
	 * until ResumeTanmu.
	 */
	private boolean isTanmuMoving = true;
	/**
	 * Row 0 to 3 for the next danmaku; sendTanmu cycles it.
	 */
	private int mTanmuLine;
	/**
	 * Set by the controller through openKeyBoard; while it is true, a tap on the video only closes
	 * the keyboard.
	 */
	private boolean isKeyBoardOpen;
	/**
	 * One Toast is reused, so repeated messages replace its text instead of queueing.
	 */
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nordarex_playview);
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// The caller must supply a Video under "video"; the lines below dereference it at once.
		mVideo = (Video) getIntent().getSerializableExtra("video");
		mPlayingVideo = mVideo;
		// 带断点提示且有播放记录时，第一次播放就绪后提示（专辑为其playedVideoID的视频）
		if (mVideo.getShowChangeBreakpointTips() == 1 && mVideo.getPlayedTime() > 0) {
			mBreakpointTime = mVideo.getPlayedTime();
		}
		initView();
		// Created after initView because it anchors to mSurfaceView; it calls back into this
		// Activity for playback and into mExtraMedia for everything else.
		mMediaController = new MobileMediaControllerV2(this);
		mMediaController.setAnchorView(mSurfaceView);
		mMediaController.setMediaPlayer(this);
		mMediaController.setExtraMediaPlayer(mExtraMedia);
		setVideoSize(getResources().getConfiguration().orientation);
		// Starts the network chain; nothing plays until a URL arrives.
		loadData();
	}

	private void initView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.mobile_playview_surface_view);
		mTanmuContainer = (FrameLayout) findViewById(R.id.tanmu_container);
		mLoadingView = findViewById(R.id.mobile_playview_video_loading);
		mLoadShow = (TextView) findViewById(R.id.mobile_playview_load_show);
		mTryAgain = findViewById(R.id.mobile_playview_load_tryAgain);
		mAlbumListLayout = findViewById(R.id.landPorit_playview_albumList);
		mAlbumTitle = (TextView) findViewById(R.id.landPorit_playview_albumList_title);
		mAlbumCount = (TextView) findViewById(R.id.landPorit_playview_albumList_count);
		mAlbumListView = (ListView) findViewById(R.id.landPorit_playview_albumList_list);
		mStreamListLayout = findViewById(R.id.landPorit_playview_streamList);
		mStreamTitle = (TextView) findViewById(R.id.landPorit_playview_streamList_title);
		mStreamListView = (ListView) findViewById(R.id.landPorit_playview_streamList_list);

		// This Activity receives the surface callbacks, so whichever player exists gets the
		// display whenever the surface is created.
		mSurfaceView.getHolder().addCallback(this);
		mSurfaceView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹幕键盘弹出时，点击视频只收起键盘
				if (isKeyBoardOpen) {
					isKeyBoardOpen = false;
					InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					methodManager.hideSoftInputFromWindow(mSurfaceView.getWindowToken(), 0);
				} else if (mMediaController.isShowing()) {
					mMediaController.hide();
				} else {
					mMediaController.show();
				}
			}
		});
		mTryAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		mAlbumListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAlbumListLayout.setVisibility(View.GONE);
				// 换了视频，原来的播放位置不再对应
				mVideo.setPlayedTime(0);
				playAlbumVideo(position);
			}
		});
		mStreamListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mStreamListLayout.setVisibility(View.GONE);
				mStreamTitle.setText("清晰度：" + mLevelNames[position]);
				// getCurrentPosition runs before setQuality reaches play and releases the old
				// player, so the new level resumes where the old one was, or at 0 if the old one
				// wasn't ready.
				setQuality(mLevelUrls[position], getCurrentPosition());
			}
		});
	}

	/**
	 * 竖屏时视频区为16:9，横屏时全屏
	 */
	private void setVideoSize(int orientation) {
		View videoView = (View) mSurfaceView.getParent();
		ViewGroup.LayoutParams lp = videoView.getLayoutParams();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			// Width times 9/16 with integer division: a 1080 px wide screen gives 607 px.
			lp.height = getResources().getDisplayMetrics().widthPixels * 9 / 16;
		}
		videoView.setLayoutParams(lp);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setVideoSize(newConfig.orientation);
		// 控制器按新的位置重新显示
		mMediaController.hide();
		// show is posted instead of called at once, so it runs later on the UI thread, after the
		// new size has been set.
		mSurfaceView.post(new Runnable() {
			@Override
			public void run() {
				mMediaController.show();
			}
		});
	}

	/**
	 * 专辑先取专辑的视频，其它取播放地址
	 */
	private void loadData() {
		// Shown first, so a retry replaces the previous error message.
		showLoading();
		// Without a connected network nothing is requested and the retry button is offered.
		if (!ConnectionDetector.getConnectionDetector(this).isConnectingToInternet()) {
			showError(getString(R.string.playError_internet));
			return;
		}
		// An album whose list isn't loaded fetches the list first; its listener comes back here
		// through playAlbumVideo with mAlbumVideos set, so the second pass takes the stream branch
		// for the chosen entry.
		if (mExtraMedia.isAlbum() && mAlbumVideos == null) {
			WsViewHelper.getInstance().getAlbumInfo(mVideo.getId(), mOnGetVideoCompleteListener);
		} else {
			WsViewHelper.getInstance().getSMOInfo(mPlayingVideo.getId(), mExtraMedia.isLive(), mOnParSMOCompleteListener);
		}
	}

	// WsViewHelper只弱引用回调，所以由本页持有
	private OnGetVideoCompleteListener mOnGetVideoCompleteListener = new OnGetVideoCompleteListener() {

		@Override
		public void onSuccess(ResponseInfo responseInfo) {
			ArrayList<Video> videos = new ArrayList<Video>();
			for (int i = 0; i < responseInfo.getResult().size(); i++) {
				videos.add(new Video(responseInfo.getResult().get(i)));
			}
			// An empty result leaves mAlbumVideos null, so a retry fetches the list again.
			if (videos.size() < 1) {
				showError(getString(R.string.playView_no_content));
				return;
			}
			mAlbumVideos = videos;
			mAlbumAdapter = new AlbumAdapter(PlayActivity.this, mAlbumVideos);
			mAlbumListView.setAdapter(mAlbumAdapter);
			mAlbumTitle.setText(mVideo.getTitle());
			mAlbumCount.setText("共" + mAlbumVideos.size() + "个视频");
			// 播放上次看的那个，没有则第一个
			int position = 0;
			for (int i = 0; i < mAlbumVideos.size(); i++) {
				if (mAlbumVideos.get(i).getId() == mVideo.getPlayedVideoID()) {
					position = i;
				}
			}
			playAlbumVideo(position);
		}

		@Override
		public void onFail(int errorCode, String errorMsg) {
			if (errorCode == WsViewHelper.ERROR_TIMEOUT) {
				showError(getString(R.string.playError_internet));
			} else {
				showError(getString(R.string.playView_loadError));
			}
		}
	};

	/**
	 * Needs the album list and adapter, so it is reached only after the album fetch. It marks the
	 * row, drops the current player and clears the picture, then loadData fetches the stream for
	 * the new entry.
	 */
	private void playAlbumVideo(int position) {
		mPlayingVideo = mAlbumVideos.get(position);
		mAlbumAdapter.setSelectPosition(position);
		mAlbumAdapter.changeUI();
		release(true, false);
		loadData();
	}

	private OnParSMOCompleteListener mOnParSMOCompleteListener = new OnParSMOCompleteListener() {

		@Override
		public void onSuccess(SmoInfo smoInfo) {
			// Without a multi-level object there is no URL to play.
			if (smoInfo.multiPlayObj == null) {
				showError(getString(R.string.playError_noAddress));
				return;
			}
			mLevelNames = smoInfo.multiPlayObj.levelname;
			mLevelUrls = smoInfo.multiPlayObj.levelurl;
			mStreamListView.setAdapter(new ArrayAdapter<String>(PlayActivity.this,
					R.layout.playview_streamlist_item, R.id.playview_streamlist_item_title, mLevelNames));
			// Level 0 is the default and always starts at 0 ms; the breakpoint tip in onPrepared
			// offers a saved position instead of seeking to it.
			mStreamTitle.setText("清晰度：" + mLevelNames[0]);
			play(mLevelUrls[0], 0);
		}

		@Override
		public void onFail(int errorCode, String errorMsg) {
			switch (errorCode) {
			case WsViewHelper.ERROR_TIMEOUT:
				showError(getString(R.string.playError_internet));
				break;
			case WsViewHelper.ERROR_FORBIDDEN:
				// 如已结束的直播
				showError(getString(R.string.playError_noObject));
				break;
			default:
				showError(getString(R.string.playError_server));
				break;
			}
		}
	};

	/**
	 * 从position(毫秒)开始播放path
	 */
	private void play(String path, int position) {
		// 已离开本页后才到的地址不再播放
		if (isFinishing()) {
			return;
		}
		// Any earlier player is stopped first, so only one exists at a time; the surface is kept.
		release(false, false);
		showLoading();
		mCurrentPath = path;
		mSeekWhenPrepared = position;
		mMediaPlayer = new NordarexMediaPlayer(this);
		mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
		mMediaPlayer.setOnInfoListener(mOnInfoListener);
		mMediaPlayer.setOnErrorListener(mOnErrorListener);
		mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
		// If the surface isn't created yet, surfaceCreated attaches it later.
		if (mSurfaceHolder != null) {
			mMediaPlayer.setDisplay(mSurfaceHolder);
		}
		mMediaPlayer.setScreenOnWhilePlaying(true);
		// Set before setDataSource, so an error reported during that call, which sets STATE_ERROR,
		// is caught by the check below.
		mCurrentState = STATE_PREPARING;
		mMediaPlayer.setDataSource(path);
		// 地址打不开时setDataSource里已报错
		if (mCurrentState == STATE_ERROR) {
			return;
		}
		// Preparation finishes asynchronously in mOnPreparedListener.
		mMediaPlayer.prepareAsync();
	}

	private NordarexMediaPlayer.OnPreparedListener mOnPreparedListener = new NordarexMediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(NordarexMediaPlayer mp) {
			mCurrentState = STATE_PREPARED;
			mLoadingView.setVisibility(View.GONE);
			// Applied before start, so playback begins at the position of a level switch or of a
			// seek made while loading.
			if (mSeekWhenPrepared > 0) {
				mMediaPlayer.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
			}
			start();
			mMediaController.show();
			// The tip appears for non-album videos, or for an album only when the entry now
			// playing is the one recorded in playedVideoID.
			if (mBreakpointTime > 0 && (!mExtraMedia.isAlbum() || mPlayingVideo.getId() == mVideo.getPlayedVideoID())) {
				showBreakpointTips(mBreakpointTime);
			}
			// Cleared on every prepare, so the tip is offered at most once per page, even when the
			// first prepared video didn't qualify.
			mBreakpointTime = 0;
		}
	};

	private NordarexMediaPlayer.OnInfoListener mOnInfoListener = new NordarexMediaPlayer.OnInfoListener() {

		@Override
		public void onInfo(NordarexMediaPlayer mp, int what) {
			// Buffering shows the spinner and START hides it; a timeout is handled like an error,
			// and STATE_ERROR makes isInPlaybackState false.
			switch (what) {
			case NordarexMediaPlayer.MEDIA_INFO_BUFFERING:
				mLoadingView.setVisibility(View.VISIBLE);
				break;
			case NordarexMediaPlayer.MEDIA_INFO_START:
				mLoadingView.setVisibility(View.GONE);
				break;
			case NordarexMediaPlayer.MEDIA_INFO_TIME_OUT:
				mCurrentState = STATE_ERROR;
				showError(getString(R.string.playError_internet));
				break;
			default:
				break;
			}
		}
	};

	private NordarexMediaPlayer.OnErrorListener mOnErrorListener = new NordarexMediaPlayer.OnErrorListener() {

		@Override
		public void onError(NordarexMediaPlayer mp, int what, String msg) {
			// The error state is set first, so a completion reported afterwards is ignored; the
			// danmaku scroll stops as well.
			mCurrentState = STATE_ERROR;
			mExtraMedia.pauseTanmu(0);
			switch (what) {
			case NordarexMediaPlayer.MEDIA_ERROR_IO:
				showError(getString(R.string.playError_internet));
				break;
			case NordarexMediaPlayer.MEDIA_ERROR_NO_PLAY_OBJECT:
				showError(getString(R.string.playError_noObject));
				break;
			default:
				showError(getString(R.string.playError_info));
				break;
			}
		}
	};

	private NordarexMediaPlayer.OnCompletionListener mOnCompletionListener = new NordarexMediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(NordarexMediaPlayer mp) {
			// 出错后MediaPlayer也会报完成，不算播完
			if (mCurrentState == STATE_ERROR) {
				return;
			}
			// Kept until release; finishPlay reads it to reset the saved position to 0.
			mCurrentState = STATE_PLAYBACK_COMPLETED;
			mExtraMedia.pauseTanmu(0);
			mMediaController.show();
		}
	};

	private void showLoading() {
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadShow.setVisibility(View.GONE);
		mTryAgain.setVisibility(View.GONE);
	}

	/**
	 * The retry button calls loadData, which starts again from the network check.
	 */
	private void showError(String message) {
		mLoadingView.setVisibility(View.GONE);
		mLoadShow.setText(message);
		mLoadShow.setVisibility(View.VISIBLE);
		mTryAgain.setVisibility(View.VISIBLE);
	}

	/**
	 * The tip view is inflated once onto the surface's parent and then reused; its listeners are
	 * rebound on each call so they use the new time, and 754000 ms shows as 12:34.
	 */
	private void showBreakpointTips(final int time) {
		if (mBreakpointTips == null) {
			ViewGroup videoView = (ViewGroup) mSurfaceView.getParent();
			mBreakpointTips = getLayoutInflater().inflate(R.layout.playview_breakpointtips, videoView, false);
			videoView.addView(mBreakpointTips);
		}
		TextView timeView = (TextView) mBreakpointTips.findViewById(R.id.playview_breakpointtips_time);
		timeView.setText("上次播放到 " + StringUtils.generateTime(time));
		mBreakpointTips.findViewById(R.id.playview_breakpointtips_jump).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBreakpointTips.setVisibility(View.GONE);
				// Jumping seeks the player and clears the on-screen danmaku, which belong to the
				// old position.
				seekTo(time);
				mExtraMedia.seekTanmu(time);
			}
		});
		mBreakpointTips.findViewById(R.id.playview_breakpointtips_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBreakpointTips.setVisibility(View.GONE);
			}
		});
		mBreakpointTips.setVisibility(View.VISIBLE);
	}

	/**
	 * 离开：把播放位置、时间和专辑中播放的视频交回调用者
	 */
	private void finishPlay() {
		// Completed: the saved position resets to 0. Prepared, playing or paused: the current
		// position is saved. Loading or failed: playedTime keeps its earlier value.
		if (mCurrentState == STATE_PLAYBACK_COMPLETED) {
			mVideo.setPlayedTime(0);
		} else if (isInPlaybackState()) {
			mVideo.setPlayedTime(getCurrentPosition());
		}
		mVideo.setLastPlayTime(System.currentTimeMillis());
		// An album remembers which entry was playing, so the next visit starts there.
		if (mExtraMedia.isAlbum()) {
			mVideo.setPlayedVideoID(mPlayingVideo.getId());
		}
		// The player is released before the result is sent and the page finishes.
		release(false, false);
		Intent data = new Intent();
		data.putExtra("video", mVideo);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// super isn't called; finishPlay sets the result and finishes the page itself, so the back
		// key and the controller's close share one path.
		finishPlay();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses only when something is playing; pause also moves mCurrentState to STATE_PAUSED.
		if (isPlaying()) {
			pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending moves are removed first so the handler never touches views after destruction;
		// release is told the surface is gone, so it leaves the SurfaceView alone.
		mHandler.removeMessages(TANMU_MOVE);
		mMediaController.release();
		release(false, true);
	}

	/******************************* SurfaceHolder.Callback *******************************/

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Stored so that play can attach a player created later.
		mSurfaceHolder = holder;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mMediaPlayer != null) {
			mMediaPlayer.surfaceChanged(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		// The player's display is cleared while the surface is gone.
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}

	/******************************* MediaPlayerControl *******************************/

	@Override
	public void start() {
		// Does nothing until the player is prepared; onPrepared calls this once preparation ends.
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}
	}

	@Override
	public void pause() {
		// The state changes to PAUSED only when the player was actually playing.
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
	}

	@Override
	public int getDuration() {
		// These getters return 0 whenever isInPlaybackState is false, including while loading and
		// after release.
		if (isInPlaybackState()) {
			return mMediaPlayer.getDuration();
		}
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void seekTo(int pos) {
		// Before preparation the position is stored and applied in onPrepared; a stored 0 means no
		// seek.
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo(pos);
		} else {
			mSeekWhenPrepared = pos;
		}
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	@Override
	public int getBufferTime() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getBufferTime();
		}
		return 0;
	}

	@Override
	public boolean canPause() {
		// Live streams can't be paused or sought.
		return !mExtraMedia.isLive();
	}

	@Override
	public boolean canSeekBackward() {
		return !mExtraMedia.isLive();
	}

	@Override
	public boolean canSeekForward() {
		return !mExtraMedia.isLive();
	}

	/**
	 * 停止并丢弃播放器；isClearSurface时（画面还在）把画面清掉
	 */
	@Override
	public void release(boolean isClearSurface, boolean isSurfaceDestroyed) {
		// The reference is dropped, so isInPlaybackState turns false and the surface callbacks no
		// longer reach the stopped player.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer = null;
		}
		mCurrentState = STATE_IDLE;
		// The picture is cleared only while the surface still exists: onDestroy passes
		// isSurfaceDestroyed as true, and playAlbumVideo asks for a clear.
		if (isClearSurface && !isSurfaceDestroyed) {
			mSurfaceView.setVisibility(View.INVISIBLE);
			mSurfaceView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setQuality(String path, int current_position) {
		play(path, current_position);
	}

	@Override
	public void restart() {
		// Replays the last URL from 0.
		play(mCurrentPath, 0);
	}

	@Override
	public boolean isInPlaybackState() {
		return mMediaPlayer != null && mCurrentState != STATE_ERROR
				&& mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
	}

	@Override
	public int getCurrentState() {
		return mCurrentState;
	}

	/**
	 * 移动所有弹幕，移出左边的去掉；还有弹幕就接着移动
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TANMU_MOVE) {
				// Walks backwards so that removeViewAt doesn't shift children not yet visited.
				// Each pass moves every comment 3 dp left; at density 2 that is 6 px every 30 ms,
				// about 200 px a second.
				for (int i = mTanmuContainer.getChildCount() - 1; i >= 0; i--) {
					View child = mTanmuContainer.getChildAt(i);
					child.setTranslationX(child.getTranslationX() - dip2px(3));
					// A comment is removed once its right edge passes the container's left edge,
					// using the width that sendTanmu measured.
					if (child.getTranslationX() + child.getMeasuredWidth() < 0) {
						mTanmuContainer.removeViewAt(i);
					}
				}
				// The loop reschedules itself only while comments remain; an empty container ends
				// it until sendTanmu or ResumeTanmu starts it again.
				if (mTanmuContainer.getChildCount() > 0) {
					sendEmptyMessageDelayed(TANMU_MOVE, TANMU_MOVE_TIME);
				}
			}
		}
	};

	/**
	 * ExtraMedia不能由本Activity实现（Activity.getTitle()是final），由这个对象实现
	 */
	private MediaController.ExtraMedia mExtraMedia = new MediaController.ExtraMedia() {

		@Override
		public boolean isFavorite() {
			// A row matched by id and type counts as a favorite when its favorite value, a
			// timestamp, is above 0.
			VideoInfoDao videoInfoDao = OPlayerApplication.getDaoSession(PlayActivity.this).getVideoInfoDao();
			VideoInfo videoInfo = videoInfoDao.getVideoInfo(mVideo.getId(), mVideo.getType());
			return videoInfo != null && videoInfo.getFavorite() > 0;
		}

		/**
		 * 收藏记收藏的时间，取消记0；还没存过的视频（如搜索结果）先存下
		 */
		@Override
		public void changeFavorite() {
			VideoInfoDao videoInfoDao = OPlayerApplication.getDaoSession(PlayActivity.this).getVideoInfoDao();
			VideoInfo videoInfo = videoInfoDao.getVideoInfo(mVideo.getId(), mVideo.getType());
			// With no stored row, mVideo is saved first and read back, so the toggle has a row to
			// update.
			if (videoInfo == null) {
				videoInfoDao.updateOrInsert(mVideo);
				videoInfo = videoInfoDao.getVideoInfo(mVideo.getId(), mVideo.getType());
			}
			// Toggles the value: a set timestamp becomes 0, and 0 becomes the current time in
			// milliseconds.
			videoInfo.setFavorite(videoInfo.getFavorite() > 0 ? 0 : System.currentTimeMillis());
			videoInfoDao.update(videoInfo);
		}

		@Override
		public String getTitle() {
			// The playing entry's title, so an album shows the current entry rather than the
			// album.
			return mPlayingVideo.getTitle();
		}

		@Override
		public void seekTanmu(long pos) {
			// Clears every comment on screen; none is replayed for the new position.
			mTanmuContainer.removeAllViews();
		}

		@Override
		public void pauseTanmu(long pos) {
			// Stops the scroll; the comments stay where they are.
			isTanmuMoving = false;
			mHandler.removeMessages(TANMU_MOVE);
		}

		@Override
		public void openTanmu(boolean isOpen, long pos) {
			// Opening only shows the layer; closing also stops the scroll and drops every comment.
			if (isOpen) {
				mTanmuContainer.setVisibility(View.VISIBLE);
			} else {
				mHandler.removeMessages(TANMU_MOVE);
				mTanmuContainer.removeAllViews();
				mTanmuContainer.setVisibility(View.GONE);
			}
		}

		/**
		 * 弹幕从右边进入，向左移出；字号1、2、3为小、中、大
		 */
		@Override
		public void sendTanmu(MessageIo messageIo) {
			TextView textView = new TextView(PlayActivity.this);
			textView.setText(messageIo.getContent());
			// The color must be a string Color.parseColor accepts, such as "#ffff0000"; otherwise
			// it throws IllegalArgumentException.
			textView.setTextColor(Color.parseColor(messageIo.getColor()));
			// Font 1, 2 and 3 give 14, 18 and 22 sp.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10 + 4 * messageIo.getFont());
			textView.setSingleLine(true);
			textView.setShadowLayer(2, 1, 1, Color.BLACK);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 分四行轮流显示
			lp.topMargin = mTanmuLine * dip2px(30) + dip2px(10);
			mTanmuLine = (mTanmuLine + 1) % 4;
			// 弹幕层可能刚显示还没有宽度，从视频的右边开始
			textView.measure(0, 0);
			textView.setTranslationX(mSurfaceView.getWidth());
			mTanmuContainer.addView(textView, lp);
			if (isTanmuMoving) {
				// Removing before sending keeps a single move chain; two chains would double the
				// speed.
				mHandler.removeMessages(TANMU_MOVE);
				mHandler.sendEmptyMessage(TANMU_MOVE);
			}
		}

		@Override
		public void ResumeTanmu(long pos, int velocity) {
			// Keeps the same single move chain as sendTanmu.
			isTanmuMoving = true;
			mHandler.removeMessages(TANMU_MOVE);
			mHandler.sendEmptyMessage(TANMU_MOVE);
		}

		@Override
		public void openKeyBoard(boolean isOpen) {
			isKeyBoardOpen = isOpen;
		}

		@Override
		public void changeOrientation() {
			// Requests the opposite of the current orientation.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

		@Override
		public boolean isPlayBack() {
			// These type checks use mVideo, so an album stays an album while one of its entries
			// plays.
			return mVideo.getType() == TypeInfo.TYPE_PLAYBACK;
		}

		@Override
		public boolean isAlbum() {
			return mVideo.getType() == TypeInfo.TYPE_ALBUM;
		}

		@Override
		public boolean isLive() {
			return mVideo.getType() == TypeInfo.TYPE_LIVE;
		}

		@Override
		public boolean isNativeVideo() {
			return false;
		}

		@Override
		public void showOrHiddenAlbumWindow() {
			// The album and quality panels are exclusive: opening one hides the other.
			if (mAlbumListLayout.getVisibility() == View.VISIBLE) {
				mAlbumListLayout.setVisibility(View.GONE);
			} else {
				mStreamListLayout.setVisibility(View.GONE);
				mAlbumListLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void showOrHiddenStreamListWindow() {
			if (mStreamListLayout.getVisibility() == View.VISIBLE) {
				mStreamListLayout.setVisibility(View.GONE);
			} else {
				mAlbumListLayout.setVisibility(View.GONE);
				mStreamListLayout.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * 本应用没有DLNA控制点，也连不到渲染设备，只做提示
		 */
		@Override
		public void showOrHiddenDlnaWindow() {
			mToast.setText("没有可连接的投屏设备");
			mToast.show();
		}

		@Override
		public void showOpeTanmuDialog(boolean isOpen) {
			mToast.setText(isOpen ? "弹幕已开启" : "弹幕已关闭");
			mToast.show();
		}

		@Override
		public void close() {
			// Takes the same path as the back key.
			finishPlay();
		}

		/**
		 * 弹幕键盘收起后，接着播放发弹幕时暂停的视频
		 */
		@Override
		public void touch_resume() {
			isKeyBoardOpen = false;
			// Resumes only a paused video, restarting playback and the danmaku scroll together.
			if (mCurrentState == STATE_PAUSED) {
				start();
				ResumeTanmu(getCurrentPosition(), 2);
			}
		}
	};

	private int dip2px(float dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		// Truncates toward zero: 3 dp at density 1.5 is 4.5, which gives 4 px.
		return (int) (dipValue * scale);
	}
}
