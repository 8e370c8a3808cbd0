/*
 * App-side video entity that extends a base video class and adds list-selection state plus its own
 * copies of several display fields. It converts to and from the helper SDK's Video by copying
 * fourteen fields one by one in each direction. clone gives a field-by-field copy for callers that
 * need an independent object.
 */
package com.nordarex.yzvideo.yzvideo.entity;

import java.io.Serializable;

public class Video extends com.nordarex.wfsimope.entity.Video implements Serializable , Cloneable{

	public Video() { }

	/**
	 * Copies fourteen fields from the SDK object; checked stays false. A null argument throws
	 * NullPointerException on the first getter.
	 */
	public Video(com.nordarex.wsviewhelpersdk.entity.Video video) {
		setId(video.getId());
		setType(video.getType());
		setTitle(video.getTitle());
		setDescription(video.getDescription());
		setPic(video.getPic());
		setUploadTime(video.getUploadTime());
		setCount(video.getCount());
		setLiveStartTime(video.getLiveStartTime());
		setCreateTime(video.getCreateTime());
		setDuration(video.getDuration());
		setPlayCount(video.getPlayCount());

		setPathID(video.getPathID());
		setOrderNo(video.getOrderNo());
		setStatus(video.getStatus());
	}


	/**
	 * Builds a new SDK object on each call with the same fourteen fields; the checked flag is not
	 * carried over.
	 */
	public com.nordarex.wsviewhelpersdk.entity.Video getVideo(){
		com.nordarex.wsviewhelpersdk.entity.Video video = new com.nordarex.wsviewhelpersdk.entity.Video();
		video.setId(getId());
		video.setType(getType());
		video.setTitle(getTitle());
		video.setDescription(getDescription());
		video.setPic(getPic());
		video.setUploadTime(getUploadTime());
		video.setCount(getCount());
		video.setLiveStartTime(getLiveStartTime());
		video.setCreateTime(getCreateTime());
		video.setDuration(getDuration());
		video.setPlayCount(getPlayCount());

		video.setPathID(getPathID());
		video.setOrderNo(getOrderNo());
		video.setStatus(getStatus());

		return video;
	}

	//多选
	private boolean checked = false ;
	private String liveStartTime;
	private String createTime;
	private int count;
	
	private int status;
	private String pic;
	private String uploadTime;
	
	/**
	 * Defaults to -1, but the converting constructor always overwrites it with the SDK object's
	 * value.
	 */
	private int pathID = -1 ;
	
	private int playCount;
		
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getLiveStartTime() {
		return liveStartTime;
	}

	public void setLiveStartTime(String liveStartTime) {
		this.liveStartTime = liveStartTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
	
	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}
	

	
	public int getPathID() {
		return pathID;
	}

	public void setPathID(int pathID) {
		this.pathID = pathID;
	}

	public int getPlayCount() {
		return playCount;
	}

	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		// Adds the played time and the checked flag to the base text, each on its own line.
		sb.append("已播放时间").append(getPlayedTime()).append('\n') ;
		sb.append("是否选中").append(checked).append('\n') ;
		return sb.toString();
	}
	
	@Override
	public Video clone() {
		Video video=null;
		try {
			video=(Video) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return  video;
	}
}
