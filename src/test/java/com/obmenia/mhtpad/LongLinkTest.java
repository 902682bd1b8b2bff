/*
 * Robolectric tests that start the app through WelcomeActivity with a saved server address and a
 * Relay between the app and the PosServer. One test checks that six server-side product changes
 * reach the local database over one socket. The other restarts the server on the same port and
 * checks that the home screen masks the address, shows it again, and lets order taking open.
 */
package com.obmenia.mhtpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.obmenia.mhtpad.base.SpUtil;
import com.obmenia.mhtpad.main.TakeOrderActivity;
import com.obmenia.mhtpad.start.IndexActivity;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.mhtpad.start.WelcomeActivity;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.network.Network;

import java.io.File;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import posserver.PosServer;

/** After a start with a saved server: the long link and the home screen's watch. */
@RunWith(RobolectricTestRunner.class)
public class LongLinkTest {
	private PosServer server;
	private IndexActivity index;

	/** Starts the app with a saved server that it reaches through the relay, up to the home screen. */
	@Before
	public void startWithSavedServer() throws Exception {
		server = Pad.startServer();
		// The app's port is set to the relay's, so every connection passes through the Relay
		// rather than going straight to the server.
		MyApplication.port = new Relay(server.getPort()).getPort();
		new SpUtil(RuntimeEnvironment.getApplication()).setLinkedId("127.0.0.1");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Pad.idle(2500);
		Pad.waitFor(welcome::isFinishing);
		// The home screen is built from the intent WelcomeActivity started, so it receives
		// whatever extras that start passed.
		index = Robolectric.buildActivity(IndexActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		Pad.waitFor(() -> "Riverside Kitchen".equals(Pad.text(index, R.id.index_getnametv)));
	}

	@After
	public void stopServer() throws Exception {
		Pad.stopServer(server);
	}

	@Test
	public void serversChangesReachTheAppOverOneLinkWhoseFramesArriveInPieces() throws Exception {
		Socket link = Network.socket;
		for (int i = 1; i <= 6; i++) {
			String name = "鱼香肉丝 " + i;
			// The stored row is copied through its string form, so only the copy gets the new
			// name; e.g. the third pass sends product 2 with the suffix 3.
			server.put("Product", new JSONObject(server.row("Product", 2).toString()).put("Name", name));
			Pad.waitFor(() -> name.equals(ModelBase.db.findById(2, Product.class).getName()));
		}
		// The same Socket object after all six updates shows that no reconnect happened.
		assertSame(link, Network.socket);
		assertTrue(Network.isConnected);
	}

	@Test
	public void afterTheServerRestartsTheWatchRelinksAndHomeWorksAgain() throws Exception {
		int port = server.getPort();
		Pad.stopServer(server);
		// A fresh server is started on the port the app already uses.
		server = new PosServer(new File("stubs/server/posserver/restaurant.json"));
		server.start(port);
		Pad.waitFor(() -> "***.***.*.***".equals(Pad.text(index, R.id.index_currentserverid)));
		Pad.waitFor(() -> "127.0.0.1".equals(Pad.text(index, R.id.index_currentserverid)) && "Riverside Kitchen".equals(Pad.text(index, R.id.index_getnametv)));
		index.findViewById(R.id.index_jumptozzdc).performClick();
		assertEquals(TakeOrderActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
	}
}
