/*
 * Drives the Login activity under Robolectric against a local stub service. Each test starts Login
 * and either fills the account and password fields or taps the trial button. It then checks the
 * next started activity and the stored active user, or the toast and that nothing was started. The
 * admin helper sends control requests to the stub, here to hold the salt request back so a timeout
 * shows, then to lift the delay. activeUser reads the active user row that a successful login
 * stores and a failed one leaves empty.
 */
package com.nordarex.yzvideo.yzvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;
import com.nordarex.yzvideo.yzvideo.launch.Login;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import dao.nordarex.wsview.User;

/** Login and the trial account: logging in with an account or the trial button, and the login's error branches. */
public class LoginTest extends AppTestBase {

	/**
	 * Sends one GET to the local stub service's admin path with the given query. Reading the body
	 * to the end makes the call return only after the service has answered, and try-with-resources
	 * closes the stream even if reading throws.
	 */
	private static void admin(String query) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:8080/admin/" + query).openStream()) {
			in.readAllBytes();
		}
	}

	/** Types the account and password, taps 登录 and waits for the given toast. */
	private static void loginFails(Login a, String account, String password, String toast) {
		((EditText) a.findViewById(R.id.login_user_edit)).setText(account);
		((EditText) a.findViewById(R.id.login_passwd_edit)).setText(password);
		a.findViewById(R.id.login).performClick();
		waitUntil(toast, () -> toast.equals(lastToast()));
		// A failed login must stay on Login, so no activity may have been started after the toast.
		assertNull(nextStarted(a));
	}

	/**
	 * Null when no user row is marked active, which loginErrors relies on after all its failed
	 * attempts.
	 */
	private static User activeUser() {
		return OPlayerApplication.getDaoSession(RuntimeEnvironment.getApplication()).getUserDao().getActiveUser();
	}

	@Test
	public void loginStoresActiveUserAndOpensMain() {
		// a device whose model name has brackets, which the login request carries URL-encoded
		ShadowBuild.setModel("Pixel 9 (x86_64)");
		// The model is set before the activity starts, so the login request is built with the
		// bracketed name.
		final Login a = start(Login.class);
		((EditText) a.findViewById(R.id.login_user_edit)).setText(USER);
		((EditText) a.findViewById(R.id.login_passwd_edit)).setText(USER_PASSWORD);
		a.findViewById(R.id.login).performClick();
		// MainActivity opens only after the server answers, so the wait polls with peek, which
		// leaves the intent in place for nextStarted on the next line.
		waitUntil("MainActivity", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		User u = activeUser();
		assertEquals(USER, u.getUsername());
		assertEquals(USER_PASSWORD, u.getPassword());
		// The stored row's generated id becomes the application-wide user id.
		assertEquals(u.getId().intValue(), OPlayerApplication.getUserID());
	}

	@Test
	public void loginErrors() throws Exception {
		Login a = start(Login.class);
		// The original network info is kept in online so it can be put back before the server
		// cases; meanwhile a disconnected Wi-Fi network stands in as the active one.
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		loginFails(a, USER, USER_PASSWORD, "没有网络");
		a.findViewById(R.id.try_account_btn).performClick();
		// The account field still holds USER from the offline login attempt, so an unchanged field
		// shows the trial account was never filled in.
		assertEquals("the trial does not start offline", USER, ((EditText) a.findViewById(R.id.login_user_edit)).getText().toString());
		shadowOf(cm).setActiveNetworkInfo(online);

		// Empty fields are rejected with their own toasts; the unknown account and wrong password
		// are answered by the stub service.
		loginFails(a, "", USER_PASSWORD, "请输入账号");
		loginFails(a, USER, "", "请输入密码");
		loginFails(a, "nobody", USER_PASSWORD, "账号不存在");
		loginFails(a, USER, "wrong", "密码错误");
		try {
			// The salt request is held for 12 seconds, longer than the login waits, so the timeout
			// toast appears; finally lifts the delay even if the wait fails, so later tests are
			// not slowed.
			admin("delay?ms=12000&path=getSalt");
			loginFails(a, USER, USER_PASSWORD, "登陆服务器超时");
		} finally {
			admin("delay?ms=0");
		}
		// None of the failed attempts may leave an active user behind.
		assertNull(activeUser());
	}

	@Test
	public void trialButtonLogsInAs123() {
		final Login a = start(Login.class);
		a.findViewById(R.id.try_account_btn).performClick();
		waitUntil("MainActivity", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = nextStarted(a);
		assertEquals(TRIAL_ACCOUNT, activeUser().getUsername());
		// The started intent is fed to a fresh MainActivity to check that its menu shows the trial
		// name from resources.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		main.findViewById(R.id.button_menu).performClick();
		assertEquals(main.getString(R.string.test_username), ((TextView) main.findViewById(R.id.admin)).getText().toString());
	}
}
