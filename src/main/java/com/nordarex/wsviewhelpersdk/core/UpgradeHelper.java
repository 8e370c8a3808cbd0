/*
 * Fetches application upgrade information with one asynchronous request and hands the parsed
 * UpgradeInfo, or an error code, to the registered listener; with no listener set, the response is
 * discarded.
 */
package com.nordarex.wsviewhelpersdk.core;

import com.nordarex.wsviewhelpersdk.entity.UpgradeInfo;
import com.nordarex.wsviewhelpersdk.http.Client;
import com.nordarex.wsviewhelpersdk.listener.OnGetUpgradeInfoCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeHelper {

	private static final String GetUpdateInfo = "http://app01.media-portal.example:8080/api/upgrade!versionUpgrade.action";

	private Client mClient;
	private OnGetUpgradeInfoCompleteListener onGetUpgradeInfoCompleteListener;

	public UpgradeHelper(Client client) {
		this.mClient = client;
	}

	public void setOnGetUpgradeInfoCompleteListener(
			OnGetUpgradeInfoCompleteListener onGetUpgradeInfoCompleteListener) {
		this.onGetUpgradeInfoCompleteListener = onGetUpgradeInfoCompleteListener;
	}

	public void removeOnGetUpgradeInfoCompleteListener() {
		this.onGetUpgradeInfoCompleteListener = null;
	}

	public void getUpdateInfoAsync() {
		// The request uses the constant path unchanged, with no query parameters and without
		// getRequestPath's device parameters.
		mClient.asyncSend(GetUpdateInfo, null, new Client.CompletionHandler() {
			@Override
			public void complete(Client.ResponseInfo response) {
				if (onGetUpgradeInfoCompleteListener != null) {
					// Only a 200 response is parsed; a timeout maps to ERROR_TIMEOUT, and every
					// other status, 4xx included, maps to ERROR_SERVER.
					if (response.getStatusCode() == 200) {
						UpgradeInfo upgradeInfo = parseJSONToUpdateInfo(response
								.getResult());
						if (upgradeInfo == null) { // 服务器数据异常
							onGetUpgradeInfoCompleteListener
									.onFail(WsViewHelper.ERROR_SERVER,
											"server error : the response info is illegal");
						} else {
							onGetUpgradeInfoCompleteListener
									.onSuccess(upgradeInfo);
						}
					} else if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
						onGetUpgradeInfoCompleteListener.onFail(WsViewHelper.ERROR_TIMEOUT,
								response.getErrorMsg());
					} else {
						onGetUpgradeInfoCompleteListener.onFail(WsViewHelper.ERROR_SERVER,
								response.getErrorMsg());
					}
				}
			}
		});
	}

	/**
	 * Requires all four fields: version, forceFlag as an int, descripbe and upgradeurl. A null
	 * object, or any missing or mistyped field, returns null, which the caller reports as a server
	 * error.
	 */
	static UpgradeInfo parseJSONToUpdateInfo(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;
		String version;
		int forceFlag;
		String descripbe;
		String upgradeurl;
		UpgradeInfo updateInfo;
		try {
			version = jsonObject.getString("version");
			forceFlag = jsonObject.getInt("forceFlag");
			descripbe = jsonObject.getString("descripbe");
			upgradeurl = jsonObject.getString("upgradeurl");
			updateInfo = new UpgradeInfo(version, forceFlag, descripbe,
					upgradeurl);
		} catch (JSONException e) {
			return null;
		}
		return updateInfo;
	}
}
