/*
 * Runs the link-and-sync flow against a local PosServer through Pad's helpers; app state is reset
 * through Pad before each test, and the server is stopped after it when one was started. The tests
 * cover a typed link and the first full copy of the server's tables into ModelBase.db, refused and
 * unreachable addresses, a sync that fails on one unreadable row, scanned links, a later sync that
 * brings only changes, and a start with a saved server. Results are read back from SpUtil,
 * MyApplication statics, SyncProcess, toasts and the database.
 */
package com.obmenia.mhtpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obmenia.mhtpad.base.SpUtil;
import com.obmenia.mhtpad.start.IndexActivity;
import com.obmenia.mhtpad.start.LinkServerActivity;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.mhtpad.start.WelcomeActivity;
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
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import posserver.PosServer;

/** Linking to the POS stand-in (typed or scanned), the sync, and the start with a saved server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * JUnit makes a new instance per test, so this is null unless that test started a server, and
	 * stopServer then skips it.
	 */
	private PosServer server;

	@Before
	public void reset() {
		Pad.reset();
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) Pad.stopServer(server);
	}

	@Test
	public void typedAddressLinksAndCopiesTheServersData() throws Exception {
		server = Pad.startServer();
		// A local area row with id 99, which the server does not have; after the link it must be
		// gone, so the first sync replaces the local table rather than merging into it.
		ModelBase.db.save(area(99));
		Pad.linkByTypedIp("127.0.0.1");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.start_serverlinkok), ShadowToast.getTextOfLatestToast());
		SpUtil sp = new SpUtil(RuntimeEnvironment.getApplication());
		assertEquals("127.0.0.1", sp.getLinkedId());
		assertEquals("127.0.0.1", sp.getLastServerIp());
		assertEquals("127.0.0.1", MyApplication.mUserServer);
		// The link counts as done here only with the sync progress reading 100.
		assertEquals(100, SyncProcess.getProcess());

		assertNull(ModelBase.db.findById(99, MHTTableArea.class));
		// Each table's local count must equal the server's row count, so no row is skipped or
		// doubled.
		assertEquals(server.rows("MhtTableArea").length(), ModelBase.db.findAll(MHTTableArea.class).size());
		assertEquals(server.rows("MhtTable").length(), ModelBase.db.findAll(MHTTable.class).size());
		assertEquals(server.rows("ProductCategory").length(), ModelBase.db.findAll(ProductCategory.class).size());
		assertEquals(server.rows("Product").length(), ModelBase.db.findAll(Product.class).size());
		assertEquals(server.rows("Unit").length(), ModelBase.db.findAll(Unit.class).size());
		assertEquals(server.rows("RejectReason").length(), ModelBase.db.findAll(RejectReason.class).size());
		assertEquals(1, ModelBase.db.findAll(MHTBill.class).size());
		assertEquals(2, ModelBase.db.findAll(MhtBillProduct.class).size());

		// Spot checks on field mapping: ids and foreign keys arrive as strings such as "1" and
		// "2", statuses as ints, flags as booleans, and text with multibyte characters unchanged.
		MHTTable open = ModelBase.db.findById(2, MHTTable.class);
		assertEquals("A02", open.getCode());
		assertEquals(2, open.getTableStatus());
		assertEquals("1", open.getMhtTableAreaId());
		assertEquals(4, ModelBase.db.findById(4, MHTTable.class).getTableStatus());
		assertEquals("1", ModelBase.db.findById(3, ProductCategory.class).getParentId());
		Product chicken = ModelBase.db.findById(1, Product.class);
		assertEquals("宫保鸡丁", chicken.getName());
		assertEquals("微辣,中辣", chicken.getTastes());
		assertTrue(ModelBase.db.findById(4, Product.class).getIsCurrentPrice());
		assertEquals(90.0, ModelBase.db.findById(6, Unit.class).getPrice(), 0);
		assertEquals("5", ModelBase.db.findById(1, RejectReason.class).getRejectReasonType());
		assertEquals("2", ModelBase.db.findById(1, MHTBill.class).getTableId());
		MhtBillProduct line = ModelBase.db.findById(1, MhtBillProduct.class);
		assertEquals(2.0, line.getQuantity(), 0);
		assertTrue(line.getIsBilled());
		assertEquals("微辣", line.getTastes());

		// Each photo saved in the pad's emicropadpic folder must match the server's file byte for
		// byte; the server's files are read from a path relative to the working directory.
		for (String photo : new String[] { "photo_1.png", "photo_2.png" }) {
			File local = new File(MyApplication.local + "/emicropadpic/" + photo);
			assertArrayEquals(Files.readAllBytes(new File("stubs/server/posserver/" + photo).toPath()), Files.readAllBytes(local.toPath()));
		}
	}

	@Test
	public void emptyOrMalformedAddressIsRefusedAndNoServerGivesTheErrorToast() throws Exception {
		// Empty input gets its own toast, apart from the format error.
		LinkServerActivity link = Pad.typeAddress("");
		assertEquals(link.getString(R.string.start_link_inputipisnone), ShadowToast.getTextOfLatestToast());
		// Neither a three-part address with a part over 255 nor letters passes; each gets the
		// format-error toast and nothing lands in MyApplication.ipString.
		for (String bad : new String[] { "300.1.1", "abc" }) {
			((EditText) link.findViewById(R.id.link_serverid_searchet)).setText(bad);
			link.findViewById(R.id.link_server_btn).performClick();
			assertEquals(link.getString(R.string.start_link_inputiperror), ShadowToast.getTextOfLatestToast());
		}
		assertEquals("", MyApplication.ipString);

		int closedPort;
		// The socket is bound to a free port and closed at once, so nothing listens on that port
		// when the pad connects.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// The pad's port is pointed at the closed one before the address is typed.
		MyApplication.port = closedPort;
		LinkServerActivity noServer = Pad.typeAddress("127.0.0.1");
		// The error toast comes later, so the test waits for it through Pad.waitFor instead of
		// asserting at once.
		Pad.waitFor(() -> link.getString(R.string.start_serverlinkerror).equals(ShadowToast.getTextOfLatestToast()));
		// A failed link leaves no current server, keeps the link screen open and saves no linked
		// id.
		assertEquals("", MyApplication.mUserServer);
		assertFalse(noServer.isFinishing());
		assertEquals("", new SpUtil(noServer).getLinkedId());
	}

	@Test
	public void aRowThePadCannotReadFailsTheSync() throws Exception {
		server = Pad.startServer();
		// Nulling PeopleCount on table row 2 leaves one row the pad cannot read; the whole link
		// must then fail with the error toast instead of linking.
		server.row("MhtTable", 2).put("PeopleCount", JSONObject.NULL);
		LinkServerActivity link = Pad.typeAddress("127.0.0.1");
		Pad.waitFor(() -> link.getString(R.string.start_serverlinkerror).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(link.isFinishing());
		assertEquals("", new SpUtil(link).getLinkedId());
	}

	@Test
	public void scannedAddressLinksAndTextThatIsNotJsonLinksNothing() throws Exception {
		server = Pad.startServer();
		// The screen is built with an empty address field, so its link button opens the scanner
		// for a result instead of linking.
		LinkServerActivity link = Robolectric.buildActivity(LinkServerActivity.class).setup().get();
		// Non-JSON text first, then JSON with an ip; the same link screen takes both results in
		// turn.
		for (String scanned : new String[] { "not json", "{\"ip\":\"127.0.0.1\"}" }) {
			link.findViewById(R.id.link_server_btn).performClick();
			Intent scan = shadowOf(link).getNextStartedActivityForResult().intent;
			assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
			CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
			capture.scanned.setText(scanned);
			((android.view.ViewGroup) capture.scanned.getParent()).getChildAt(1).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
			// Robolectric does not pass results between activities itself, so the scanner's result
			// intent is handed to the link screen by hand.
			shadowOf(link).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
			if (scanned.startsWith("not")) {
				// After non-JSON text, a second of idling must leave the pad unconnected and no
				// address stored.
				Pad.idle(1000);
				assertFalse(Network.isConnected);
				assertEquals("", MyApplication.ipString);
			}
		}
		// Only the JSON scan links: the screen finishes, the id is saved and the product table
		// matches the server.
		Pad.waitFor(link::isFinishing);
		assertEquals("127.0.0.1", new SpUtil(link).getLinkedId());
		assertEquals(server.rows("Product").length(), ModelBase.db.findAll(Product.class).size());
	}

	@Test
	public void laterSyncFetchesOnlyChangedRowsAndDropsRemovedOnes() throws Exception {
		server = Pad.startServer();
		Pad.linkByTypedIp("127.0.0.1");
		// a local mark on an unchanged row survives the resync only if that row is not fetched again
		Product cucumber = ModelBase.db.findById(3, Product.class);
		cucumber.setDetail("local mark");
		ModelBase.db.update(cucumber);

		// a line the waiter has not sent yet is the pad's own and stays
		MhtBillProduct unsent = new MhtBillProduct();
		unsent.setBillProductId("local-1");
		unsent.setBillId("1");
		unsent.setIsBilled(false);
		ModelBase.db.save(unsent);
		// The photo is deleted so that the test can see it fetched again; it waits for it to come
		// back after the sync in which product 2's PhotoCrc changes.
		File photo = new File(MyApplication.local + "/emicropadpic/photo_2.png");
		assertTrue(photo.delete());

		JSONObject fish = new JSONObject(server.row("Product", 2).toString()).put("Name", "鱼香肉丝(大)").put("Price", 30).put("PhotoCrc", "c2b");
		server.put("Product", fish);
		server.remove("MhtTable", 6);
		server.remove("MhtBillProduct", 2);
		Pad.waitFor(() -> ModelBase.db.findById(6, MHTTable.class) == null && SyncProcess.getProcess() == 100);
		Pad.waitFor(() -> "鱼香肉丝(大)".equals(ModelBase.db.findById(2, Product.class).getName()));
		Pad.waitFor(() -> ModelBase.db.findById(2, MhtBillProduct.class) == null && photo.exists());
		assertEquals(30.0, ModelBase.db.findById(2, Product.class).getPrice(), 0);
		// The mark on product 3, unchanged on the server, survives, so that row was not fetched
		// again.
		assertEquals("local mark", ModelBase.db.findById(3, Product.class).getDetail());
		// Five is the server's tables less the removed table 6.
		assertEquals(5, ModelBase.db.findAll(MHTTable.class).size());
		assertTrue(ModelBase.db.findById("local-1", MhtBillProduct.class) != null);
		assertTrue(ModelBase.db.findById(1, MhtBillProduct.class) != null);
	}

	@Test
	public void startWithSavedServerReconnectsSyncsAndOpensHome() throws Exception {
		server = Pad.startServer();
		// A linked id saved before the welcome screen is built makes it take the reconnect path.
		new SpUtil(RuntimeEnvironment.getApplication()).setLinkedId("127.0.0.1");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// the app's clock passes its first check, 500 ms on, before the link is up
		Pad.idle(3000);
		// The welcome screen finishes only after the reconnect; the link-ok toast and the full
		// table count show the sync ran too.
		Pad.waitFor(welcome::isFinishing);
		assertEquals(welcome.getString(R.string.start_serverlinkok), ShadowToast.getTextOfLatestToast());
		assertEquals(server.rows("MhtTable").length(), ModelBase.db.findAll(MHTTable.class).size());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		// 600 ms of looper time lets the home screen fill its server field.
		Pad.idle(600);
		assertEquals("127.0.0.1", Pad.text(index, R.id.index_currentserverid));
	}

	private static MHTTableArea area(int id) {
		MHTTableArea a = new MHTTableArea();
		a.setTableAreaId(String.valueOf(id));
		a.setName("old");
		return a;
	}
}
