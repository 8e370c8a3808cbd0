/*
 * Defines the contract for an on-screen playback controller: a subclass is anchored to a view and
 * shown or hidden, optionally with a millisecond timeout. It drives playback through a
 * MediaPlayerControl, while an ExtraMedia supplies the title, favourite state, Tanmu actions,
 * orientation changes and the album, stream-list and DLNA windows. Both collaborators arrive only
 * through setMediaPlayer and setExtraMediaPlayer, so a subclass holds no player or extra-media
 * reference until those are called.
 */
package com.nordarex.wfsimope.controller;

import android.view.View;

import com.nordarex.wfsimope.entity.MessageIo;

public abstract class MediaController {

	/**
	 * Operations the controller issues to the underlying player. Positions and durations are ints,
	 * used by seekTo, getDuration and getCurrentPosition, and the canPause and canSeek queries
	 * tell the controller which actions the player allows.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferTime();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		void release(boolean isClearSurface, boolean isSurfaceDestroyed);

		/**
		 * 
		 * 更改播放链接
		 * 
		 * @param path
		 * @param current_position
		 */
		void setQuality(String path, int current_position);

		/**
		 * 
		 * 重新开始播放
		 * 
		 */
		void restart();

		boolean isInPlaybackState();

		int getCurrentState();
	}

	/**
	 * Callbacks for features beyond playback; isPlayBack, isAlbum, isLive and isNativeVideo report
	 * the kind of content being shown.
	 */
	public interface ExtraMedia {

		boolean isFavorite();

		String getTitle();

		void seekTanmu(long pos);

		void pauseTanmu(long pos);

		void openTanmu(boolean isOpen, long pos);

		void sendTanmu(MessageIo messageIo);

		void ResumeTanmu(long pos, int velocity);

		void openKeyBoard(boolean isOpen);

		void changeOrientation();

		boolean isPlayBack();

		boolean isAlbum();

		boolean isLive();

		boolean isNativeVideo();

		void showOrHiddenAlbumWindow();

		void showOrHiddenStreamListWindow();

		void showOrHiddenDlnaWindow();

		void changeFavorite();

		void showOpeTanmuDialog(boolean isOpen);

		void close();

		void touch_resume();
	}

	/**
	 * Set the view that acts as the anchor for the control view.
	 * 
	 * @param view
	 *            The view to which to anchor the controller when it is visible.
	 */
	public abstract void setAnchorView(View view);

	/**
	 * Show the controller on screen.
	 */
	public abstract void show();

	/**
	 * Show the controller on screen.
	 * 
	 * @param timeout
	 *            The timeout in milliseconds.
	 */
	public abstract void show(int timeout);

	/**
	 * Remove the controller from the screen.
	 */
	public abstract void hide();

	/**
	 * @return True if the controller is currently showing.
	 */
	public abstract boolean isShowing();

	/**
	 * Set the MediaPlayerControl.
	 * 
	 * @param player
	 *            This object will be called to control the media.
	 */
	public abstract void setMediaPlayer(MediaPlayerControl player);

	/**
	 * Set extra info to this controller.
	 * 
	 * @param pExtraMedia
	 *            The object providing extra media info and actions.
	 */
	public abstract void setExtraMediaPlayer(ExtraMedia pExtraMedia);

	public abstract void release();

}
