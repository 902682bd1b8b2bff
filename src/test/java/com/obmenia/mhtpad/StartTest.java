/*
 * Drives the app's start on Robolectric's paused main looper with no saved server. The welcome
 * screen must wait its full delay before it opens the home screen and finishes. The home screen
 * must then refuse to take an order, showing a dialog that closes by itself.
 */
package com.obmenia.mhtpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.obmenia.mhtpad.start.IndexActivity;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.mhtpad.start.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start without a saved server, and the home screen's take-order guard. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void welcomeWithoutServerOpensHomeWhichRefusesTakeOrder() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Idling 2000 ms must not yet start the next screen, and a further 600 ms must, so the
		// hand-off falls after 2000 ms and by 2600 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(welcome).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// Robolectric only records the intent the welcome screen started, so the test builds the
		// home screen from it by hand.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		// With no server saved, the home screen shows this masked text as it stands.
		assertEquals("***.***.*.***", Pad.text(index, R.id.index_currentserverid));
		index.findViewById(R.id.index_jumptozzdc).performClick();
		assertNull(shadowOf(index).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(index.getString(R.string.start_index_currentservernoworkpleaserelink), Pad.dialogText());
		// 2100 ms of looper time is enough for the dialog to close with no tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(!dialog.isShowing());
	}
}
