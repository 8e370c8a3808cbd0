/*
 * Fetches a page of live programmes from the remote video API through the shared Client and the
 * token given to the constructor. getLiveListAsync checks the range, formats the URL with an
 * inclusive start and end index, and sends it asynchronously. On completion it turns the status
 * into onSuccess with a parsed ResponseInfo or onFail with a WsViewHelper error code on the single
 * registered listener. Every item is marked TYPE_LIVE, whatever the server sends.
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

public class VideoLiveHelper {

	/**
	 * This is read when the response arrives, so setting or removing it after the request still
	 * decides who receives the result.
	 */
	private OnGetVideoCompleteListener onGetLiveListCompleteListener;
	private Client mClient;
	private String mTokenID;

	private static final String GetLiveInfo = "http://api.videoservice.example:8080/api/live!liveList.action?tokenID=%s&start=%s&end=%s";

	public VideoLiveHelper(Client client, String token) {
		mClient = client;
		mTokenID = token;
	}

	/**
	 * @param l
	 *            监听器
	 */
	public void setOnGetLiveListCompleteListener(
			OnGetVideoCompleteListener l) {
		this.onGetLiveListCompleteListener = l;
	}

	/**
	 * 移除设置的监听器
	 */
	public void removeOnGetLiveListCompleteListener() {
		this.onGetLiveListCompleteListener = null;
	}

	/**
	 * 获取直播列表
	 * 
	 * @param startNo
	 *            起始序号
	 * @param videoSize
	 *            请求的节目数量
	 */
	public void getLiveListAsync(int startNo, int videoSize) {
		// These checks throw synchronously, so nothing is sent and no listener is called for a
		// rejected range.
		if (startNo < 0) {
			throw new IllegalArgumentException("startNo cannot <0");
		}
		if (videoSize < 1) {
			throw new IllegalArgumentException("videoSize cannot <1");
		}
		
		// The end index is inclusive: startNo 20 with videoSize 10 asks for items 20 to 29.
		String url = String.format(GetLiveInfo, mTokenID, startNo, startNo
				+ videoSize - 1);
		mClient.asyncSend(url, null, new Client.CompletionHandler() {

			@Override
			public void complete(Client.ResponseInfo response) {
				if (onGetLiveListCompleteListener != null) {
					if (response.getStatusCode() == 200) {
						ResponseInfo info = parseJSONResponse(
								response.getResult(), TypeInfo.TYPE_LIVE);
						// A null result means the body was absent, or lacked files or totalSize,
						// so it is reported as a server error.
						if (info == null) {
							onGetLiveListCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
									"server error : the response info is illegal");
						} else {
							onGetLiveListCompleteListener.onSuccess(info);
						}
					} else if (response.getStatusCode() == 400
							|| response.getStatusCode() == 401) {
						onGetLiveListCompleteListener.onFail(WsViewHelper.ERROR_UNAUTHORIZED,
								"unauthorized:the operation is unauthorized");
					} else {
						// Only the client's TimedOut status maps to the timeout code; any other
						// status becomes a server error.
						if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
							onGetLiveListCompleteListener.onFail(WsViewHelper.ERROR_TIMEOUT,
									response.getErrorMsg());
						} else {
							onGetLiveListCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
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
	 *            待转换
	 * @param type
	 *            Video类型
	 * @return 转换结果
	 */
	private ResponseInfo parseJSONResponse(JSONObject jsonObject, int type) {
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
					video = parseJsonToVideo(jsonObject_temp);
					// Items lacking a required field come back null and are skipped, so the list
					// can be shorter than totalSize suggests.
					if (video != null)
						tList.add(video);
				}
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
	 *            待转换
	 * @return 转换结果
	 */
	static Video parseJsonToVideo(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		Video video = new Video();
		// id, title, status and startTime are required; a failure in any of them drops the item.
		try {
			video.setId(jsonObject.getInt("id"));
			video.setType(TypeInfo.TYPE_LIVE);
			video.setTitle(jsonObject.getString("title"));
			video.setStatus(jsonObject.getInt("status"));
			video.setLiveStartTime(jsonObject.getString("startTime"));
		} catch (JSONException e) {
			return null;
		}
		// description, pic and createTime are optional and stay unset when absent.
		try {
			video.setDescription(jsonObject.getString("description"));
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
		return video;
	}
}
