/*
 * Stand-in for YzVideoView, the native playback engine (a renderer library, not part of this
 * code) that NordarexMediaPlayer uses for .m3u8, .hsm and rtmp sources. It keeps only the members
 * NordarexMediaPlayer calls and hands the source to android.media.MediaPlayer, reporting through
 * its four listeners with the engine's own codes that NordarexMediaPlayer maps:
 * info 52 buffering, 54 playing again, 28 time-out; errors 1 (malformed), 23 (unsupported),
 * 26 (no play object: the source can't be read). The engine's own buffering and scaling are not
 * reproduced: bufferTime and videoScale are not used.
 */
package nativeInterface;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Wraps one MediaPlayer that is its own listener for every callback, and passes each callback to
 * the matching Yz listener after mapping MediaPlayer codes to engine codes. load sets the source
 * and prepares asynchronously. Until onPrepared sets isPrepared, start, pause and seekTo do
 * nothing and the getters return 0; onError and stop clear the flag again. stop also releases the
 * MediaPlayer, so this instance can't load again. getBufTime takes the last buffering percent as a
 * share of the duration, less the position: 50% of 200000 ms at 60000 ms gives 40000.
 */
public class YzVideoView implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnSeekCompleteListener {
	private static final int INFO_BUFFERING = 52;
	private static final int INFO_PLAYING = 54;
	private static final int INFO_TIME_OUT = 28;

	private static final int ERROR_MALFORMED = 1;
	private static final int ERROR_UNSUPPORTED = 23;
	private static final int ERROR_NO_PLAY_OBJECT = 26;
	private static final int ERROR_UNKNOWN = 0;

	public interface YzOnPreparedListener {
		void onPrepared(YzVideoView yzVideoView);
	}

	public interface YzOnCompletionListener {
		void onCompletion(YzVideoView yzVideoView);
	}

	public interface YzOnErrorListener {
		void onError(YzVideoView yzVideoView, int what);
	}

	public interface YzOnInfoListener {
		void onInfo(YzVideoView yzVideoView, int what);
	}

	private MediaPlayer mMediaPlayer;
	private YzOnPreparedListener mOnPreparedListener;
	private YzOnCompletionListener mOnCompletionListener;
	private YzOnErrorListener mOnErrorListener;
	private YzOnInfoListener mOnInfoListener;
	private boolean isPrepared;
	private int mStartTime;
	private int mBufferPercent;

	public YzVideoView(Context context) {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	public void setYzOnPreparedListener(YzOnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setYzOnCompletionListener(YzOnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setYzOnErrorListener(YzOnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setYzOnInfoListener(YzOnInfoListener l) {
		mOnInfoListener = l;
	}

	/**
	 * Opens the source and prepares it; playback waits for start(). startTime (ms) is sought to once
	 * prepared; bufferTime (ms) and videoScale are not used.
	 */
	public void load(String path, int startTime, int bufferTime, int videoScale) {
		mStartTime = startTime;
		isPrepared = false;
		try {
			mMediaPlayer.setDataSource(path);
		} catch (IOException e) {
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(this, ERROR_NO_PLAY_OBJECT);
			}
			return;
		}
		mMediaPlayer.prepareAsync();
	}

	public void start() {
		if (isPrepared) {
			mMediaPlayer.start();
		}
	}

	public void pause() {
		if (isPrepared) {
			mMediaPlayer.pause();
		}
	}

	public void stop() {
		if (isPrepared) {
			mMediaPlayer.stop();
		}
		isPrepared = false;
		mMediaPlayer.release();
	}

	public boolean isPlaying() {
		return isPrepared && mMediaPlayer.isPlaying();
	}

	public int getDuration() {
		return isPrepared ? mMediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return isPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(int msec) {
		if (isPrepared) {
			mMediaPlayer.seekTo(msec);
		}
	}

	/**
	 * Buffered ms ahead of the playhead, from the last buffering percentage.
	 */
	public int getBufTime() {
		if (!isPrepared) {
			return 0;
		}
		return mBufferPercent * mMediaPlayer.getDuration() / 100 - mMediaPlayer.getCurrentPosition();
	}

	public int getVideoWidth() {
		return isPrepared ? mMediaPlayer.getVideoWidth() : 0;
	}

	public int getVideoHeight() {
		return isPrepared ? mMediaPlayer.getVideoHeight() : 0;
	}

	public void setDisplay(SurfaceHolder holder) {
		mMediaPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder) {
		mMediaPlayer.setDisplay(holder);
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		mMediaPlayer.setScreenOnWhilePlaying(screenOn);
	}

	public void setVideoScale(int videoScale) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		isPrepared = true;
		if (mStartTime > 0) {
			mMediaPlayer.seekTo(mStartTime);
		}
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(this);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		int info;
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			info = INFO_BUFFERING;
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			info = INFO_PLAYING;
			break;
		default:
			info = what;
		}
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(this, info);
		}
		return true;
	}

	/**
	 * A time-out is reported as info 28, as the engine does; other errors by their engine code.
	 * Returning true keeps MediaPlayer from calling onCompletion after the error.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		isPrepared = false;
		if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
			if (mOnInfoListener != null) {
				mOnInfoListener.onInfo(this, INFO_TIME_OUT);
			}
			return true;
		}
		int error;
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			error = ERROR_MALFORMED;
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			error = ERROR_UNSUPPORTED;
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			error = ERROR_NO_PLAY_OBJECT;
			break;
		default:
			error = ERROR_UNKNOWN;
		}
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(this, error);
		}
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(this);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mBufferPercent = percent;
	}

	/**
	 * The engine says "playing again" once a seek has landed.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(this, INFO_PLAYING);
		}
	}
}
