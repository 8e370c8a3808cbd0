/*
 * Plain holder for an update check result: version string, force flag, upgrade link, description
 * text and two int ids, each read and written through its own getter and setter.
 */
package com.nordarex.yzvideo.yzvideo.entity;

public class UpdateInfo {

	private String version;

	private int forceFlag;

	private String upgradeurl;

	private String description;

	/**
	 * Both ids are ints, so they read 0 until a setter is called.
	 */
	private int firstVsId;

	private int lastVsId;

	public int getFirstVsId() {
		return firstVsId;
	}

	public void setFirstVsId(int firstVsId) {
		this.firstVsId = firstVsId;
	}

	public int getLastVsId() {
		return lastVsId;
	}

	public void setLastVsId(int lastVsId) {
		this.lastVsId = lastVsId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUpgradeurl() {
		return upgradeurl;
	}

	public void setUpgradeurl(String upgradeurl) {
		this.upgradeurl = upgradeurl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getForceFlag() {
		return forceFlag;
	}

	public void setForceFlag(int forceFlag) {
		this.forceFlag = forceFlag;
	}

}
