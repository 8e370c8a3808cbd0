/*
 * Runs once at process start: it stores itself in a static field, logs the screen orientation,
 * sets up the shared image loader, opens the local database and starts crash reporting. init reads
 * the active user from the database. When one exists, it sets up WsViewHelper with that user's
 * name and password and records the user's id. The database master, session and user id are static
 * and shared by every caller. The master and session are created lazily on first request and
 * reused after that.
 */
package com.nordarex.yzvideo.yzvideo.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nordarex.wsviewhelpersdk.core.Configuration;
import com.nordarex.wsviewhelpersdk.core.WsViewHelper;
import com.tencent.bugly.crashreport.CrashReport;

import dao.nordarex.wsview.DaoMaster;
import dao.nordarex.wsview.DaoSession;
import dao.nordarex.wsview.User;
import dao.nordarex.wsview.UserDao;

public class OPlayerApplication extends Application {

	/**
	 * Set in onCreate, so getApplication and getContext return null before that runs and again
	 * after destory.
	 */
	private static OPlayerApplication mApplication;

	private static final String DB_NAME = "wsView";

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("mark", "landscape");
		} else if (this.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			Log.i("mark", "portrait");
		}
		init();

		//初始化bugly
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
	}

	private void init() {

		StorageUtils.getCacheDirectory(this);
		final int THREAD_POOL_SIZE = 3;
		// Uses three loader threads and a 15 * 1024 * 1024 = 15728640 byte memory cache. Cached
		// images are capped at 480x800, and the disk cache holds at most 100 files, named by MD5.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(THREAD_POOL_SIZE)
				.memoryCacheExtraOptions(480, 800)
				.diskCacheExtraOptions(480, 800, null).threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(15 * 1024 * 1024)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileCount(100).diskCacheFileNameGenerator(new Md5FileNameGenerator()).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
		Log.e("application", String.valueOf(java.lang.Runtime.getRuntime().maxMemory()));

		// The first call here opens or creates the "wsView" database, so later getDaoSession
		// callers reuse this session.
		DaoSession daoSession = OPlayerApplication.getDaoSession(getApplicationContext());
		UserDao userDao = daoSession.getUserDao();
		User user = userDao.getActiveUser();
        //有已登录用户时初始化WsViewHelper
		if(user != null){
			WsViewHelper wsViewHelper = WsViewHelper.getInstance();

			Configuration configuration = new Configuration.Builder()
					.userName(user.getUsername())
					.password(user.getPassword())
					.build();

			wsViewHelper.init(configuration);
			// Narrows the user's Long id to int before storing it.
			OPlayerApplication.setUserID(user.getId().intValue());
		}

	}


	public static OPlayerApplication getApplication() {
		return mApplication;
	}

	public static Context getContext() {
		return mApplication;
	}

	public void destory() {
		mApplication = null;
	}

	/**
	 * 获取数据库
	 */
	private static DaoMaster daoMaster;
	private static DaoSession daoSession;


	/**
	 * The context is used only on the first call; later calls return the cached master whatever
	 * context they pass.
	 */
	public static DaoMaster getDaoMaster(Context context) {
		if (daoMaster == null) {
			DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(context, DB_NAME, null);
			daoMaster = new DaoMaster(helper.getWritableDatabase());
		}
		return daoMaster;
	}

	/**
	 * Creates one session from the master and hands the same instance to every caller.
	 */
	public static DaoSession getDaoSession(Context context) {
		if (daoSession == null) {
			if (daoMaster == null) {
				daoMaster = getDaoMaster(context);
			}
			daoSession = daoMaster.newSession();
		}
		return daoSession;
	}


	/**
	 * -1 marks that no user id has been set.
	 */
	private static int userID=-1;


	public static void setUserID(int userID) {
		OPlayerApplication.userID = userID;
	}

	public static int getUserID() {
		return userID;
	}
}
