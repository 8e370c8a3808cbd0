/*
 * Carries the details of an upgrade: a version string, an integer force flag, a description and an
 * update URL, set by the constructor and exposed only through getters.
 */
package com.nordarex.wsviewhelpersdk.entity;

public class UpgradeInfo {

	private String version;
	private int forceFlag;
	private String description;
	private String updateUrl;

	public UpgradeInfo(String version, int forceFlag, String description,
			String updateUrl) {
		this.version = version;
		this.forceFlag = forceFlag;
		this.description = description;
		this.updateUrl = updateUrl;
	}

	public String getVersion() {
		return version;
	}

	public int getForceFlag() {
		return forceFlag;
	}

	public String getDescription() {
		return description;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

}
