/*
 * Models one video entry as a serializable, cloneable bean of ids, text, times and counters. It
 * can be copied in two ways: the copy constructor copies field by field through the other object's
 * getters, while clone() makes a shallow copy of every field. toString renders a multi-line,
 * labelled dump for logging.
 */
package com.nordarex.wsviewhelpersdk.entity;

import java.io.Serializable;

public class Video implements Serializable,Cloneable {

	private int type;
	private int id;
	private String title;
	private String description;
	private String pic;
	private String uploadTime;
	private int duration;
	/**
	 * Starts at -1 rather than 0, so a Video built with the no-argument constructor has that value
	 * until setPathID is called.
	 */
	private int pathID = -1;
	private int playCount;

    private String createTime;
    private String liveStartTime;

    private int orderNo;
    private int status;

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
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

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Copies every field except createTime and liveStartTime, which stay null in the new object;
     * other is read through its getters, so it must be non-null.
     */
    public Video(Video other) {
		this.type = other.getType();
		this.id = other.getId();
		this.title = other.getTitle();
		this.description = other.getDescription();
		this.pic = other.getPic();
		this.uploadTime = other.getUploadTime();
		this.duration = other.getDuration();
		this.playCount = other.getPlayCount();
		this.pathID = other.getPathID();
        this.orderNo = other.getOrderNo();
        this.status = other.getStatus();
        this.count = other.getCount();
	}

	public Video() {
	}

	/**
	 * A fixed id keeps serialized Video objects readable across builds, as long as field changes
	 * remain compatible.
	 */
	private static final long serialVersionUID = -4524603068931974655L;

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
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

	/**
	 * Returns the same constant as getSerialVersionUID; both accessors exist side by side.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		// Prints one labelled line per field, each ending in a newline; createTime, liveStartTime,
		// orderNo, status and count are left out of the dump.
		final StringBuilder sb = new StringBuilder();
		sb.append("类型").append(type).append('\n');
		sb.append("ID:").append(id).append('\n');
		sb.append("标题:").append(title).append('\n');
		sb.append("介绍:").append(description).append('\n');
		sb.append("封面地址").append(pic).append('\n');
		sb.append("上传时间").append(uploadTime).append('\n');
		sb.append("时长").append(duration).append('\n');
		sb.append("所属目录").append(pathID).append('\n');
		sb.append("播放次数").append(playCount).append('\n');
		return sb.toString();
	}
	
	@Override
	public Video clone() {
		Video o = null;
		try {
			o = (Video) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
}
