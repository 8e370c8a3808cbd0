package com.nordarex.yzvideo.yzvideo.constant;

import java.io.File;

public class Constant {
	
	public static final String SERVER_PATH = "http://app01.server.example:8080";
	public static final String PACKAGE_NAME = "com.nordarex.yzvideo";


    public static final String VERSION_CONTROL = SERVER_PATH + "/api/upgrade!versionUpgrade.action";

	public static final String VER = "1.1";
	
	/**
	 * Absolute path to this app's shared preferences file. It holds only while PACKAGE_NAME equals
	 * the installed package, for example
	 * /data/data/com.nordarex.yzvideo/shared_prefs/updateVersion.xml.
	 */
	public static final String UPDATE_VERSION = File.separator + "data"+ File.separator + "data" + File.separator
			+ PACKAGE_NAME + File.separator + "shared_prefs" + File.separator
			+ "updateVersion.xml";
	
	public static final int DEFAULT_NUM = 16;
	public static final int SEARCH_ALL_DEFAULT_NUM = 3;

	public static final int VIDEOS_DEFAULT_NUM = 4;
	
	//直播状态
	public static final int STATUS_LIVE_BEFORE = 0;//直播前
	public static final int STATUS_LIVE_LIVING = 1;//直播中
	public static final int STATUS_LIVE_FINISH = 2;//直播结束
	public static final int STATUS_LIVE_NOSIGNAL= 3;//直播无信号结束
	
	/**
	 * 测试账号
	 */
	public static final String TEST_ACCOUNT = "YOUR_TEST_ACCOUNT";
	public static final String TEST_PASS = "YOUR_TEST_PASSWORD";
	
	
	public static final int TYPE_WELCOME = 0;
	public static final int TYPE_ABOUT = 1;
}
