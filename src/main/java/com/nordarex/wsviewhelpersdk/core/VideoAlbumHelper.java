/*
 * Fetches album listings and the videos inside one album from the remote video API, using the
 * shared Client and the token given to the constructor. Each request method builds a URL from a
 * format template and sends it asynchronously. Its completion handler then turns the HTTP status
 * into either onSuccess with a parsed ResponseInfo or onFail with a WsViewHelper error code.
 * Parsing goes through parseJSONResponse, which picks the item parser by type: parseJsonToVideo
 * for album entries and parseJsonToAlbumVideo for videos inside an album.
 */
package com.nordarex.wsviewhelpersdk.core;

import com.nordarex.wsviewhelpersdk.constant.TypeInfo;
import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;
import com.nordarex.wsviewhelpersdk.entity.Video;
import com.nordarex.wsviewhelpersdk.http.Client;
import com.nordarex.wsviewhelpersdk.listener.OnGetVideoCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAlbumHelper {

	/**
	 * Each listener is read when a response completes, not when the request is sent, so setting or
	 * removing one in between decides who receives that result.
	 */
	private OnGetVideoCompleteListener onGetAlbumListCompleteListener;
	private OnGetVideoCompleteListener onGetAlbumInfoCompleteListener;

	private Client mClient;
	private String mTokenID;

	/**
	 * Takes the token, then the first and last item index; the end index is inclusive.
	 */
	private static final String GetAlbumList = "http://api.videoservice.example:8080/api/album!albumList.action?tokenID=%s&start=%s&end=%s";
	private static final String GetAlbumInfo = "http://api.videoservice.example:8080/api/album!albumInfo.action?tokenID=%s&albumID=%s";

	public VideoAlbumHelper(Client client, String token) {
		mClient = client;
		mTokenID = token;
	}

	/**
	 * @param l
	 *            获取相册列表回调监听函数
	 */
	public void setOnGetAlbumListCompleteListener(
			OnGetVideoCompleteListener l) {
		this.onGetAlbumListCompleteListener = l;
	}

	/**
	 * @param l
	 *            获取相册内视频列表回调监听函数
	 */
	public void setOnGetAlbumInfoCompleteListener(
			OnGetVideoCompleteListener l) {
		this.onGetAlbumInfoCompleteListener = l;
	}

	/**
	 * 移除获取相册列表的监听器，不再接收相册列表
	 */
	public void removeOnGetAlbumListCompleteListener() {
		this.onGetAlbumListCompleteListener = null;
	}

	/**
	 * 移除获取相册内视频列表的监听器，不再接收相册内视频列表
	 */
	public void removeOnGetAlbumInfoCompleteListener() {
		this.onGetAlbumInfoCompleteListener = null;
	}

	/**
	 * 获取相册专辑列表（异步请求）
	 * 
	 * @param startNo
	 *            获取视频的开始序号
	 * @param videoSize
	 *            获取视频数量
	 */
	public void getAlbumListAsync(int startNo, int videoSize) {
		// These checks throw synchronously, before anything is sent, so no listener is called for
		// a rejected range.
		if (startNo < 0) {
			throw new IllegalArgumentException("startNo cannot <0");
		}
		if (videoSize < 1) {
			throw new IllegalArgumentException("videoSize cannot <1");
		}
		// The end index is inclusive: startNo 0 with videoSize 10 asks for items 0 to 9.
		String url = String.format(GetAlbumList, mTokenID, startNo, startNo
				+ videoSize - 1);
		mClient.asyncSend(url, null, new Client.CompletionHandler() {

			@Override
			public void complete(Client.ResponseInfo response) {
				// With no listener registered, the response is dropped without being parsed.
				if (onGetAlbumListCompleteListener != null) {
					if (response.getStatusCode() == 200) {
						ResponseInfo info = parseJSONResponse(
								response.getResult(), TypeInfo.TYPE_ALBUM);
						// A null result means the body was absent, or lacked the files array or
						// totalSize, so it is reported as a server error.
						if (info == null) {
							onGetAlbumListCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
									"server error : the response info is illegal");
						} else {
							onGetAlbumListCompleteListener.onSuccess(info);
						}
					} else if (response.getStatusCode() == 400
							|| response.getStatusCode() == 401) {
						// Both 400 and 401 become the unauthorized code with a fixed message
						// instead of the client's error text.
						onGetAlbumListCompleteListener.onFail(WsViewHelper.ERROR_UNAUTHORIZED,
								"unauthorized:the operation is unauthorized");
					} else {
						// TimedOut is a status value from Client.ResponseInfo; only it maps to the
						// timeout code, and every other non-success status falls through to a
						// server error.
						if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
							onGetAlbumListCompleteListener.onFail(WsViewHelper.ERROR_TIMEOUT,
									response.getErrorMsg());
						} else {
							onGetAlbumListCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
									response.getErrorMsg());
						}
					}
				}
			}
		});
	}
	
	/**
	 * 获取相册内视频列表（异步请求）
	 * @param albumID 相册ID
	 */
	public void getAlbumInfoAsync(int albumID) {
		// No range is involved here, and albumID goes into the URL unchecked.
		String url = String.format(GetAlbumInfo, mTokenID, albumID);
		mClient.asyncSend(url, null, new Client.CompletionHandler() {

			@Override
			public void complete(Client.ResponseInfo response) {
				if (onGetAlbumInfoCompleteListener != null) {
					// The status mapping matches the album list, but items are parsed as videos
					// inside an album.
					if (response.getStatusCode() == 200) {
						ResponseInfo info = parseJSONResponse(
								response.getResult(), TypeInfo.TYPE_VIDEO);
						if (info == null) {
							onGetAlbumInfoCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
									"server error : the response info is illegal");
						} else {
							onGetAlbumInfoCompleteListener.onSuccess(info);
						}
					} else if (response.getStatusCode() == 400
							|| response.getStatusCode() == 401) {
						onGetAlbumInfoCompleteListener.onFail(WsViewHelper.ERROR_UNAUTHORIZED,
								"unauthorized:the operation is unauthorized");
					} else {
						if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
							onGetAlbumInfoCompleteListener.onFail(WsViewHelper.ERROR_TIMEOUT,
									response.getErrorMsg());
						} else {
							onGetAlbumInfoCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
									response.getErrorMsg());
						}
					}
				}
			}
		});
	}

	/**
	 * 解析Json数据
	 * 
	 * @param jsonObject
	 *            待解析Json
	 * @param type
	 *            Video类型（1：相册内视频，2：相册）
	 * @return 解析结果
	 */
	private ResponseInfo parseJSONResponse(JSONObject jsonObject, int type) {
		// The list starts empty, so a files array with no entries still yields a ResponseInfo with
		// zero items.
		ArrayList<Video> tList = new ArrayList<Video>();
		ResponseInfo responseInfo = null;
		if (jsonObject != null) {
			try {
				// If files or totalSize is missing, or an element is not an object, a
				// JSONException is thrown and the whole result becomes null rather than a partial
				// list.
				JSONArray jsonArray = jsonObject.getJSONArray("files");
				int videoNum = jsonArray.length();
				// totalSize is taken from the server as-is, not counted from the array, so it can
				// exceed the number of items returned.
				int totalSize = jsonObject.getInt("totalSize");
				// Any other type value skips both loops and still yields a ResponseInfo with an
				// empty list.
				if (type == TypeInfo.TYPE_VIDEO) {
					JSONObject jsonObject_temp = null;
					Video video = null;
					for (int i = 0; i < videoNum; i++) {
						jsonObject_temp = jsonArray.getJSONObject(i);
						video = parseJsonToAlbumVideo(jsonObject_temp);
						// An item lacking a required field parses to null and is skipped, so the
						// list can be shorter than the files array.
						if (video != null)
							tList.add(video);
					}
				} else if (type == TypeInfo.TYPE_ALBUM) {
					JSONObject jsonObject_temp = null;
					Video video = null;
					for (int i = 0; i < videoNum; i++) {
						jsonObject_temp = jsonArray.getJSONObject(i);
						video = parseJsonToVideo(jsonObject_temp);
						if (video != null)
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
	 * 把jsonObject转换为Video的方法(专辑视频）
	 * 
	 * @param jsonObject
	 *            待转换Json
	 * @return Video相对象
	 */
	static Video parseJsonToAlbumVideo(JSONObject jsonObject) {
		// id, type, title and orderNo are required; if any of them is missing or of the wrong
		// kind, the whole item is dropped.
		if (jsonObject == null) {
			return null;
		}
		Video video = new Video();
		try {
			video.setId(jsonObject.getInt("id"));
			video.setType(jsonObject.getInt("type"));
			video.setTitle(jsonObject.getString("title"));
			video.setOrderNo(jsonObject.getInt("orderNo"));
		} catch (JSONException e) {
			return null;
		}
		// The remaining fields are optional, each in its own try, so a missing key leaves only
		// that property unset.
		try {
			video.setDescription(jsonObject.getString("description"));
		} catch (JSONException e) {
		}
		try {
			video.setPic(jsonObject.getString("pic"));
		} catch (JSONException e) {
		}
		try {
			video.setUploadTime(jsonObject.getString("updateTime"));
		} catch (JSONException e) {
		}
		try {
			video.setPlayCount(jsonObject.getInt("playCount"));
		} catch (JSONException e) {
		}
		try {
			video.setDuration(jsonObject.getInt("duration"));
		} catch (JSONException e) {
		}

		return video;
	}

	/**
	 * 把jsonObject转换为Video的方法（专辑）
	 * 
	 * @param jsonObject
	 *            待转换Json
	 * @return Video相对象
	 */
	static Video parseJsonToVideo(JSONObject jsonObject) {
		// Only id and title are required here, and the type is always set to TYPE_ALBUM whatever
		// the payload holds.
		if (jsonObject == null) {
			return null;
		}
		Video video = new Video();
		try {
			video.setId(jsonObject.getInt("id"));
			video.setType(TypeInfo.TYPE_ALBUM);
			video.setTitle(jsonObject.getString("title"));
		} catch (JSONException e) {
			return null;
		}
		// count, pic, createTime and uploadTime are optional and stay unset when absent.
		try {
			video.setCount(jsonObject.getInt("count"));
		} catch (JSONException e) {
		}
		try {
			video.setPic(jsonObject.getString("pic"));
		} catch (JSONException e) {
		}
		try {
			video.setCreateTime(jsonObject.getString("createTime"));
		} catch (JSONException e) {
		}
		try {
			video.setUploadTime(jsonObject.getString("uploadTime"));
		} catch (JSONException e) {
		}
		return video;
	}
}
