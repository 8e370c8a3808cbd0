/*
 * Performs a two-step asynchronous login over the shared Client: loginAsync requests a per-account
 * salt, GetSaltCompleteHandler hashes the password with that salt and sends the login request, and
 * LoginCompleteHandler reports the returned token. Results reach the single
 * OnLoginCompleteListener held in a field, and each handler checks it for null. If the listener is
 * removed mid-flight the result is discarded, and if it is gone when the salt arrives the second
 * request is never sent. getRequestPath is public and static, so it needs no instance.
 */
package com.nordarex.wsviewhelpersdk.core;

import android.net.Uri;
import android.util.Log;

import com.nordarex.wsviewhelpersdk.http.Client;
import com.nordarex.wsviewhelpersdk.util.MD5;
import com.nordarex.wsviewhelpersdk.util.OsUtil;
import com.nordarex.wsviewhelpersdk.util.ScreenUtils;

import java.net.URLEncoder;

import org.json.JSONException;

@SuppressWarnings("unused")
public class LoginHelper {

	public interface OnLoginCompleteListener {
		void onLoginFail(int errorCode, String errorMsg);
		void onLoginSuccess(String tokenID);
	}

	private static final String TAG = "LoginHelper";
	private static final String GetSaltUrl = "http://app01.media-portal.example:8080/api/user!getSalt.action?account=%s";
	private static final String LoginUrl = "http://app01.media-portal.example:8080/api/user!login.action?account=%s&authcode=%s";
	private String username;
	private String password;
	private Client client;
	private OnLoginCompleteListener onLoginCompleteListener;

	public LoginHelper(String username, String password,
			Client client) {
		this.username = username;
		this.password = password;
		this.client = client;
	}

	public void setOnLoginCompleteListener(
			OnLoginCompleteListener onLoginCompleteListener) {
		this.onLoginCompleteListener = onLoginCompleteListener;
	}

	public void removeOnLoginCompleteListener() {
		this.onLoginCompleteListener = null;
	}

	/**
	 * Throws IllegalArgumentException before any network call if either credential is null; the
	 * username is URI-encoded into the salt query.
	 */
	public void loginAsync() {

		if (username == null) {
			throw new IllegalArgumentException("username is null");
		}

		if (password == null) {
			throw new IllegalArgumentException("password is null");
		}

		String getSaltUrl = String.format(GetSaltUrl, Uri.encode(username));
		client.asyncSend(getSaltUrl, null, new GetSaltCompleteHandler());
	}

	/**
	 * Appends the version, the device model (URL-encoded and prefixed with Android:), the CPU as
	 * cores-maxFrequency, and the screen width and height as query parameters. Every one starts
	 * with '&', so original must already carry a '?' query; for example
	 * "...login.action?account=a&authcode=h" gains "&ver=...&width=...&height=...".
	 */
	public static String getRequestPath(String original) {
		String serviceDataPath = original
				+ "&ver=" + WsViewHelper.VERSION
				+ "&devname="
				+ "Android:"
				+ URLEncoder.encode(OsUtil.getModelName())
				+ "&cpu="
				+ OsUtil.getNumCores()
				+ "-"
				+ OsUtil.getMaxCpuFreq()
				+ "&width="
				+ ScreenUtils.getWidth() + "&height=" + ScreenUtils.getHeight();
		Log.v("UI", "first:" + serviceDataPath);
		return serviceDataPath;
	}

	private class GetSaltCompleteHandler implements Client.CompletionHandler {

		@Override
		public void complete(Client.ResponseInfo response) {
			if (onLoginCompleteListener != null) {
				if (response.getStatusCode() == 200) {
					String salt = null;
					try {
						salt = response.getResult().getString("salt");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (salt == null) {
						onLoginCompleteListener
								.onLoginFail(
										WsViewHelper.ERROR_SERVER,
										"server error : the response info is illegal");
					} else {
						// The authcode is the MD5 of the password followed by the salt; for
						// example, password "pw" and salt "s1" hash the string "pws1". The device
						// parameters are then appended by getRequestPath.
						String loginUrl = getRequestPath(String.format(LoginUrl, Uri.encode(username),
								MD5.getMD5String(password + salt)));
						client.asyncSend(loginUrl, null,
								new LoginCompleteHandler());
					}
				} else if (response.getStatusCode() == 401) {
					Log.e(TAG, "username is not exit");
					onLoginCompleteListener.onLoginFail(WsViewHelper.ERROR_NO_USER,
							"username is not exit");
				} else if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
					onLoginCompleteListener.onLoginFail(WsViewHelper.ERROR_TIMEOUT,
							response.getErrorMsg());
				} else {
					onLoginCompleteListener.onLoginFail(WsViewHelper.ERROR_SERVER,
							response.getErrorMsg());
				}
			}
		}

	}

	private class LoginCompleteHandler implements Client.CompletionHandler {

		@Override
		public void complete(Client.ResponseInfo response) {
			if (onLoginCompleteListener != null) {
				if (response.getStatusCode() == 200) {
					String tokenID = null;
					try {
						tokenID = response.getResult().getString("tokenID");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (tokenID == null) {
						onLoginCompleteListener
								.onLoginFail(
										WsViewHelper.ERROR_SERVER,
										"server error : the response info is illegal");
					} else {
						onLoginCompleteListener.onLoginSuccess(tokenID);
					}
				} else if (response.getStatusCode() == 401) {
					Log.e(TAG, "password is error");
					onLoginCompleteListener.onLoginFail(WsViewHelper.ERROR_PASSWORD,
							"password is error");
				} else if (response.getStatusCode() == Client.ResponseInfo.TimedOut) {
					onLoginCompleteListener.onLoginFail(WsViewHelper.ERROR_TIMEOUT,
							response.getErrorMsg());
				} else {
					onLoginCompleteListener.onLoginFail(WsViewHelper.ERROR_SERVER,
							response.getErrorMsg());
				}
			}
		}
	}
}
