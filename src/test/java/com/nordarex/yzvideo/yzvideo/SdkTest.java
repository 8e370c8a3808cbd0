/*
 * Tests the helper SDK's session and upgrade calls against the stub service. One test inserts an
 * active user and reruns the application's onCreate so the SDK is set up without a token, then
 * checks that the video library still loads. Another calls the SDK directly with anonymous
 * listeners. It first forces garbage collection while waiting, then keeps expiring tokens during a
 * delayed request until the failure comes. The upgrade test reads the expected offer from the
 * stub's catalogue file and compares each field the SDK returns.
 */
package com.nordarex.yzvideo.yzvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordarex.wsviewhelpersdk.core.Configuration;
import com.nordarex.wsviewhelpersdk.core.WsViewHelper;
import com.nordarex.wsviewhelpersdk.entity.ResponseInfo;
import com.nordarex.wsviewhelpersdk.entity.SmoInfo;
import com.nordarex.wsviewhelpersdk.entity.UpgradeInfo;
import com.nordarex.wsviewhelpersdk.listener.OnGetUpgradeInfoCompleteListener;
import com.nordarex.wsviewhelpersdk.listener.OnGetVideoCompleteListener;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import dao.nordarex.wsview.User;

/** Session restore and the upgrade offer: the SDK's session restore with login again on 401, and its upgrade offer. */
public class SdkTest extends AppTestBase {

	/**
	 * Written by whichever listener callback runs and read by the waits; null means no answer yet,
	 * so it is reset before each new request.
	 */
	private String outcome;
	private UpgradeInfo upgrade;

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
		// Status 1 is what marks this row as the logged-in user that start-up picks up.
		u.setStatus(1);
		OPlayerApplication.getDaoSession(RuntimeEnvironment.getApplication()).getUserDao().insert(u);
		((OPlayerApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals(u.getId().intValue(), OPlayerApplication.getUserID());

		// the first data request is answered 401; the SDK logs in by itself and asks again
		final MainActivity a = start(MainActivity.class);
		// The library's category names only appear once a data request has succeeded after the
		// 401.
		waitUntil("the video library", () -> texts(a.findViewById(R.id.vpViewPager1)).contains("电影"));
	}

	/** A listener only the SDK holds still hears back; a request still refused after logging in again fails once. */
	@Test
	public void inlineListenerHearsBackAndA401AfterLoggingInAgainIsReported() throws Exception {
		WsViewHelper.getInstance().init(new Configuration.Builder().userName(USER).password(USER_PASSWORD).build());
		WsViewHelper.getInstance().getAlbumList(0, 16, new OnGetVideoCompleteListener() {
			public void onSuccess(ResponseInfo result) {
				outcome = "ok " + result.getTotalSize();
			}

			public void onFail(int errorNo, String errorMsg) {
				outcome = "fail " + errorNo;
			}
		});
		// Each poll forces a garbage collection, so an answer arriving at all shows the listener
		// survived while only the SDK kept it.
		waitUntil("the albums", () -> {
			System.gc();
			return outcome != null;
		});
		// 18 is the total album count the stub reports, not the page size of 16 asked for.
		assertEquals("ok 18", outcome);

		// the service forgets each token while it holds the album request
		outcome = null;
		// The album request is held 300 ms, so a token expiry asked for on a later poll lands
		// while the request is held.
		VideosFragmentTest.admin("delay?ms=300&path=albumList");
		try {
			WsViewHelper.getInstance().getAlbumList(0, 16, new OnGetVideoCompleteListener() {
				public void onSuccess(ResponseInfo result) {
					outcome = "ok";
				}

				public void onFail(int errorNo, String errorMsg) {
					outcome = "fail " + errorNo;
				}
			});
			waitUntil("the refusal", () -> {
				try {
					// Every poll expires tokens again, so the request after logging in is refused
					// too; a failing admin call is rethrown unchecked and ends the wait.
					VideosFragmentTest.admin("expire-tokens");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return outcome != null;
			});
		} finally {
			// The delay is lifted even if the wait fails, so later tests are not slowed.
			VideosFragmentTest.admin("delay?ms=0");
		}
		assertEquals("fail " + WsViewHelper.ERROR_UNAUTHORIZED, outcome);
	}

	/** An ad description with its play addresses can be passed on serialized. */
	@Test
	public void adDescriptionWithPlayAddressesSerializes() throws Exception {
		SmoInfo.ADDesc ad = new SmoInfo.ADDesc();
		ad.multiPlayAddress = new SmoInfo.MultiPlayObj();
		ad.multiPlayAddress.levelurl = new String[] { "http://api.videoservice.example:8080/media/1001/sd.mp4" };
		// writeObject throws NotSerializableException if the description or anything it holds,
		// here the play-address object and its array, cannot be serialized.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(ad);
	}

	@Test
	public void getUpgradeInfoReturnsServiceOffer() throws Exception {
		String[] line = null;
		// The last line starting with "upgrade " wins. Split on |, field 1 is the version, 2 the
		// force flag, 3 the description with literal \n turned into line breaks, and 4 the file
		// name the update address must end with.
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
