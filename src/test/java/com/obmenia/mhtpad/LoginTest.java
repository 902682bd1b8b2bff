/*
 * Robolectric tests of LoginActivity, with the pad already linked to a PosServer through
 * LinkedPadTest. A good login with auto-login stores a LoginInfo row and refills both fields on
 * the next screen. The tests also cover the link between keep-login and auto-login, a refused
 * password, a blank name, and the "tag" extra that sends a login on to table selection.
 */
package com.obmenia.mhtpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obmenia.mhtpad.main.SelectTableActivity;
import com.obmenia.mhtpad.start.LoginActivity;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.LoginInfo;
import com.obmenia.model.ModelBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login (DL) against the stand-in's users. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LinkedPadTest {

	/**
	 * A null intent builds the screen as a plain launch with no extras.
	 */
	private static LoginActivity login(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	@Test
	public void goodLoginWithAutoLoginStoresTheUserAndFillsTheFieldsNextTime() {
		LoginActivity login = login(null);
		((CheckBox) login.findViewById(R.id.login_autologin_typecb)).setChecked(true);
		Pad.submitLogin(login, "zhang", "123");
		Pad.waitFor(login::isFinishing);
		assertEquals("zhang", MyApplication.mUserName);
		// Keep-login stays false because only the auto-login box was ticked.
		assertFalse(MyApplication.mIsKeepLogin);
		// Without the tag extra, a successful login only finishes and opens nothing.
		assertNull(shadowOf(login).getNextStartedActivity());
		LoginInfo info = ModelBase.db.findById("1314", LoginInfo.class);
		assertEquals("zhang", info.getLoginname());

		LoginActivity again = login(null);
		assertTrue(((CheckBox) again.findViewById(R.id.login_autologin_typecb)).isChecked());
		assertEquals("zhang", ((EditText) again.findViewById(R.id.login_usernameet)).getText().toString());
		assertEquals("123", ((EditText) again.findViewById(R.id.login_userpwdet)).getText().toString());
	}

	@Test
	public void keepLoginTicksAutoLoginAndIsKept() {
		LoginActivity login = login(null);
		((CheckBox) login.findViewById(R.id.login_keep_login)).setChecked(true);
		// Ticking keep-login must also tick auto-login.
		assertTrue(((CheckBox) login.findViewById(R.id.login_autologin_typecb)).isChecked());
		Pad.submitLogin(login, "li", "456");
		Pad.waitFor(login::isFinishing);
		assertTrue(MyApplication.mIsKeepLogin);
		((CheckBox) login(null).findViewById(R.id.login_autologin_typecb)).setChecked(false);
		assertFalse(((CheckBox) login(null).findViewById(R.id.login_keep_login)).isChecked());
	}

	@Test
	public void refusalToastsTheServersTextAndEmptyNameSendsNothing() {
		LoginActivity login = login(null);
		Pad.submitLogin(login, "zhang", "wrong");
		// The toast carries the server's refusal text as sent, the screen stays open, and no user
		// name is set.
		Pad.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertEquals("", MyApplication.mUserName);
		// A name of only spaces is rejected locally. A second later the same toast is still the
		// latest, so no server reply arrived, and no LoginInfo row was written.
		Pad.submitLogin(login, "  ", "123");
		assertEquals(login.getString(R.string.start_login_usernameisnone), ShadowToast.getTextOfLatestToast());
		Pad.idle(1000);
		assertEquals(login.getString(R.string.start_login_usernameisnone), ShadowToast.getTextOfLatestToast());
		assertNull(ModelBase.db.findById("1314", LoginInfo.class));
	}

	@Test
	public void loginForAnOrderGoesOnToTableSelection() {
		Intent intent = new Intent().putExtra("tag", true);
		LoginActivity login = login(intent);
		Pad.submitLogin(login, "zhang", "123");
		Pad.waitFor(login::isFinishing);
		assertEquals(SelectTableActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
