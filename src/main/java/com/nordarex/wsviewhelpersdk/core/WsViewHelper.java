/*
 * Single shared entry point for all server calls. init stores the configuration and builds the one
 * Client, and every other public method calls checkConfiguration first, which throws until init
 * has run. A successful login stores the token, and each call creates a fresh per-feature helper
 * with the current mTokenID. Search, content and play-info calls wrap the caller's listener so
 * that an ERROR_UNAUTHORIZED failure triggers one login and one retry with the new token when
 * auto-login is configured. The retried flag limits this to a single retry per original request.
 */
package com.nordarex.wsviewhelpersdk.core;

import android.util.Log;

import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;
import com.nordarex.wsviewhelpersdk.entity.SmoInfo;
import com.nordarex.wsviewhelpersdk.http.Client;
import com.nordarex.wsviewhelpersdk.listener.OnGetUpgradeInfoCompleteListener;
import com.nordarex.wsviewhelpersdk.listener.OnGetVideoCompleteListener;
import com.nordarex.wsviewhelpersdk.listener.OnLoginCompleteListener;
import com.nordarex.wsviewhelpersdk.listener.OnParSMOCompleteListener;

public class WsViewHelper {

	
	
	private static final String ERROR_NOT_INIT = "WsViewHelper must be init with configuration before using";
	
	private static final String TAG = "WsViewHelper";
	
	public static final String SERVER_PATH = "http://app01.videoservice.example:8080";
	public static final String VERSION = "1.1";
	/**
	 * Codes delivered to onFail. The search helper maps HTTP 400/401 to ERROR_UNAUTHORIZED and
	 * timeouts to ERROR_TIMEOUT, and the retry wrappers here react only to ERROR_UNAUTHORIZED.
	 */
	public static final int ERROR_NO_USER = 0;	//未定义
	public static final int ERROR_PASSWORD = 1; //password错误
	public static final int ERROR_TIMEOUT = 2;	//网络超时、无网络
	public static final int ERROR_UNAUTHORIZED = 3;	//未认证	
	public static final int ERROR_FORBIDDEN = 4;	//禁止访问
	public static final int ERROR_SERVER = 5;		//系统错误

	private Configuration configuration;
	/**
	 * The latest helper of each kind. It is kept so the next call of the same kind can detach its
	 * listener before a new helper replaces it.
	 */
	private LoginHelper loginHelper;
	private UpgradeHelper upgradeHelper;
	private VideoLibHelper videoLibHelper;
	private VideoAlbumHelper videoAlbumHelper;
	private VideoLiveHelper videoLiveHelper;
	private VideoSearchHelper videoSearchHelper;
	private ParseSMOHelper parseSMOHelper;
	private Client client;
	/**
	 * Token from the last successful login, null until then. It is read when each helper is
	 * constructed, so a request already started keeps whatever token it was built with.
	 */
	private String mTokenID;

	private WsViewHelper() {
	}

	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile WsViewHelper wsViewHelper;

	/**
	 * The outer check skips locking once the instance exists. The inner check, under the lock,
	 * stops two threads that both saw null from each creating an instance.
	 */
	public static WsViewHelper getInstance() {
		if (wsViewHelper == null) {
			synchronized (WsViewHelper.class) {
				if (wsViewHelper == null) {
					Log.e(TAG, "getInstance");
					wsViewHelper = new WsViewHelper();
				}
			}
		}
		return wsViewHelper;
	}

	/**
	 * Calling init again replaces both the configuration and the Client. Helpers created earlier
	 * keep the Client they were given.
	 */
	public void init(Configuration config) {
		if (config == null) {
			throw new IllegalArgumentException("configuration can't be null");
		}
		this.configuration = config;
		client = new Client(configuration.getConnectTimeOut(),
				configuration.getReadTimeOut());
	}

	/**
	 * 登录，异步
	 * @param onLoginCompleteListener
	 */
	public void login(
			OnLoginCompleteListener onLoginCompleteListener) {
		checkConfiguration();
		// Detaches the listener of the previous login helper before a new one replaces it.
		if(this.loginHelper != null){
			loginHelper.removeOnLoginCompleteListener();
		}
		//登录
		this.loginHelper = new LoginHelper(configuration.getUserName(), configuration.getPassword(), client);
		// Stores the token before notifying the caller, so requests made from inside
		// onLoginSuccess already carry it.
		LoginHelper.OnLoginCompleteListener onLoginCompleteListener_local = new LoginHelper.OnLoginCompleteListener() {
			
			@Override
			public void onLoginSuccess(String tokenID) {
				WsViewHelper.this.mTokenID = tokenID;
				if(onLoginCompleteListener != null){
					onLoginCompleteListener.onLoginSuccess();
				}
			}

			@Override
			public void onLoginFail(int errorNo, String errorMsg) {
				Log.e(TAG, "LoginFail:"+"errorNo"+errorNo+",errorMsg"+errorMsg);
				if(onLoginCompleteListener != null){
					onLoginCompleteListener.onLoginFail(errorNo, errorMsg);
				}
			}
		};
		loginHelper.setOnLoginCompleteListener(onLoginCompleteListener_local);
		
		this.loginHelper.loginAsync();
	}
	
	/**
	 * 获取职能文件夹列表。异步
	 * @param folderID
	 * @param start
	 * @param videoSize
	 * @param onGetVideoCompleteListener
	 */
	public void getFolderList(int folderID, int start, int videoSize,OnGetVideoCompleteListener onGetVideoCompleteListener){
		// Type codes for getVideo: 0 folder list, 1 video list, 2 album list, 3 live list, 4 album
		// info. pathID carries the folder or album ID and is 0 where it is unused.
		getVideo(0,folderID, start, videoSize, onGetVideoCompleteListener, false);
	}
	/**
	 * 获取视频列表。异步
	 * @param folderID
	 * @param start
	 * @param videoSize
	 * @param onGetVideoCompleteListener
	 */
	public void getVideoList(int folderID, int start, int videoSize,OnGetVideoCompleteListener onGetVideoCompleteListener){
		getVideo(1,folderID, start, videoSize, onGetVideoCompleteListener, false);
	}
	/**
	 * 获取视频专辑列表。异步
	 * @param start
	 * @param videoSize
	 * @param onGetVideoCompleteListener
	 */
	public void getAlbumList(int start, int videoSize, OnGetVideoCompleteListener onGetVideoCompleteListener){
		getVideo(2,0, start, videoSize, onGetVideoCompleteListener, false);
	}
	/**
	 * 获取视频专辑信息。异步
	 * @param albumID
	 * @param onGetVideoCompleteListener
	 */
	public void getAlbumInfo(int albumID, OnGetVideoCompleteListener onGetVideoCompleteListener){
		// start and videoSize are passed as 0 because getAlbumInfoAsync takes only the album ID.
		getVideo(4,albumID, 0, 0, onGetVideoCompleteListener, false);
	}
	/**
	 * 获取视频直播列表,未认证时若配置了自动登录则自动登录后重新请求,否则返回错误码ERROR_UNAUTHORIZED。异步
	 * @param start
	 * @param videoSize
	 * @param onGetVideoCompleteListener
	 */
	public void getLiveList(int start, int videoSize, OnGetVideoCompleteListener onGetVideoCompleteListener){
		getVideo(3,0, start, videoSize, onGetVideoCompleteListener, false);
	}
	
	/**
	 * 视频搜索，传入信息含义见VideoSearchHelper类，异步
	 * @param type
	 * @param keyword
	 * @param start
	 * @param videoSize
	 * @param onGetVideoCompleteListener
	 */
	public void search(final int type, final String keyword, final int start, final int videoSize, OnGetVideoCompleteListener onGetVideoCompleteListener) {
		// Public calls start with retried false, which allows one auto-login retry.
		search(type, keyword, start, videoSize, onGetVideoCompleteListener, false);
	}

	private void search(final int type, final String keyword, final int start, final int videoSize, final OnGetVideoCompleteListener onGetVideoCompleteListener, final boolean retried) {
		checkConfiguration();
		// Clears only this type's listener slot on the previous search helper, then a new helper
		// is built with the current token.
		if(this.videoSearchHelper != null){
			this.videoSearchHelper.removeOnSearchCompleteListener(type);
		}
		
		OnGetVideoCompleteListener onGetVideoCompleteListener_local = new OnGetVideoCompleteListener() {
			
			@Override
			public void onSuccess(ResponseInfo result) {
					if(onGetVideoCompleteListener != null){
						onGetVideoCompleteListener.onSuccess(result);
					}
			}
			
			@Override
			public void onFail(int errorNo, String errorMsg) {
				//如果是认证出错，并且允许自动登录，那么自动登录，并请求获取数据（只重试一次）
				if(configuration.isAutoLogin() && errorNo == ERROR_UNAUTHORIZED && !retried){
					// Uses a separate LoginHelper so that the helper owned by login() and its
					// listener are left alone.
					LoginHelper loginHelper_tmp = new LoginHelper(configuration.getUserName(), configuration.getPassword(), client);
					
					LoginHelper.OnLoginCompleteListener onLoginCompleteListener_local_tmp = new LoginHelper.OnLoginCompleteListener() {
						@Override
						public void onLoginSuccess(String tokenID) {
							// The token must be stored before the retry because the retry builds
							// its helper from mTokenID. With retried true, a second unauthorized
							// result goes straight to the caller. If the caller's listener is
							// null, no retry is made.
							mTokenID = tokenID;
							if(onGetVideoCompleteListener != null){
								//重新请求
								search(type, keyword, start, videoSize, onGetVideoCompleteListener, true);
							}
						}
						@Override
						public void onLoginFail(int errorNo, String errorMsg) {
							// A failed re-login is reported with the login's own error code and
							// message, not the original ERROR_UNAUTHORIZED.
							if(onGetVideoCompleteListener != null){
								onGetVideoCompleteListener.onFail(errorNo, errorMsg);
							}
						}
					};
					loginHelper_tmp.setOnLoginCompleteListener(onLoginCompleteListener_local_tmp);
					//登录,然后再重新请求
					loginHelper_tmp.loginAsync();
				}else{
					if(onGetVideoCompleteListener != null){
						onGetVideoCompleteListener.onFail(errorNo, errorMsg);
					}
				}
			}
		};
		
		//video
		this.videoSearchHelper = new VideoSearchHelper(client, mTokenID);
		// The listener must be set before searchAsync, since the completion callback reads that
		// slot when the response arrives.
		videoSearchHelper.setOnSearchCompleteListener(type, onGetVideoCompleteListener_local);
		videoSearchHelper.searchAsync(type, keyword, start, videoSize);
	}
	
	/**
	 * 获取系统更新信息
	 * @param onGetUpgradeInfoCompleteListener
	 */
	public void getUpgradeInfo(OnGetUpgradeInfoCompleteListener onGetUpgradeInfoCompleteListener){
		checkConfiguration();
		// The upgrade lookup has no auto-login retry, and the caller's listener goes straight to
		// the helper.
		if(this.upgradeHelper != null){
			this.upgradeHelper.removeOnGetUpgradeInfoCompleteListener();
		}
		this.upgradeHelper = new UpgradeHelper(client);
		this.upgradeHelper.setOnGetUpgradeInfoCompleteListener(onGetUpgradeInfoCompleteListener);
		this.upgradeHelper.getUpdateInfoAsync();
	}
	
	/**
	 * 获取播放信息
	 * @param videoID
	 * @param isLive 是否直播
	 * @param onParSMOCompleteListener
	 */
	public void getSMOInfo(final int videoID,final boolean isLive,OnParSMOCompleteListener onParSMOCompleteListener){
		getSMOInfo(videoID, isLive, onParSMOCompleteListener, false);
	}

	private void getSMOInfo(final int videoID,final boolean isLive,final OnParSMOCompleteListener onParSMOCompleteListener,final boolean retried){
		checkConfiguration();
		if(this.parseSMOHelper != null){
			parseSMOHelper.removeOnParSMOCompleteListener();
		}
		// Built with the token current at this moment. A retry re-enters this method, which
		// detaches this helper's listener and builds another helper with the refreshed token.
		this.parseSMOHelper = new ParseSMOHelper(client, mTokenID);
		
		OnParSMOCompleteListener onParSMOCompleteListener_local = new OnParSMOCompleteListener() {
			
			@Override
			public void onSuccess(SmoInfo smoInfo) {
					if(onParSMOCompleteListener != null){
						onParSMOCompleteListener.onSuccess(smoInfo);
					}
			}
			
			@Override
			public void onFail(int errorNo, String errorMsg) {
				//如果是认证出错，并且允许自动登录，那么自动登录，并请求获取数据（只重试一次）
				if(configuration.isAutoLogin() && errorNo == ERROR_UNAUTHORIZED && !retried){
					LoginHelper loginHelper_tmp = new LoginHelper(configuration.getUserName(), configuration.getPassword(), client);
					
					LoginHelper.OnLoginCompleteListener onLoginCompleteListener_local_tmp = new LoginHelper.OnLoginCompleteListener() {
						@Override
						public void onLoginSuccess(String tokenID) {
							mTokenID = tokenID;
							if(onParSMOCompleteListener != null){
								//重新请求
								getSMOInfo(videoID, isLive, onParSMOCompleteListener, true);
							}
						}
						@Override
						public void onLoginFail(int errorNo, String errorMsg) {
							if(onParSMOCompleteListener != null){
								onParSMOCompleteListener.onFail(errorNo, errorMsg);
							}
						}
					};
					loginHelper_tmp.setOnLoginCompleteListener(onLoginCompleteListener_local_tmp);
					//登录,然后再重新请求
					loginHelper_tmp.loginAsync();
				}else{
					if(onParSMOCompleteListener != null){
						onParSMOCompleteListener.onFail(errorNo, errorMsg);
					}
				}
			}
		};
		// The listener is attached before parSMOAsync starts the request, so the result has
		// somewhere to go.
		parseSMOHelper.setOnParSMOCompleteListener(onParSMOCompleteListener_local);
		parseSMOHelper.parSMOAsync(videoID, isLive);
	}
	/************************************工具方法***********************************************/
	private void getVideo(final int type,final int pathID,final int start, final int videoSize, final OnGetVideoCompleteListener onGetVideoCompleteListener, final boolean retried) {
		// Shared path for the four list calls and album info. It builds the single-retry wrapper,
		// then dispatches on type to a new helper of the matching kind carrying the current token.
		checkConfiguration();
		
		OnGetVideoCompleteListener onGetVideoCompleteListener_local = new OnGetVideoCompleteListener() {
			
			@Override
			public void onSuccess(ResponseInfo result) {
					if(onGetVideoCompleteListener != null){
						onGetVideoCompleteListener.onSuccess(result);
					}
			}
			
			@Override
			public void onFail(int errorNo, String errorMsg) {
				//如果是认证出错，并且允许自动登录，那么自动登录，并请求获取数据（只重试一次）
				if(configuration.isAutoLogin() && errorNo == ERROR_UNAUTHORIZED && !retried){
					LoginHelper loginHelper_tmp = new LoginHelper(configuration.getUserName(), configuration.getPassword(), client);
					
					LoginHelper.OnLoginCompleteListener onLoginCompleteListener_local_tmp = new LoginHelper.OnLoginCompleteListener() {
						@Override
						public void onLoginSuccess(String tokenID) {
							mTokenID = tokenID;
							if(onGetVideoCompleteListener != null){
								//重新请求
								getVideo(type, pathID, start, videoSize, onGetVideoCompleteListener, true);
							}
						}
						@Override
						public void onLoginFail(int errorNo, String errorMsg) {
							if(onGetVideoCompleteListener != null){
								onGetVideoCompleteListener.onFail(errorNo, errorMsg);
							}
						}
					};
					loginHelper_tmp.setOnLoginCompleteListener(onLoginCompleteListener_local_tmp);
					//登录,然后再重新请求
					loginHelper_tmp.loginAsync();
				}else{
					if(onGetVideoCompleteListener != null){
						onGetVideoCompleteListener.onFail(errorNo, errorMsg);
					}
				}
			}
		};
		
		// Types 0 and 1 share the videoLibHelper field, and each detaches only its own listener
		// slot on the previous helper. A type outside 0 to 4 sends no request and never calls the
		// listener.
		if(type == 0){//folder
			if(this.videoLibHelper != null){
				this.videoLibHelper.removeOnGetFolderListCompleteListener();
			}
			this.videoLibHelper = new VideoLibHelper(client, mTokenID);
			this.videoLibHelper.setOnGetFolderListCompleteListener(onGetVideoCompleteListener_local);
			this.videoLibHelper.getFolderListAsync(pathID, start, videoSize);
		}else if(type == 1){//video
			if(this.videoLibHelper != null){
				this.videoLibHelper.removeOnGetVideoListCompleteListener();
			}
			this.videoLibHelper = new VideoLibHelper(client, mTokenID);
			this.videoLibHelper.setOnGetVideoListCompleteListener(onGetVideoCompleteListener_local);
			this.videoLibHelper.getVideoListAsync(pathID, start, videoSize);
		}else if(type == 2){//album
			if(this.videoAlbumHelper != null){
				this.videoAlbumHelper.removeOnGetAlbumListCompleteListener();
			}
			this.videoAlbumHelper = new VideoAlbumHelper(client, mTokenID);
			this.videoAlbumHelper.setOnGetAlbumListCompleteListener(onGetVideoCompleteListener_local);
			this.videoAlbumHelper.getAlbumListAsync(start, videoSize);
		}else if(type == 3){//live
			if(this.videoLiveHelper != null){
				this.videoLiveHelper.removeOnGetLiveListCompleteListener();
			}
			this.videoLiveHelper = new VideoLiveHelper(client, mTokenID);
			this.videoLiveHelper.setOnGetLiveListCompleteListener(onGetVideoCompleteListener_local);
			this.videoLiveHelper.getLiveListAsync(start, videoSize);
		}else if(type == 4){//album info
			if(this.videoAlbumHelper != null){
				this.videoAlbumHelper.removeOnGetAlbumInfoCompleteListener();
			}
			VideoAlbumHelper videoAlbumHelper = new VideoAlbumHelper(client, mTokenID);
			videoAlbumHelper.setOnGetAlbumInfoCompleteListener(onGetVideoCompleteListener_local);
			videoAlbumHelper.getAlbumInfoAsync(pathID);
		}
		
	}
	/**
	 * Guards every public call by throwing IllegalStateException until init has stored a
	 * configuration.
	 */
	private void checkConfiguration() {
		if (configuration == null) {
			throw new IllegalStateException(ERROR_NOT_INIT);
		}
	}
}
