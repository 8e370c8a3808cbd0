/*
 * Fetches the update description from Constant.VERSION_CONTROL and downloads the install package.
 * Both methods block on network I/O, so callers run them off the main thread. getUpdataInfo turns
 * the JSON reply into an UpdateInfo and adds numeric version ids that can be compared.
 * getFileFromServer streams the package at a given URL into update.apk and reports the byte count
 * to a ProgressDialog. The single shared instance holds no other state.
 */
package com.nordarex.yzvideo.yzvideo.manager;

import android.app.ProgressDialog;
import android.content.Context;

import com.nordarex.yzvideo.yzvideo.constant.Constant;
import com.nordarex.yzvideo.yzvideo.entity.UpdateInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新：获取服务器版本信息，下载安装包。在工作线程中调用
 */
public class UpdateVersion {

	/**
	 * Used as both the connect time-out and the per-read time-out: 10000 ms, in milliseconds as
	 * HttpURLConnection expects.
	 */
	private static final int TIME_OUT = 10 * 1000;

	private static UpdateVersion updateVersion;

	private UpdateVersion() {
	}

	/**
	 * Synchronized so that two threads calling it for the first time at once still get one
	 * instance.
	 */
	public static synchronized UpdateVersion getUpdateVersion() {
		if (updateVersion == null) {
			updateVersion = new UpdateVersion();
		}
		return updateVersion;
	}

	/**
	 * 获取服务器版本信息，读取失败返回null
	 */
	public UpdateInfo getUpdataInfo(Context context) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Constant.VERSION_CONTROL).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// The whole body is buffered before parsing. Any missing key makes getString or getInt
			// throw JSONException, and that is turned into a null result below.
			JSONObject json = new JSONObject(bos.toString("UTF-8").trim());
			UpdateInfo info = new UpdateInfo();
			info.setVersion(json.getString("version"));
			info.setForceFlag(json.getInt("forceFlag"));
			info.setDescription(json.getString("descripbe"));
			info.setUpgradeurl(json.getString("upgradeurl"));
			// 与BaseUpdateAct.getVersionID相同："1.2.3"得1002和3，解析失败保持0
			try {
				// With only two parts, as in "1.2", firstVsId is already set to 1002 before arr[2]
				// throws, so only lastVsId keeps its default.
				String[] arr = info.getVersion().split("\\.");
				info.setFirstVsId(Integer.parseInt(arr[0]) * 1000 + Integer.parseInt(arr[1]));
				info.setLastVsId(Integer.parseInt(arr[2]));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			return info;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 下载安装包到应用自己的存储目录，进度显示在pd上；服务器未返回200时返回null
	 */
	public File getFileFromServer(String path, ProgressDialog pd) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(TIME_OUT);
		conn.setReadTimeout(TIME_OUT);
		try {
			if (conn.getResponseCode() != 200) {
				return null;
			}
			// The dialog's maximum is the length the server announces, and progress is the running
			// byte total, so the bar is full when the last chunk is written.
			pd.setMax(conn.getContentLength());
			// The fixed name means each download overwrites the previous update.apk.
			File file = new File(pd.getContext().getExternalFilesDir(null), "update.apk");
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);
			}
			fos.close();
			is.close();
			return file;
		} finally {
			// This runs on the non-200 return and also when an IOException escapes the read loop;
			// unlike getUpdataInfo, that exception reaches the caller.
			conn.disconnect();
		}
	}
}
