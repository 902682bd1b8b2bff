/*
 * Robolectric tests of the home screen against a PosServer on the loopback address. They check
 * that a live link shows the address and shop name, and that losing the link masks the address and
 * toasts an error. They also check which entries open which screen before linking, before login
 * and after login.
 */
package com.obmenia.mhtpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obmenia.mhtpad.main.MainActivity;
import com.obmenia.mhtpad.main.TakeOrderActivity;
import com.obmenia.mhtpad.start.IndexActivity;
import com.obmenia.mhtpad.start.LinkServerActivity;
import com.obmenia.mhtpad.start.LoginActivity;
import com.obmenia.mhtpad.start.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import posserver.PosServer;

/** The home screen, its connection watch and its entries with their guards. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private PosServer server;

	/**
	 * Each test begins from Pad.reset(). Static fields such as MyApplication.mUserName, set below,
	 * otherwise keep their values across tests in the same JVM.
	 */
	@Before
	public void reset() {
		Pad.reset();
	}

	@After
	public void stopServer() throws Exception {
		// The server may be null, because the second test starts it only after its unlinked
		// checks.
		if (server != null) server.stop();
	}

	private static String nextStarted(IndexActivity index) {
		// getNextStartedActivity removes the intent it returns, so each call sees only activities
		// started since the previous call; null means nothing started.
		Intent next = shadowOf(index).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void linkedHomeShowsAddressAndShopNameAndMasksThemWhenTheLinkDrops() throws Exception {
		server = Pad.startServer();
		Pad.linkByTypedIp("127.0.0.1");
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		Pad.waitFor(() -> "Riverside Kitchen".equals(Pad.text(index, R.id.index_getnametv)));
		Pad.idle(600);
		assertEquals("127.0.0.1", Pad.text(index, R.id.index_currentserverid));
		assertEquals(index.getString(R.string.start_serverlinkok), ShadowToast.getTextOfLatestToast());

		// Stopping the server must make the home screen mask the address and toast the link error;
		// after that the order entry starts nothing.
		server.stop();
		Pad.waitFor(() -> "***.***.*.***".equals(Pad.text(index, R.id.index_currentserverid)));
		assertEquals(index.getString(R.string.start_index_linkerror), ShadowToast.getTextOfLatestToast());
		index.findViewById(R.id.index_jumptozzdc).performClick();
		assertNull(nextStarted(index));
	}

	@Test
	public void entriesFollowTheirGuards() throws Exception {
		IndexActivity unlinked = Robolectric.buildActivity(IndexActivity.class).setup().get();
		unlinked.findViewById(R.id.index_jumptoserver_linear).performClick();
		assertEquals(LinkServerActivity.class.getName(), nextStarted(unlinked));
		unlinked.findViewById(R.id.index_jumptologin_tv).performClick();
		// Without a link, login is refused with a toast and no screen opens.
		assertNull(nextStarted(unlinked));
		assertEquals(unlinked.getString(R.string.start_login_currentservernowork), ShadowToast.getTextOfLatestToast());
		unlinked.findViewById(R.id.index_jumptozw).performClick();
		assertNull(nextStarted(unlinked));
		assertEquals(unlinked.getString(R.string.start_index_currentservernoworkpleaserelink), Pad.dialogText());
		// After 2.1 seconds of idle time the guard dialog must no longer be showing.
		Pad.idle(2100);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		server = Pad.startServer();
		Pad.linkByTypedIp("127.0.0.1");
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		Pad.waitFor(() -> "Riverside Kitchen".equals(Pad.text(index, R.id.index_getnametv)));
		index.findViewById(R.id.index_jumptozw).performClick();
		assertNull(nextStarted(index));
		assertEquals(index.getString(R.string.start_index_pleaselogintocheck), Pad.dialogText());
		index.findViewById(R.id.index_jumptologin_tv).performClick();
		Intent login = shadowOf(index).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The default of true makes this check meaningful: false comes back only if the extra is
		// present and set to false.
		assertFalse(login.getBooleanExtra("tag", true));
		// Order taking opens with a link alone, without a logged-in user.
		index.findViewById(R.id.index_jumptozzdc).performClick();
		assertEquals(TakeOrderActivity.class.getName(), nextStarted(index));
		// Assigning a user name is enough for the tables entry to open MainActivity.
		MyApplication.mUserName = "zhang";
		index.findViewById(R.id.index_jumptozw).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(index));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null);
	}
}
