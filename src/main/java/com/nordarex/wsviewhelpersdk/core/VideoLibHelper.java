/*
 * Fetches the contents of one path in the remote video library, either as a folder listing or as a
 * video listing, through the shared Client and the token given to the constructor. Both request
 * methods validate the range, format a URL with the token, the path ID and an inclusive start and
 * end index, and send it asynchronously. On completion they turn the status into onSuccess or
 * onFail on the matching listener. One parseJSONResponse and one item parser serve both requests,
 * and the path ID captured by each handler is stamped onto every parsed item.
 */
package com.nordarex.wsviewhelpersdk.core;

import android.util.Log;

import com.nordarex.wsviewhelpersdk.constant.TypeInfo;
import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;
import com.nordarex.wsviewhelpersdk.entity.Video;
import com.nordarex.wsviewhelpersdk.http.Client;
import com.nordarex.wsviewhelpersdk.listener.OnGetVideoCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoLibHelper {
	/**
	 * Each listener is read when the response completes, so one set or removed after the request
	 * went out decides whether the result is delivered.
	 */
	private OnGetVideoCompleteListener onGetVideoListCompleteListener;
	private OnGetVideoCompleteListener onGetFolderListCompleteListener;
	private Client mClient;
	private String mTokenID;

	/**
	 * Both templates take the token, the path ID, then the first and last index of an inclusive
	 * range.
	 */
	private static final String GetVideoInfo = "http://api.videoservice.example:8080/api/video!videoInfo.action?tokenID=%s&pathID=%s&start=%s&end=%s";
	private static final String GetFolderInfo = "http://api.videoservice.example:8080/api/video!folderInfo.action?tokenID=%s&pathID=%s&start=%s&end=%s";

	public VideoLibHelper(Client client, String token) {
		mClient = client;
		mTokenID = token;
	}

	/**
	 * @param l
	 *            获取视频列表回调监听函数
	 */
	public void setOnGetVideoListCompleteListener(
			OnGetVideoCompleteListener l) {
		this.onGetVideoListCompleteListener = l;
	}

	/**
	 * @param l
	 *            获取目录列表回调监听函数
	 */
	public void setOnGetFolderListCompleteListener(
			OnGetVideoCompleteListener l) {
		this.onGetFolderListCompleteListener = l;
	}

	/**
	 * 移除获取视频列表的监听器，不再接收视频列表
	 */
	public void removeOnGetVideoListCompleteListener() {
		this.onGetVideoListCompleteListener = null;
	}

	/**
	 * 移除获取目录列表的监听器，不再接收目录列表
	 */
	public void removeOnGetFolderListCompleteListener() {
		this.onGetFolderListCompleteListener = null;
	}

	/**
	 * 获取目录列表（异步请求）
	 * 
	 * @param pathID
	 *            路径ID
	 * @param startNo
	 *            获取视频的开始索引
	 * @param videoSize
	 *            获取视频的个数
	 */
	public void getFolderListAsync(final int pathID, int startNo, int videoSize) {
		// These checks throw synchronously, before any request is sent, so no listener is called
		// for a rejected range.
		if (startNo < 0) {
			throw new IllegalArgumentException("startNo cannot <0");
		}
		if (videoSize < 1) {
			throw new IllegalArgumentException("videoSize cannot <1");
		}
		// The end index is inclusive: startNo 5 with videoSize 3 gives start 5 and end 7.
		String url = String.format(GetFolderInfo, mTokenID, pathID, startNo,
				startNo + videoSize - 1);
		// pathID is final so the anonymous handler can capture it for parsing.
		mClient.asyncSend(url, null, new Client.CompletionHandler() {

			@Override
			public void complete(Client.ResponseInfo response) {
				// With no listener registered, the response is dropped without being parsed.
				if (onGetFolderListCompleteListener != null) {
					if (response.getStatusCode() == 200) {
						ResponseInfo info = parseJSONResponse(
								response.getResult(), pathID, TypeInfo.TYPE_FOLDER);
						// A null result means the body was absent, or lacked files or totalSize,
						// so it is reported as a server error.
						if (info == null) {
							onGetFolderListCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
									"server error : the response info is illegal");
						} else {
							onGetFolderListCompleteListener.onSuccess(info);
						}
					} else if (response.getStatusCode() == 400
							|| response.getStatusCode() == 401) {
						// Both 400 and 401 map to the unauthorized code with a fixed message.
						onGetFolderListCompleteListener.onFail(WsViewHelper.ERROR_UNAUTHORIZED,
								"unauthorized:the operation is unauthorized");
					} else {
						// Only the client's TimedOut status maps to the timeout code; every other
						// status becomes a server error carrying the client's message.
						if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
							onGetFolderListCompleteListener.onFail(WsViewHelper.ERROR_TIMEOUT,
									response.getErrorMsg());
						} else {
							onGetFolderListCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
									response.getErrorMsg());
						}
					}
				}
			}
		});
	}

	/**
	 * 获取视频列表（异步请求）
	 * 
	 * @param pathID
	 *            路径ID
	 * @param startNo
	 *            获取视频的开始索引
	 * @param videoSize
	 *            获取视频的个数
	 */
	public void getVideoListAsync(final int pathID, int startNo, int videoSize) {
		if (startNo < 0) {
			throw new IllegalArgumentException("startNo cannot <0");
		}
		if (videoSize < 1) {
			throw new IllegalArgumentException("videoSize cannot <1");
		}
		// The range is computed the same way as for folders; only the template and the reported
		// type differ.
		String url = String.format(GetVideoInfo, mTokenID, pathID, startNo,
				startNo + videoSize - 1);
		mClient.asyncSend(url, null, new Client.CompletionHandler() {

			@Override
			public void complete(Client.ResponseInfo response) {
				if (onGetVideoListCompleteListener != null) {
					if (response.getStatusCode() == 200) {
						ResponseInfo info = parseJSONResponse(
								response.getResult(), pathID, TypeInfo.TYPE_VIDEO);
						if (info == null) {
							onGetVideoListCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
									"server error : the response info is illegal");
						} else {
							onGetVideoListCompleteListener.onSuccess(info);
						}
					} else if (response.getStatusCode() == 400
							|| response.getStatusCode() == 401) {
						onGetVideoListCompleteListener.onFail(WsViewHelper.ERROR_UNAUTHORIZED,
								"unauthorized:the operation is unauthorized");
					} else {
						if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
							onGetVideoListCompleteListener.onFail(WsViewHelper.ERROR_TIMEOUT,
									response.getErrorMsg());
						} else {
							onGetVideoListCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
									response.getErrorMsg());
						}
					}
				}
			}
		});
	}

	/**
	 * 解析Json
	 * 
	 * @param jsonObject
	 *            等待解析的Json数据
	 * @param mPathID
	 *            路径ID
	 * @param type
	 *            Video的类型
	 * @return 解析结果
	 */
	private ResponseInfo parseJSONResponse(JSONObject jsonObject, int mPathID,
			int type) {
		// The list starts empty, so an empty files array still produces a ResponseInfo with zero
		// items.
		ArrayList<Video> tList = new ArrayList<Video>();
		ResponseInfo responseInfo = null;
		if (jsonObject != null) {
			try {
				// A missing files array or totalSize, or a non-object element, throws, and the
				// whole result becomes null.
				JSONArray jsonArray = jsonObject.getJSONArray("files");
				int videoNum = jsonArray.length();
				int totalSize = jsonObject.getInt("totalSize");
				JSONObject jsonObject_temp = null;
				Video video = null;
				for (int i = 0; i < videoNum; i++) {
					jsonObject_temp = jsonArray.getJSONObject(i);
					// Every item gets the requested path ID, not one read from the JSON; items
					// missing required fields come back null and are skipped.
					video = parseJsonToVideo(jsonObject_temp, mPathID);
					if (video != null)
						tList.add(video);
				}
				// type labels the whole response as the requested kind, while each item keeps the
				// type the server sent for it.
				responseInfo = new ResponseInfo(totalSize, tList, type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return responseInfo;
	}

	/**
	 * 把jsonObject转换为Video
	 * 
	 * @param jsonObject
	 *            待转换的Json对象
	 * @param pathID
	 *            路径ID
	 * @return 转换结果
	 */
	static Video parseJsonToVideo(JSONObject jsonObject, int pathID) {
		if (jsonObject == null) {
			return null;
		}
		Video video = new Video();
		// id, type and title are required, and pathID is set only after they succeed; a failure
		// drops the whole item.
		try {
			video.setId(jsonObject.getInt("id"));
			video.setType(jsonObject.getInt("type"));
			video.setTitle(jsonObject.getString("title"));
			video.setPathID(pathID);
		} catch (JSONException e) {
			return null;
		}
		try {
			video.setDescription(jsonObject.getString("description"));
		} catch (JSONException e) {
		}
		// pic is read according to the item's own type. The array form is stored as its serialized
		// JSON text, and for any other type pic stays unset.
		try {
			// 类型1和4的封面为单个地址，类型0的封面为地址数组
			if (video.getType() == TypeInfo.TYPE_VIDEO || video.getType() == TypeInfo.TYPE_PLAYBACK) {
				video.setPic(jsonObject.getString("pic"));
			} else if (video.getType() == TypeInfo.TYPE_FOLDER) {
				video.setPic(jsonObject.getJSONArray("pic").toString());
				Log.e("pics", video.getPic());
			}
		} catch (JSONException e) {
		}
		// uploadTime and duration are optional, each guarded on its own so a missing key leaves
		// only that property unset.
		try {
			video.setUploadTime(jsonObject.getString("uploadTime"));
		} catch (JSONException e) {
		}
		try {
			video.setDuration(jsonObject.getInt("duration"));
		} catch (JSONException e) {
		}
		return video;
	}

}
