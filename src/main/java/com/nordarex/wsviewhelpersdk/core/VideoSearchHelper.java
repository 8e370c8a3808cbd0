/*
 * Runs a paged keyword search on the server for one of three result kinds and passes the parsed
 * result to a listener kept for that kind. A caller registers a listener with
 * setOnSearchCompleteListener for a type, then calls searchAsync with the same type. The request
 * goes through the shared Client, and its completion callback picks the listener by type. On HTTP
 * 200 the JSON body becomes a ResponseInfo, with each entry decoded by the library, album or live
 * helper. Other status codes map to WsViewHelper error codes, and a result whose type has no
 * listener at completion time is dropped.
 */
package com.nordarex.wsviewhelpersdk.core;

import android.net.Uri;

import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;
import com.nordarex.wsviewhelpersdk.entity.Video;
import com.nordarex.wsviewhelpersdk.http.Client;
import com.nordarex.wsviewhelpersdk.listener.OnGetVideoCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSearchHelper {
	/***
	 * 视频搜索协议
	 */
	private static final String SearchInfo = WsViewHelper.SERVER_PATH
			+ "/api/search!doSearch.action?tokenID=%s&type=%s&keyword=%s&start=%s&end=%s";

	/**
	 * Search kinds. The same value is sent as the type query parameter, and it picks both the
	 * listener slot and the per-entry decoder. Any value outside 1 to 3 has no listener slot, so
	 * its result never reaches a caller.
	 */
	private final static int TYPE_VIDEOLIB_SEARCH = 1;

	private final static int TYPE_ALBUM_SEARCH = 2;

	private final static int TYPE_LIVE_SEARCH = 3;

	/**
	 * One listener slot per search kind. Each slot is read when the response arrives, not when the
	 * request is made, so replacing or clearing it before completion changes who is notified.
	 */
	private OnGetVideoCompleteListener onSearchVideoCompleteListener;

	private OnGetVideoCompleteListener onSearchAlbumCompleteListener;

	private OnGetVideoCompleteListener onSearchLiveCompleteListener;

	private Client mClient;

	private String mTokenID;

	public VideoSearchHelper(Client client, String tokenID) {
		this.mClient = client;
		this.mTokenID = tokenID;
	}

	/**
	 * 设置搜索完成监听器
	 * 
	 * @param type
	 * @param onGetVideoCompleteListener
	 */
	public void setOnSearchCompleteListener(int type,
			OnGetVideoCompleteListener onGetVideoCompleteListener) {
		// A type matching none of the constants is ignored, and every slot stays unchanged.
		if (type == TYPE_VIDEOLIB_SEARCH) {
			this.onSearchVideoCompleteListener = onGetVideoCompleteListener;
		} else if (type == TYPE_ALBUM_SEARCH) {
			this.onSearchAlbumCompleteListener = onGetVideoCompleteListener;
		} else if (type == TYPE_LIVE_SEARCH) {
			this.onSearchLiveCompleteListener = onGetVideoCompleteListener;
		}
	}

	/**
	 * 移除搜索完成侦听器
	 */
	public void removeOnSearchCompleteListener(int type) {
		if (type == TYPE_VIDEOLIB_SEARCH) {
			this.onSearchVideoCompleteListener = null;
		} else if (type == TYPE_ALBUM_SEARCH) {
			this.onSearchAlbumCompleteListener = null;
		} else if (type == TYPE_LIVE_SEARCH) {
			this.onSearchLiveCompleteListener = null;
		}
	}

	/**
	 * 异步搜索视频及专辑信息
	 * 
	 * @param type
	 * @param keyword
	 * @param start
	 * @param videoSize
	 */
	public void searchAsync(final int type, String keyword, int start,
			int videoSize) {

		// 检查start和videoSize变量
		if (start < 0) {
			throw new IllegalArgumentException("startNo cannot <0");
		}
		// videoSize must be at least 1 because the end index is inclusive: start 10 with videoSize
		// 5 sends start=10 and end=14, and the keyword is percent-encoded with Uri.encode.
		if (videoSize < 1) {
			throw new IllegalArgumentException("videoSize cannot <1");
		}

		// 构建URL
		String url = String.format(SearchInfo, mTokenID, type, Uri.encode(keyword), start,
				start + videoSize - 1);

		// The second argument is null. The anonymous handler captures only type, so everything
		// else it uses is read from the fields when the Client completes.
		mClient.asyncSend(url, null, new Client.CompletionHandler() {

			@Override
			public void complete(Client.ResponseInfo response) {

				// && binds tighter than ||, so this reads as three pairs of "listener set and type
				// matches". If no pair holds, the response is discarded without any callback.
				if (onSearchVideoCompleteListener != null && type == TYPE_VIDEOLIB_SEARCH
						|| onSearchAlbumCompleteListener != null  && type == TYPE_ALBUM_SEARCH
						|| onSearchLiveCompleteListener != null  && type == TYPE_LIVE_SEARCH) {
					// Only status 200 counts as success. A 200 body that fails to parse comes back
					// as null from parseJSONResponse and is reported as ERROR_SERVER.
					if (response.getStatusCode() == 200) {
						ResponseInfo responseInfo = parseJSONResponse(
								response.getResult(), type);
						if (type == TYPE_VIDEOLIB_SEARCH) {
							if (responseInfo == null) {
								onSearchVideoCompleteListener
										.onFail(WsViewHelper.ERROR_SERVER,
												"server error : the response info is illegal");
							} else {
								onSearchVideoCompleteListener
										.onSuccess(responseInfo);
							}
						} else if (type == TYPE_ALBUM_SEARCH) {
							if (responseInfo == null) {
								onSearchAlbumCompleteListener
										.onFail(WsViewHelper.ERROR_SERVER,
												"server error : the response info is illegal");
							} else {
								onSearchAlbumCompleteListener
										.onSuccess(responseInfo);
							}
						} else if (type == TYPE_LIVE_SEARCH) {
							if (responseInfo == null) {
								onSearchLiveCompleteListener
										.onFail(WsViewHelper.ERROR_SERVER,
												"server error : the response info is illegal");
							} else {
								onSearchLiveCompleteListener
										.onSuccess(responseInfo);
							}
						}
					} else {
						/** 返回错误码400或401，表示未认证 */
						if (type == TYPE_VIDEOLIB_SEARCH) {
							// 400 and 401 both become ERROR_UNAUTHORIZED, the code WsViewHelper
							// watches for its single automatic re-login. The Client's TimedOut
							// marker becomes ERROR_TIMEOUT, and every other status becomes
							// ERROR_SERVER with the Client's error message.
							if (response.getStatusCode() == 400
									|| response.getStatusCode() == 401) {
								onSearchVideoCompleteListener
										.onFail(WsViewHelper.ERROR_UNAUTHORIZED,
												"unauthorized:the operation is unauthorized");
							} else if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
								onSearchVideoCompleteListener.onFail(
										WsViewHelper.ERROR_TIMEOUT, response.getErrorMsg());
							} else {
								onSearchVideoCompleteListener.onFail(
										WsViewHelper.ERROR_SERVER, response.getErrorMsg());
							}
						} else if (type == TYPE_ALBUM_SEARCH) {
							if (response.getStatusCode() == 400
									|| response.getStatusCode() == 401) {
								onSearchAlbumCompleteListener
										.onFail(WsViewHelper.ERROR_UNAUTHORIZED,
												"unauthorized:the operation is unauthorized");
							} else if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
								onSearchAlbumCompleteListener.onFail(
										WsViewHelper.ERROR_TIMEOUT, response.getErrorMsg());
							} else {
								onSearchAlbumCompleteListener.onFail(
										WsViewHelper.ERROR_SERVER, response.getErrorMsg());
							}
						} else if (type == TYPE_LIVE_SEARCH) {
							if (response.getStatusCode() == 400
									|| response.getStatusCode() == 401) {
								onSearchLiveCompleteListener
										.onFail(WsViewHelper.ERROR_UNAUTHORIZED,
												"unauthorized:the operation is unauthorized");
							} else if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
								onSearchLiveCompleteListener.onFail(
										WsViewHelper.ERROR_TIMEOUT, response.getErrorMsg());
							} else {
								onSearchLiveCompleteListener.onFail(
										WsViewHelper.ERROR_SERVER, response.getErrorMsg());
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Needs an object with a "files" array and an integer "totalSize". If either is missing, a
	 * JSONException is thrown, printed, and turned into a null result. Entries the decoder returns
	 * null for are skipped, so the list can be shorter than "files" while totalSize still holds
	 * the server's count.
	 */
	private ResponseInfo parseJSONResponse(JSONObject jsonObject, int type) {
		ArrayList<Video> tList = new ArrayList<Video>();
		ResponseInfo responseInfo = null;

		if (jsonObject != null) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("files");
				int videoNum = jsonArray.length();
				int totalSize = jsonObject.getInt("totalSize");

				for (int i = 0; i < videoNum; i++) {
					JSONObject jsonObject_temp = jsonArray.getJSONObject(i);
					Video video = parseJsonToVideo(type, jsonObject_temp);
					if (video != null) {
						tList.add(video);
					}
				}

				responseInfo = new ResponseInfo(totalSize, tList, type);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return responseInfo;
	}

	/**
	 * Chooses the decoder by type, and library entries pass -1 as the second argument to
	 * VideoLibHelper.parseJsonToVideo. For a type outside 1 to 3 every entry decodes to null,
	 * which leaves an empty list.
	 */
	private Video parseJsonToVideo(int type, JSONObject jsonObject_temp) {
		return type == TYPE_VIDEOLIB_SEARCH ? VideoLibHelper.parseJsonToVideo(
				jsonObject_temp, -1)
				: type == TYPE_ALBUM_SEARCH ? VideoAlbumHelper
						.parseJsonToVideo(jsonObject_temp) : type == TYPE_LIVE_SEARCH ? VideoLiveHelper
						.parseJsonToVideo(jsonObject_temp) : null;
	}
	
}
