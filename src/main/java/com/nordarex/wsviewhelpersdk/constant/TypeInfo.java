/*
 * Holds the integer request types 0 through 4: folder, video, album, live and playback.
 */
package com.nordarex.wsviewhelpersdk.constant;

/**
 * 请求类型
 * 
 */
@SuppressWarnings("unused")
public final class TypeInfo {

	public final static int TYPE_FOLDER = 0; // 显示文件夹

	public final static int TYPE_VIDEO = 1; // 显示视频
	public final static int TYPE_ALBUM = 2; // 显示相册

	public final static int TYPE_LIVE = 3; // 直播

	public final static int TYPE_PLAYBACK = 4; // 回放

}
