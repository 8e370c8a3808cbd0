/*
 * Mutable, serializable record of one video's metadata and its playback history, with no logic
 * beyond getters, setters and a text dump. Every field is a primitive or a String, so the whole
 * record can go through Java serialization, for example as a serializable extra. Nothing checks
 * the values: ids, type, order and flags are stored exactly as set, and lastPlayTime keeps 0 until
 * someone sets it.
 */
package com.nordarex.wfsimope.entity;

import java.io.Serializable;

/**
 * 播放器使用的视频信息及播放记录
 */
public class Video implements Serializable {

	private int id;
	private int type;
	private String title;
	private String description;
	// 时长(秒)
	private int duration;
	private int orderNo;
	// 已播放位置(毫秒)
	private int playedTime;
	// 最后播放时间(毫秒时间戳)，0为未播放
	private long lastPlayTime;
	// 专辑中正在播放的视频ID
	private int playedVideoID;
	// 1为播放时提示从上次位置继续
	private int showChangeBreakpointTips;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}

	public int getPlayedTime() {
		return playedTime;
	}

	public void setPlayedTime(int playedTime) {
		this.playedTime = playedTime;
	}

	public long getLastPlayTime() {
		return lastPlayTime;
	}

	public void setLastPlayTime(long lastPlayTime) {
		this.lastPlayTime = lastPlayTime;
	}

	public int getPlayedVideoID() {
		return playedVideoID;
	}

	public void setPlayedVideoID(int playedVideoID) {
		this.playedVideoID = playedVideoID;
	}

	public int getShowChangeBreakpointTips() {
		return showChangeBreakpointTips;
	}

	public void setShowChangeBreakpointTips(int showChangeBreakpointTips) {
		this.showChangeBreakpointTips = showChangeBreakpointTips;
	}

	/**
	 * Writes one label-value line per field with no separator between label and value, so an id of
	 * 12 gives the line "ID12"; the result always ends with a newline.
	 */
	@Override
	public String toString() {
		// 每项一行；已播放时间由子类追加
		StringBuilder sb = new StringBuilder();
		sb.append("ID").append(id).append('\n');
		sb.append("类型").append(type).append('\n');
		sb.append("标题").append(title).append('\n');
		sb.append("描述").append(description).append('\n');
		sb.append("时长").append(duration).append('\n');
		sb.append("排序").append(orderNo).append('\n');
		sb.append("最后播放时间").append(lastPlayTime).append('\n');
		sb.append("播放视频ID").append(playedVideoID).append('\n');
		sb.append("断点提示").append(showChangeBreakpointTips).append('\n');
		return sb.toString();
	}
}
