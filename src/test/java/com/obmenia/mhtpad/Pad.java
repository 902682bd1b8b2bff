package com.obmenia.mhtpad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obmenia.mhtpad.start.LinkServerActivity;
import com.obmenia.mhtpad.start.LoginActivity;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.LoginInfo;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MHTTableArea;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductCategory;
import com.obmenia.model.RejectReason;
import com.obmenia.model.Unit;
import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import posserver.PosServer;

/** Test helpers: the POS stand-in on loopback, and waiting while the app's threads talk to it. */
public class Pad {
	/**
	 * Tests of one class share the app's statics (one JVM a class): each test starts unlinked,
	 * logged out and with an empty database, as a fresh install would.
	 */
	public static void reset() {
		// Robolectric's device has no ANDROID_ID, which every real device has and the app reads
		// as its device code when it starts.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "pad-1");
		MyApplication.macId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
		Network.closeConnected();
		Network.isConnected = false;
		SyncProcess.setProcess(0);
		MyApplication.ipString = "";
		MyApplication.mUserServer = "";
		MyApplication.mUserName = "";
		MyApplication.mIsKeepLogin = false;
		for (Class<?> c : new Class<?>[] { MHTTableArea.class, MHTTable.class, ProductCategory.class, Product.class,
				Unit.class, RejectReason.class, MHTBill.class, MhtBillProduct.class, LoginInfo.class }) {
			ModelBase.db.deleteAll(c);
		}
	}

	/** A fresh stand-in with the restaurant of the data file; the app's port points at it. */
	public static PosServer startServer() throws Exception {
		reset();
		PosServer server = new PosServer(new File("stubs/server/posserver/restaurant.json"));
		server.start(0);
		MyApplication.port = server.getPort();
		return server;
	}

	/** Stops the stand-in and waits until the app has seen its link drop. */
	/** The text of a screen's text view. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message of the latest app dialog (item_menu_cuicaiok), or null when it shows another view. */
	public static String dialogText() {
		TextView text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.item_menu_dialog_tv);
		return text == null ? null : text.getText().toString();
	}

	public static void stopServer(PosServer server) throws Exception {
		server.stop();
		waitFor(() -> !Network.isConnected);
	}

	/** Idles the main looper (50 ms of its clock a step) until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Links by typed address on the link screen, as a waiter does, and waits for it to close. */
	public static LinkServerActivity linkByTypedIp(String ip) {
		LinkServerActivity link = typeAddress(ip);
		waitFor(link::isFinishing);
		return link;
	}

	/** Opens the link screen, picks manual entry, types the address and taps the button. */
	public static LinkServerActivity typeAddress(String ip) {
		LinkServerActivity link = Robolectric.buildActivity(LinkServerActivity.class).setup().get();
		((RadioGroup) link.findViewById(R.id.link_server_radiogroup)).check(R.id.link_server_radiobutton2);
		((EditText) link.findViewById(R.id.link_serverid_searchet)).setText(ip);
		link.findViewById(R.id.link_server_btn).performClick();
		return link;
	}

	/** Logs in on the login screen, as a waiter does. */
	public static void login(String name, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submitLogin(login, name, password);
		waitFor(login::isFinishing);
	}

	/** Types the name and password on a login screen and submits them. */
	public static void submitLogin(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.login_usernameet)).setText(name);
		((EditText) login.findViewById(R.id.login_userpwdet)).setText(password);
		login.findViewById(R.id.login_submitbtn).performClick();
	}

	/** Sends one command to the stand-in on a link of its own, as another device would; returns the reply. */
	public static JSONObject otherDevice(PosServer server, String command) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
			s.getOutputStream().write(("{'CMD':'SETLINKTYPE','CONTENT':{'LinkType':2}}<EOF>" + command + "<EOF>").getBytes(StandardCharsets.UTF_16LE));
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!reply.toString("UTF-16LE").endsWith("<EOF>")) {
				reply.write(buf, 0, s.getInputStream().read(buf));
			}
			String text = reply.toString("UTF-16LE");
			return new JSONObject(text.substring(0, text.length() - 5));
		}
	}
}
