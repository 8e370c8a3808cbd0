/*
 * Presents one playback API over two engines: Android's MediaPlayer for ordinary sources, and
 * YzVideoView for sources containing ".m3u8" or ".hsm" or starting with "rtmp:". setDataSource
 * picks the engine and sets isNordarexPlayer, and later calls branch on that flag. Callbacks from
 * either engine come back to this object, which maps their codes onto its own MEDIA_INFO_ and
 * MEDIA_ERROR_ constants and forwards them to the app's listeners. A holder and screen-on flag set
 * early are stored and applied when the engine is created. The expected order is setDataSource,
 * prepareAsync, then start after onPrepared.
 */
package nativeInterface;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class NordarexMediaPlayer implements YzVideoView.YzOnCompletionListener,
		YzVideoView.YzOnPreparedListener, YzVideoView.YzOnErrorListener,
		YzVideoView.YzOnInfoListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
	private String TAG = "NordarexMediaPlayer";
	private MediaPlayer mMediaPlayer = null;
	private YzVideoView mYzVideoView = null;
	private String mDataSource;
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	/**
	 * Last percentage reported by MediaPlayer's buffering callback; it is never updated on the
	 * YzVideoView path.
	 */
	private int mBufferPercent;
	/**
	 * Recorded by setVideoScale and forwarded only to YzVideoView, while prepareAsync still loads
	 * with VIDEO_SCALE_STRETCH.
	 */
	public int mVideoLayout = VIDEO_SCALE_STRETCH;
	/**
	 * Stays false until setDataSource runs, so calls made earlier take the MediaPlayer branches.
	 */
	private boolean isNordarexPlayer;
	/**
	 * Kept so that a holder given before setDataSource is attached by initListener once an engine
	 * exists.
	 */
	private SurfaceHolder mDisplay;
	private boolean mScreenOnWhilePlaying;
	private Context mContext;

	/**
	 * Info codes delivered to OnInfoListener. MEDIA_INFO_UNKNOWN below is the fallback for any
	 * engine code without a mapping.
	 */
	public static final int MEDIA_INFO_BUFFERING = 1;

    public static final int MEDIA_INFO_START = 2;


	/**
	 * Error codes delivered to OnErrorListener. MEDIA_ERROR_UNKNOWN is used when an engine code
	 * has no mapping.
	 */
	public static final int MEDIA_ERROR_IO = 1;

	public static final int MEDIA_ERROR_MALFORMED = 2;
	public static final int MEDIA_ERROR_UNKNOWN = 3;
	public static final int MEDIA_ERROR_UNSUPPORTED = 4;

	public static final int MEDIA_ERROR_NO_PLAY_OBJECT = 5;
	public static int MEDIA_INFO_UNKNOWN = 4;
    /**
     * Scale modes for setVideoScale; only YzVideoView receives them.
     */
    public static final int VIDEO_SCALE_ORIGIN = 0;

    public static final int VIDEO_SCALE_FIT = 1;

    public static final int VIDEO_SCALE_STRETCH = 2;

    public static final int MEDIA_INFO_TIME_OUT = 3;

	public NordarexMediaPlayer(Context context) {

		mContext = context;
		
	}

	/**
	 * Must be called before any playback method, because it creates the engine and fixes
	 * isNordarexPlayer. Null or blank input throws.
	 */
	public void setDataSource(String dataSource) {
		Log.e(TAG, "setDataSource:" + dataSource);
		mDataSource = dataSource;
		if (mDataSource == null || mDataSource.trim().equals("")) {
			throw new NullPointerException("dataSource can't be null");
		}
		// Example: a path ending in ".m3u8" goes to YzVideoView, while a local ".mp4" path or a
		// content URI goes to MediaPlayer.
		if (mDataSource.contains(".m3u8")||mDataSource.trim().contains(".hsm")||mDataSource.trim().startsWith("rtmp:")) {
			isNordarexPlayer = true;
			mYzVideoView = new YzVideoView(mContext);
			initListener();
		} else {
			isNordarexPlayer = false;
		
			mMediaPlayer = new MediaPlayer();
			initListener();
		}
	}

	/**
	 * Registers this object as the engine's listener and applies the stored screen-on flag and
	 * holder. The MediaPlayer branch also hands over the source, using the Context overload for
	 * content URIs so the content resolver opens them.
	 */
	private void initListener() {
		if (isNordarexPlayer) {
			mYzVideoView.setYzOnPreparedListener(this);
			mYzVideoView.setYzOnInfoListener(this);
			mYzVideoView.setYzOnCompletionListener(this);
			mYzVideoView.setYzOnErrorListener(this);
			mYzVideoView.setScreenOnWhilePlaying(mScreenOnWhilePlaying);
			if (mDisplay!=null) {
				mYzVideoView.setDisplay(mDisplay);
			}
		} else {
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(mScreenOnWhilePlaying);
			if (mDisplay!=null) {
				mMediaPlayer.setDisplay(mDisplay);
			}
			mMediaPlayer.setOnBufferingUpdateListener(this);
			try {
				if ("content".equals(Uri.parse(mDataSource).getScheme())) {
					mMediaPlayer.setDataSource(mContext,
							Uri.parse(mDataSource));
				} else {
					mMediaPlayer.setDataSource(mDataSource);
				}
			} catch (IOException e) {
				// With extra 0, onError's switch matches no case, so the app's error listener
				// receives MEDIA_ERROR_UNKNOWN.
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0);
			}
		}
	}

	/**
	 * Releases the MediaPlayer or drops the YzVideoView and nulls the field, so playback methods
	 * need a new setDataSource before they are used again.
	 */
	public void stop() {
		Log.e(TAG, "stop()");

		if (isNordarexPlayer) {
			if (mYzVideoView != null) {
				mYzVideoView.stop();
				mYzVideoView = null;
			}
		} else {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void prepareAsync() {
		if (mDataSource==null) {
			throw new NullPointerException("setDataSource should be invoked before");
		}
		if (isNordarexPlayer) {
			// YzVideoView starts loading here with fixed arguments and stretch scaling. Readiness
			// arrives later through onPrepared(YzVideoView).
			mYzVideoView.load(mDataSource, 0, 1000, VIDEO_SCALE_STRETCH);
		} else {
			// MediaPlayer readiness arrives through onPrepared(MediaPlayer), and start must wait
			// for it.
			mMediaPlayer.prepareAsync();

		}
	}

	public void start() {
		// Only guards against a missing source; it does not check that preparation has finished.
		if (mDataSource==null) {
			throw new NullPointerException("setDataSource should be invoked before");
		}
		if (isNordarexPlayer) {
			mYzVideoView.start();
		} else {
			mMediaPlayer.start();
		}
	}

	public void pause() {
		if (isNordarexPlayer) {
			mYzVideoView.pause();
		} else {
			mMediaPlayer.pause();

		}
	}

	public int getDuration() {
		if (isNordarexPlayer) {
			return mYzVideoView.getDuration();
		} else {
			Log.e(TAG, "getDuration");

			return mMediaPlayer.getDuration();
		}
	}

	public int mDuration;

	public int getCurrentPosition() {
		if (isNordarexPlayer) {
			return mYzVideoView.getCurrentPosition();
		} else {
			
			return mMediaPlayer.getCurrentPosition();
		}
	}

	public void setDisplay(SurfaceHolder surfaceHolder) {
		// Stored even before an engine exists, so initListener can attach it later.
		mDisplay = surfaceHolder;
		if (isNordarexPlayer&&mYzVideoView != null) {
			mYzVideoView.setDisplay(mDisplay);
		}
		else if (!isNordarexPlayer&&mMediaPlayer != null) {
			mMediaPlayer.setDisplay(mDisplay);
		}
	}

	public void seekTo(int msec) {
		if (isNordarexPlayer) {
			mYzVideoView.seekTo(msec);
		} else {
			mMediaPlayer.seekTo(msec);
		}
	}
	/**
	 * Reports the end of a MediaPlayer seek as MEDIA_INFO_START, the same code as buffering end,
	 * so listeners can treat both as playback resuming.
	 */
	private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Log.v("UI", "onSeekComplete");
			if (mOnInfoListener!=null) {
				mOnInfoListener.onInfo(NordarexMediaPlayer.this,MEDIA_INFO_START);
			}
		}
	};

	public int getVideoWidth() {
		Log.e(TAG, "getVideoWidth");
		
		if (isNordarexPlayer) {
			return mYzVideoView.getVideoWidth();
		} else {

			return mMediaPlayer.getVideoWidth();
		}
	}

	public int getVideoHeight() {
		if (isNordarexPlayer) {
			return mYzVideoView.getVideoHeight();
		} else {
			return mMediaPlayer.getVideoHeight();
		}
	}

	/**
	 * Returns milliseconds buffered beyond the play position. On the MediaPlayer path, 50 percent
	 * of a 200000 ms duration is 100000, and minus position 60000 that gives 40000. Multiplying
	 * before dividing means integer truncation only affects the last step.
	 */
	public int getBufferTime() {
		if (isNordarexPlayer) {
			return mYzVideoView.getBufTime();
		} else {
			return mBufferPercent*mMediaPlayer.getDuration()/100-(mMediaPlayer.getCurrentPosition());
		}
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		mScreenOnWhilePlaying=screenOn;
		if (isNordarexPlayer&&mYzVideoView != null) {
			mYzVideoView
					.setScreenOnWhilePlaying(mScreenOnWhilePlaying);
		} 
		else if (!isNordarexPlayer&&mMediaPlayer != null) {
			mMediaPlayer
			.setScreenOnWhilePlaying(mScreenOnWhilePlaying);
		}
	}

	/**
	 * Values of VIDEO_SCALE_STRETCH or higher are clamped to it, so 5 becomes 2. On the
	 * MediaPlayer path the value is only stored.
	 */
	public void setVideoScale(int videoLayout) {
		mVideoLayout=videoLayout;
		if (isNordarexPlayer&&mYzVideoView != null) {
			if (videoLayout >= VIDEO_SCALE_STRETCH) {
				mYzVideoView.setVideoScale(VIDEO_SCALE_STRETCH);
			} else {
				mYzVideoView.setVideoScale(videoLayout);
			}
		}
	}

	/**
	 * Returns false when neither engine exists, such as before setDataSource or after stop.
	 */
	public boolean isPlaying() {
		if (isNordarexPlayer&&mYzVideoView != null) {
			return mYzVideoView.isPlaying();
		} else if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}

	/**
	 * Interface definition for a callback to be invoked when playback of a
	 * media source has completed.
	 */
	public interface OnCompletionListener {
		/**
		 * Called when the end of a media source has been reached during
		 * playback.
		 */
		void onCompletion(NordarexMediaPlayer mp);
	}

	/**
	 * The callback that is invoked when the media source is ready for playback.
	 */
	public interface OnPreparedListener {
		/**
		 * Called when the media file is ready for playback.
		 */
		void onPrepared(NordarexMediaPlayer mp);
	}

	/**
	 * Interface definition of a callback to be invoked to communicate some info
	 * and/or warning about the media or its playback.
	 */
	public interface OnInfoListener {
		/**
		 * Called to indicate an info or a warning.
		 * 
		 * @param what
		 *            the type of info or warning.
		 */
		void onInfo(NordarexMediaPlayer mp, int what);
	}

	/**
	 * This class always passes an empty string as msg.
	 */
	public interface OnErrorListener {
		/**
		 * Called to indicate an error.
		 * 
		 * @param what
		 *            the type of error that has occurred.
		 */
		void onError(NordarexMediaPlayer mp, int what, String msg);
	}

	/**
	 * Completion callbacks from both engines are forwarded to the same app listener.
	 */
	@Override
	public void onCompletion(YzVideoView yzVideoView) {
		if (mOnCompletionListener!=null) {
			mOnCompletionListener.onCompletion(NordarexMediaPlayer.this);
		}
	}

	@Override
	public void onError(YzVideoView yzVideoView, int what) {
		Log.e(TAG, "onError:"+what);
		// Engine codes without a case below reach the listener as MEDIA_ERROR_UNKNOWN, with no
		// message text.
		int error=MEDIA_ERROR_UNKNOWN;
		// 将播放器内部错误码转换为本类的错误码
		switch (what) {
		case 1:
			error = MEDIA_ERROR_MALFORMED;
			break;
		case 23:
			error = MEDIA_ERROR_UNSUPPORTED;
			break;
		case 26:
			error = MEDIA_ERROR_NO_PLAY_OBJECT;
			break;
		default:
			break;
		}
		if (mOnErrorListener!=null) {
			mOnErrorListener.onError(NordarexMediaPlayer.this,error,"");
		}
	}

	@Override
	public void onInfo(YzVideoView yzVideoView, int what) {
		// Codes other than 52, 54 and 28 reach the listener as MEDIA_INFO_UNKNOWN instead of being
		// dropped.
		int info=MEDIA_INFO_UNKNOWN;
		// 将播放器内部信息码转换为本类的信息码
		switch (what) {
		case 52:
			info = MEDIA_INFO_BUFFERING;
			break;
		case 54:
			info = MEDIA_INFO_START;
			break;
		case 28:
			info = MEDIA_INFO_TIME_OUT;
			break;
		default:
			break;
		}
		if (mOnInfoListener!=null) {
			mOnInfoListener.onInfo(NordarexMediaPlayer.this,info);
		}
	}

	@Override
	public void onPrepared(YzVideoView yzVideoView) {
		if (mOnPreparedListener!=null) {
			Log.e(TAG, this.toString());
			mOnPreparedListener.onPrepared(NordarexMediaPlayer.this);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mOnPreparedListener!=null) {
			mOnPreparedListener.onPrepared(NordarexMediaPlayer.this);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		int infoNO;
		// Buffering start and end map to MEDIA_INFO_BUFFERING and MEDIA_INFO_START, the same codes
		// the YzVideoView path emits. Returning true tells MediaPlayer the info was handled.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			infoNO = MEDIA_INFO_BUFFERING;
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			infoNO = MEDIA_INFO_START;
			break;
		default:
			infoNO = MEDIA_INFO_UNKNOWN;
		}
		if (mOnInfoListener!=null) {
			mOnInfoListener.onInfo(NordarexMediaPlayer.this,infoNO);
		}
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		int errorNo=MEDIA_ERROR_UNKNOWN;
		// The switch reads extra, not what, because MediaPlayer puts the specific cause there. A
		// timeout and an I/O failure both become MEDIA_ERROR_IO.
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			errorNo = MEDIA_ERROR_UNSUPPORTED;
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			errorNo = MEDIA_ERROR_MALFORMED;
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT: // 超时
			errorNo = MEDIA_ERROR_IO;
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			errorNo = MEDIA_ERROR_IO;
			break;
		}
		if (mOnErrorListener!=null) {
			mOnErrorListener.onError(NordarexMediaPlayer.this,errorNo,"");
		}
		// Returning false makes MediaPlayer also call its OnCompletionListener, so the app's
		// completion listener fires after an error.
		return false;
	}

	public void surfaceChanged(SurfaceHolder holder) {
		mDisplay=holder;
		if (isNordarexPlayer&&mYzVideoView != null) {
			mYzVideoView.surfaceChanged(mDisplay);
		}
		else if (!isNordarexPlayer&&mMediaPlayer != null) {
			// The MediaPlayer path swaps in the holder's Surface, while YzVideoView receives the
			// holder itself.
			mMediaPlayer.setSurface(holder.getSurface());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mOnCompletionListener!=null) {
			mOnCompletionListener.onCompletion(NordarexMediaPlayer.this);
		}
		
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.e(TAG, "onBufferingUpdate");
		// Only recorded for getBufferTime; no listener is notified.
		mBufferPercent=percent;
	}
}
