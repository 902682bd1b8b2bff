package com.obmenia.mhtpad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obmenia.mhtpad.start.LinkServerActivity;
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

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import posserver.PosServer;

/** Test helpers: the POS stand-in on loopback, and waiting while the app's threads talk to it. */
public class Pad {
	/**
	 * Tests of one class share the app's statics (one JVM a class): each test starts unlinked,
	 * logged out and with an empty database, as a fresh install would.
	 */
	public static void reset() {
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
		MyApplication.prot = server.getPort();
		return server;
	}

	/** Stops the stand-in and waits until the app has seen its link drop. */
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
		LinkServerActivity link = Robolectric.buildActivity(LinkServerActivity.class).setup().get();
		((RadioGroup) link.findViewById(R.id.link_server_radiogroup)).check(R.id.link_server_radiobutton2);
		((EditText) link.findViewById(R.id.link_serverid_searchet)).setText(ip);
		link.findViewById(R.id.link_server_btn).performClick();
		waitFor(link::isFinishing);
		return link;
	}
}
