/*
 * Resolves a video ID into playable addresses and matched advertisements. parSMOAsync builds the
 * request from the token given at construction, sends it through the Client and maps the HTTP
 * status to the listener's onSuccess or onFail. On a 200 response, parseJSONToSmoInfo turns the
 * body into a SmoInfo: parseJsonToClip reads the programme's quality levels, and parseJSONToAdPlay
 * and parseJsonToAd read the two advertisement lists, which are then joined by name. A null
 * SmoInfo signals bad data and is reported as ERROR_SERVER.
 */
package com.nordarex.wsviewhelpersdk.core;

import android.util.Log;

import com.nordarex.wsviewhelpersdk.entity.SmoInfo;
import com.nordarex.wsviewhelpersdk.http.Client;
import com.nordarex.wsviewhelpersdk.listener.OnParSMOCompleteListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ParseSMOHelper {
	private static final String TAG = "ParseSMOHelper";
	private Client mClient;
	private String mTokenID;
	private OnParSMOCompleteListener onParSMOCompleteListener;

	private static final String ParSMO = "http://app01.media-portal.example:8080/api/smo!smo.action"
			+ "?tokenID=%s&video=%s";

	public ParseSMOHelper(Client client, String tokenID) {
		this.mClient = client;
		this.mTokenID = tokenID;
	}

	public void setOnParSMOCompleteListener(
			OnParSMOCompleteListener onParSMOCompleteListener) {
		this.onParSMOCompleteListener = onParSMOCompleteListener;
	}

	public void removeOnParSMOCompleteListener() {
		this.onParSMOCompleteListener = null;
	}

	/**
	 * 解析
	 * 
	 * @param videoID
	 * @param isLive
	 */
	public void parSMOAsync(int videoID, boolean isLive) {
		// videoID is formatted as decimal text; live requests add playType=uLive.
		String url = String.format(ParSMO, mTokenID, videoID);
		if (isLive)
			url += "&playType=uLive";
		Log.e(TAG, "video=" + videoID + ", live=" + isLive);
		mClient.asyncSend(url, null, new Client.CompletionHandler() {
			@Override
			public void complete(Client.ResponseInfo response) {
				if (onParSMOCompleteListener != null) {
					if (response.getStatusCode() == 200) {
						SmoInfo smoInfo = parseJSONToSmoInfo(response
								.getResult());
						if (smoInfo == null) { // 服务器数据异常
							onParSMOCompleteListener
									.onFail(
											WsViewHelper.ERROR_SERVER,
											"server error : the response info is illegal");
						} else {
							onParSMOCompleteListener.onSuccess(smoInfo);
						}
					} else if (response.getStatusCode() == 400
							|| response.getStatusCode() == 401) {
						onParSMOCompleteListener.onFail(WsViewHelper.ERROR_UNAUTHORIZED,
								"unauthorized:the operation is unauthorized");
					} else if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
						onParSMOCompleteListener.onFail(WsViewHelper.ERROR_TIMEOUT,
								response.getErrorMsg());
					} else if (response.getStatusCode() == 403) {
						onParSMOCompleteListener.onFail(WsViewHelper.ERROR_FORBIDDEN,
								response.getErrorMsg());
					} else {
						onParSMOCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
								response.getErrorMsg());
					}
				}
			}
		});
	}

	/**
	 * smo返回数据转换为SmoInfo
	 * 
	 * @param jsonObject
	 * @return 节目数据异常时返回null
	 */
	private SmoInfo parseJSONToSmoInfo(JSONObject jsonObject) {
		String version;
		SmoInfo.MultiPlayObj multiPlayObj;
		List<SmoInfo.ADDesc> adDescList1 = new ArrayList<SmoInfo.ADDesc>(); // adPlay中广告集合
		List<SmoInfo.ADDesc> adDescList2 = new ArrayList<SmoInfo.ADDesc>(); // ad中广告集合
		List<SmoInfo.ADDesc> adDescList = new ArrayList<SmoInfo.ADDesc>(); // 匹配后的广告集合
		try {
			// A missing ver or clip array, or an empty clip list, makes the whole result null;
			// only the first clip entry is used.
			version = jsonObject.getString("ver");
			JSONArray clipJSONArray = jsonObject.getJSONArray("clip");
			if (clipJSONArray == null
					|| clipJSONArray.length() < 1)
				return null; // 节目播放地址为空
			JSONObject clipJSONObject = clipJSONArray.getJSONObject(0);
			multiPlayObj = parseJsonToClip(clipJSONObject);
			if (multiPlayObj == null)
				return null; // 节目播放地址异常

			// adPlay is optional: when it is absent or empty, the programme is returned with no
			// advertisements. Each adPlay entry yields only a type and a name, and an entry
			// lacking either throws into the outer catch, which makes the whole result null.
			JSONArray adPlayJSONArray = null;
			try {
				adPlayJSONArray = clipJSONObject.getJSONArray("adPlay");
			} catch (JSONException e2) {
			}
			if (adPlayJSONArray == null || adPlayJSONArray.length() < 1) {
				return new SmoInfo(multiPlayObj, null, version);
			}
			for (int i = 0; i < adPlayJSONArray.length(); i++) {
				JSONObject jsonObject1 = adPlayJSONArray.getJSONObject(i);

				SmoInfo.ADDesc ad_new = parseJSONToAdPlay(jsonObject1);

				adDescList1.add(ad_new);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		if (adDescList1 == null || adDescList1.size() < 1) {
			return new SmoInfo(multiPlayObj, null, version);
		}
		// The top-level ad array holds the details for the named advertisements; if it is missing
		// or empty, the adPlay entries are dropped and no advertisements are returned. Individual
		// ad entries that fail to parse are skipped.
		JSONArray adJSONArray;
		try {
			adJSONArray = jsonObject.getJSONArray("ad");
		} catch (JSONException e) {
			return new SmoInfo(multiPlayObj, null, version);
		}
		if (adJSONArray.length() < 1) {
			return new SmoInfo(multiPlayObj, null, version);
		}
		for (int i = 0; i < adJSONArray.length(); i++) {
			SmoInfo.ADDesc ad_new = null;
			try {
				ad_new = parseJsonToAd(adJSONArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (ad_new != null)
				adDescList2.add(ad_new);
		}

		// 按名称比对adDescList1 和 adDescList2
		for (int i = 0; i < adDescList1.size(); i++) {
			SmoInfo.ADDesc adDesc1 = adDescList1.get(i);
			for (int j = 0; j < adDescList2.size(); j++) {
				SmoInfo.ADDesc adDesc2 = adDescList2.get(j);
				if (adDesc1.ad_name.equals(adDesc2.ad_name)) {
					adDesc1.action_url = adDesc2.action_url;
					adDesc1.ad_show_mode = adDesc2.ad_show_mode;
					adDesc1.duration = adDesc2.duration;
					adDesc1.multiPlayAddress = adDesc2.multiPlayAddress;
					adDescList.add(adDesc1);
					break;
				}
			}
		}

		// An empty join result yields a null advertisement array rather than an empty one.
		if (adDescList.size() < 1) {
			return new SmoInfo(multiPlayObj, null, version);
		} else {
			SmoInfo.ADDesc[] adArray = new SmoInfo.ADDesc[adDescList
					.size()];
			adDescList.toArray(adArray);
			return new SmoInfo(multiPlayObj, adArray, version);
		}
	}

	/**
	 * 将ad_play中的type转换为返回的数字
	 * 
	 * @param s
	 * @return
	 */
	private int parseAdtypeToInt(String s) {
		// Unrecognised type strings fall back to AD_TYPE_START.
		int adType = SmoInfo.AD_TYPE_START;
		switch (s) {
		case "start":
			adType = SmoInfo.AD_TYPE_START;
			break;
		case "buffer":
			adType = SmoInfo.AD_TYPE_BUFFER;
			break;
		case "pause":
			adType = SmoInfo.AD_TYPE_PAUSE;
			break;
		case "end":
			adType = SmoInfo.AD_TYPE_END;
			break;
		default:break;
		}
		return adType;
	}

	/**
	 * clip的json对象转出对象
	 * 
	 * @param jsonObject
	 * @return 如有异常，返回null
	 */
	private SmoInfo.MultiPlayObj parseJsonToClip(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;
		// Fills levelname and levelurl in parallel, index i of each from playUrl entry i, so both
		// arrays always share one length. A missing name or playUrl, a missing field in any entry,
		// or an empty playUrl yields null.
		SmoInfo.MultiPlayObj multiPlayObj = new SmoInfo.MultiPlayObj();
		try {
			multiPlayObj.playname = jsonObject.getString("name");
			JSONArray playUrlJSONArray = jsonObject.getJSONArray("playUrl");
			int size = playUrlJSONArray.length();
			if (size < 1)
				return null;
			multiPlayObj.levelurl = new String[size];
			multiPlayObj.levelname = new String[size];
			for (int i = 0; i < size; i++) {
				JSONObject playUrlJSONObject = playUrlJSONArray.getJSONObject(i);
				multiPlayObj.levelname[i] = playUrlJSONObject.getString("name");
				multiPlayObj.levelurl[i] = playUrlJSONObject.getString("url");
			}
		} catch (JSONException e) {
			return null;
		}

		return multiPlayObj;
	}

	private SmoInfo.ADDesc parseJSONToAdPlay(JSONObject jsonObject) throws JSONException {
		SmoInfo.ADDesc addesc_new = new SmoInfo.ADDesc();
		addesc_new.ad_type = parseAdtypeToInt(jsonObject.getString("type"));
		addesc_new.ad_name = jsonObject.getString("name");
		return addesc_new;
	}

	/**
	 * ad的json对象转出对象
	 * 
	 * @param jsonObject
	 * @return 如有异常，返回null
	 */
	private SmoInfo.ADDesc parseJsonToAd(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;
		SmoInfo.ADDesc adDesc = new SmoInfo.ADDesc();
		// Name and playUrl are required just as in parseJsonToClip, but no playname is set on the
		// address object.
		try {
			adDesc.ad_name = jsonObject.getString("name");
			JSONArray playUrlJSONArray = jsonObject.getJSONArray("playUrl");
			int size = playUrlJSONArray.length();
			if (size < 1)
				return null;
			SmoInfo.MultiPlayObj mpo = new SmoInfo.MultiPlayObj();
			mpo.levelurl = new String[size];
			mpo.levelname = new String[size];
			for (int i = 0; i < size; i++) {
				JSONObject playUrlJSONObject = playUrlJSONArray.getJSONObject(i);
				mpo.levelname[i] = playUrlJSONObject.getString("name");
				mpo.levelurl[i] = playUrlJSONObject.getString("url");
			}
			adDesc.multiPlayAddress = mpo;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// clicked, duration and show are optional: each is read in its own try, so a missing one
		// leaves that field untouched without discarding the advertisement.
		try {
			adDesc.action_url = jsonObject.getString("clicked");
		} catch (JSONException e) {
		}
		try {
			adDesc.duration = jsonObject.getInt("duration");
		} catch (JSONException e) {
		}
		try {
			adDesc.ad_show_mode = parseAdShowModeToInt(jsonObject
					.getString("show"));
		} catch (JSONException e) {
		}
		return adDesc;
	}

	/**
	 * 将广告方式转化为数字,默认居中
	 * 
	 * @param s
	 * @return
	 */
	private int parseAdShowModeToInt(String s) {
		// Only "full" changes the mode; any other string, including "center", yields
		// AD_SHOW_CENTER.
		int showMode = SmoInfo.AD_SHOW_CENTER;
		switch (s) {
		case "full":
			showMode = SmoInfo.AD_SHOW_FULL;
			break;
		case "center":
			showMode = SmoInfo.AD_SHOW_CENTER;
			break;
		default:break;
		}
		return showMode;
	}

}
