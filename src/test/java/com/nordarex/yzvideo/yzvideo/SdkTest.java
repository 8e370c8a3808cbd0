package com.nordarex.yzvideo.yzvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordarex.wsviewhelpersdk.core.Configuration;
import com.nordarex.wsviewhelpersdk.core.WsViewHelper;
import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;
import com.nordarex.wsviewhelpersdk.entity.UpgradeInfo;
import com.nordarex.wsviewhelpersdk.listener.OnGetUpgradeInfoCompleteListener;
import com.nordarex.wsviewhelpersdk.listener.OnGetVideoCompleteListener;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import dao.nordarex.wsview.User;

/** Jobs 17-18: the SDK's session restore with login again on 401, and its upgrade offer. */
public class SdkTest extends AppTestBase {

	// the SDK holds its listeners weakly, so the test keeps them here
	private String outcome;
	private ResponseInfo videos;
	private UpgradeInfo upgrade;

	private final OnGetVideoCompleteListener videoListener = new OnGetVideoCompleteListener() {
		public void onSuccess(ResponseInfo responseInfo) {
			videos = responseInfo;
			outcome = "ok";
		}

		public void onFail(int errorCode, String errorMsg) {
			outcome = "fail " + errorCode + " " + errorMsg;
		}
	};

	private final OnGetUpgradeInfoCompleteListener upgradeListener = new OnGetUpgradeInfoCompleteListener() {
		public void onSuccess(UpgradeInfo upgradeInfo) {
			upgrade = upgradeInfo;
			outcome = "ok";
		}

		public void onFail(int errorCode, String errorMsg) {
			outcome = "fail " + errorCode + " " + errorMsg;
		}
	};

	@Test
	public void startRestoresSessionAndLogsInAgainOn401() throws Exception {
		// a user left logged in: the app's start sets the SDK up for it, still without a token
		User u = new User();
		u.setUsername(USER);
		u.setPassword(USER_PASSWORD);
		u.setStatus(1);
		OPlayerApplication.getDaoSession(RuntimeEnvironment.getApplication()).getUserDao().insert(u);
		((OPlayerApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals(u.getId().intValue(), OPlayerApplication.getUserID());

		// the first data request is answered 401; the SDK logs in by itself and asks again
		final MainActivity a = start(MainActivity.class);
		waitUntil("the video library", () -> texts(a.findViewById(R.id.vpViewPager1)).contains("电影"));

		// the token expires mid-session: the next call logs in again and is still answered
		try (InputStream in = new URL("http://127.0.0.1:8080/admin/expire-tokens?account=" + USER).openStream()) {
			in.readAllBytes();
		}
		WsViewHelper.getInstance().getVideoList(1, 0, 16, videoListener);
		waitUntil("folder 1's videos", () -> outcome != null);
		assertEquals("ok", outcome);
		assertEquals(20, videos.getTotalSize());
		assertEquals(16, videos.getResult().size());
	}

	@Test
	public void getUpgradeInfoReturnsServiceOffer() throws Exception {
		String[] line = null;
		for (String l : Files.readAllLines(Paths.get("stubs/service/catalogue.txt"), StandardCharsets.UTF_8)) {
			if (l.startsWith("upgrade ")) {
				line = l.split("\\|");
			}
		}
		WsViewHelper.getInstance().init(new Configuration.Builder().userName(USER).password(USER_PASSWORD).build());
		WsViewHelper.getInstance().getUpgradeInfo(upgradeListener);
		waitUntil("the upgrade offer", () -> outcome != null);
		assertEquals("ok", outcome);
		assertEquals(line[1].trim(), upgrade.getVersion());
		assertEquals(Integer.parseInt(line[2].trim()), upgrade.getForceFlag());
		assertEquals(line[3].trim().replace("\\n", "\n"), upgrade.getDescription());
		assertTrue(upgrade.getUpdateUrl(), upgrade.getUpdateUrl().endsWith("/download/" + line[4].trim()));
	}
}
