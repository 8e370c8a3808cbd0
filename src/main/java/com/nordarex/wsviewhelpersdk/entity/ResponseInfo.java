/*
 * Holds one batch of video results: a total size, the list of Video entries and a type code, all
 * set by the constructor and only read back through getters.
 */
package com.nordarex.wsviewhelpersdk.entity;

import java.util.ArrayList;

public class ResponseInfo {

	private int totalSize;
	private ArrayList<Video> result;
	private int type;

	public ResponseInfo(int totalSize,ArrayList<Video> result, int type) {
		this.totalSize = totalSize;
		this.result = result;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public ArrayList<Video> getResult() {
		return result;
	}

}
