package com.nordarex.yzvideo.yzvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.nordarex.yzvideo.yzvideo.act.AboutActivity;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.launch.Login;
import com.nordarex.yzvideo.yzvideo.launch.WelCome;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** About and the automatic update check: the update check of About, and the one Login runs by itself. */
public class UpdateTest extends AppTestBase {

	private static final String OFFER = "1. 修复若干问题\n2. 优化播放体验";

	/** The installed version the check compares with (the manifest says 1.1.0; the service offers 1.1.2). */
	private static void installedVersion(String name) {
		Context c = OPlayerApplication.getContext();
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).versionName = name;
	}

	private static AlertDialog offer() {
		waitUntil("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("版本升级", shadowOf(d).getTitle().toString());
		assertEquals(OFFER, shadowOf(d).getMessage().toString());
		assertFalse(shadowOf(d).isCancelable());
		return d;
	}

	private static AboutActivity checkInAbout() {
		AboutActivity a = start(AboutActivity.class);
		a.findViewById(R.id.activity_about_update).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_about_update_progress).getVisibility());
		assertFalse(a.findViewById(R.id.activity_about_update).isEnabled());
		return a;
	}

	@Test
	public void newVersionCanBeIgnoredAndTheOfferIsStored() {
		AboutActivity a = checkInAbout();
		AlertDialog d = offer();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.activity_about_update_progress).getVisibility());
		assertTrue(a.findViewById(R.id.activity_about_update).isEnabled());

		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		SharedPreferences sp = a.getSharedPreferences("updateVersion", Context.MODE_PRIVATE);
		assertEquals("http://app01.media-portal.example:8080/download/yzvideo-1.1.2.apk", sp.getString("upgradeurl", null));
		assertEquals(OFFER, sp.getString("description", null));
		assertFalse(sp.getBoolean("isupdate", true));
	}

	@Test
	public void higherFirstPartForcesTheUpdateAndADownloadThatIsNotTheAppsPackageIsNotInstalled() {
		installedVersion("1.0.9");
		AboutActivity a = checkInAbout();
		AlertDialog d = offer();
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest instanceof ProgressDialog);
		final ProgressDialog pd = (ProgressDialog) latest;
		waitUntil("the download's end", () -> "下载新版本失败".equals(lastToast()));
		assertEquals(49152, pd.getMax());
		assertEquals(49152, pd.getProgress());
		assertFalse(pd.isShowing());
		assertNull(nextStarted(a));
		assertEquals(-1, a.getSharedPreferences("apptag", Context.MODE_PRIVATE).getInt("appStatus", -1));
	}

	@Test
	public void latestVersionGuidePagesAndReturn() {
		installedVersion("1.1.2");
		final AboutActivity a = checkInAbout();
		waitUntil("the answer", () -> "已经是最新版本".equals(lastToast()));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.activity_about_update_progress).getVisibility());
		assertTrue(a.findViewById(R.id.activity_about_update).isEnabled());

		a.findViewById(R.id.activity_about_about).performClick();
		Intent guide = nextStarted(a);
		assertEquals(WelCome.class.getName(), guide.getComponent().getClassName());
		assertEquals(1, guide.getIntExtra("type", -1));
		a.findViewById(R.id.activity_about_titleBar_return).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginOpeningOffersTheNewVersionByItself() {
		start(Login.class);
		assertEquals("忽略", offer().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}
}
