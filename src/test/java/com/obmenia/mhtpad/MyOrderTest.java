/*
 * Drives the take-order screen, my order (`MyMenuActivity`) and the screens after it against the
 * inherited test server. The tests cover editing, noting and clearing unsent lines, sending them
 * to a table's bill, a send the server refuses, and opening a free table through waiter port,
 * login and table selection. `takeOrder` must run before `myOrder`, which reads the `order` it
 * sets. `myOrder` keeps the intent it follows so a test can later hand a result back to
 * take-order. Unsent lines are read straight from the local database as rows with `isBilled=0`.
 */
package com.obmenia.mhtpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.obmenia.mhtpad.base.SpUtil;
import com.obmenia.mhtpad.main.MenuActivity;
import com.obmenia.mhtpad.main.MyMenuActivity;
import com.obmenia.mhtpad.main.MyMenu_WaiterPort_Activity;
import com.obmenia.mhtpad.main.SelectTableActivity;
import com.obmenia.mhtpad.main.TakeOrderActivity;
import com.obmenia.mhtpad.main.TakeOrder_Select_Activity;
import com.obmenia.mhtpad.main.Takeorder_OrjectRejectActivity;
import com.obmenia.mhtpad.start.LoginActivity;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** My order, sending it for a table (DCTC) or opening a table with it (DC). */
@RunWith(RobolectricTestRunner.class)
public class MyOrderTest extends LinkedPadTest {
	private ActivityController<TakeOrderActivity> orderController;
	private TakeOrderActivity order;
	/**
	 * The intent take-order started for a result; handing it back lets take-order match the
	 * request code.
	 */
	private Intent myOrderIntent;

	/** Takes an order (for a table when tableId is set) with one of each dish named, by the tiles' +. */
	private void takeOrder(String tableId, String... dishes) {
		// A null `tableId` takes an order with no table.
		orderController = Robolectric.buildActivity(TakeOrderActivity.class, new Intent().putExtra("tableId", tableId)).setup();
		order = orderController.get();
		// Lets main-looper tasks due in the first 100 ms run before the taps.
		Pad.idle(100);
		((RadioGroup) order.findViewById(R.id.takeorder_deskstate_rg)).check(R.id.takeorder_deskstate_rb2);
		GridView grid = order.findViewById(R.id.takeorder_gridview);
		// For each dish, types its code, looked up by name in the local database, into the search,
		// so the grid's first tile is that dish; `get(0)` throws if no product has the name.
		for (String dish : dishes) {
			((EditText) order.findViewById(R.id.takeorder_searchet)).setText(
					ModelBase.db.findAllByWhere(Product.class, " name='" + dish + "' ").get(0).getCode());
			grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_takeorder_addtv).performClick();
			Pad.idle(10);
		}
	}

	/**
	 * Taps the jump button, checks the target screen and builds it from the same intent; the
	 * controller is returned so a test can pause and resume it.
	 */
	private ActivityController<MyMenuActivity> myOrder() {
		order.findViewById(R.id.takeorder_jumptomymenu).performClick();
		myOrderIntent = shadowOf(order).getNextStartedActivityForResult().intent;
		assertEquals(MyMenuActivity.class.getName(), myOrderIntent.getComponent().getClassName());
		return Robolectric.buildActivity(MyMenuActivity.class, myOrderIntent).setup();
	}

	private static void tapLine(MyMenuActivity my, int row, int button) {
		ListView list = my.findViewById(R.id.mymenu_listview);
		// A fresh row view each time, so it reflects the adapter's current data.
		list.getAdapter().getView(row, null, list).findViewById(button).performClick();
	}

	private static List<MhtBillProduct> unsent() {
		// Sorted by `addTime`, so index 0 is the earliest line added.
		return ModelBase.db.findAllByWhere(MhtBillProduct.class, " isBilled=0 ", " addTime ");
	}

	@Test
	public void myOrderShowsTotalsAndEditsClearsAndAnnotatesTheLines() {
		takeOrder(null, "鱼香肉丝", "宫保鸡丁");
		MyMenuActivity my = myOrder().get();
		assertEquals("2.0", Pad.text(my, R.id.item_mymenubottom_piecesumtv));
		assertEquals("54.0", Pad.text(my, R.id.item_mymenubottom_moneysumtv));
		// Plus on row 0 takes pieces from 2.0 to 3.0, and minus brings the money back to 54.0.
		tapLine(my, 0, R.id.mymenutakeorder_select_plus);
		assertEquals("3.0", Pad.text(my, R.id.item_mymenubottom_piecesumtv));
		tapLine(my, 0, R.id.mymenutakeorder_select_sub);
		assertEquals("54.0", Pad.text(my, R.id.item_mymenubottom_moneysumtv));

		tapLine(my, 0, R.id.mymenu_editiv);
		Intent edit = shadowOf(my).getNextStartedActivity();
		// Defaults to true, so this fails both when the extra is true and when it is missing.
		assertFalse(edit.getBooleanExtra("ttt", true));
		TakeOrder_Select_Activity editor = Robolectric.buildActivity(TakeOrder_Select_Activity.class, edit).setup().get();
		assertEquals(my.getString(R.string.takeorder_makesureedit), Pad.text(editor, R.id.takeorder_select_makesure));
		assertEquals("1", Pad.text(editor, R.id.takeorder_select_sumtv));
		editor.findViewById(R.id.takeorder_select_plus).performClick();
		// Confirming the editor changes the existing line rather than adding one: still two unsent
		// lines, together 3.0 pieces.
		editor.findViewById(R.id.takeorder_select_makesure).performClick();
		assertEquals(2, unsent().size());
		assertEquals(3.0, unsent().get(0).getQuantity() + unsent().get(1).getQuantity(), 0);

		my.findViewById(R.id.item_mymenubottom_allbilltipedittv).performClick();
		my.findViewById(R.id.item_mymenubottom_allbilltiptv).performClick();
		// The note screen is started for a result and its result is fed back by hand.
		ShadowActivity.IntentForResult asked = shadowOf(my).getNextStartedActivityForResult();
		Takeorder_OrjectRejectActivity note = Robolectric.buildActivity(Takeorder_OrjectRejectActivity.class, asked.intent).setup().get();
		((EditText) note.findViewById(R.id.takeorder_selectreject_contextet)).setText("一起上");
		note.findViewById(R.id.takeorder_selectreject_makesure).performClick();
		shadowOf(my).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
		assertEquals("一起上", Pad.text(my, R.id.item_mymenubottom_allbilltipedittv));
		for (MhtBillProduct line : unsent()) {
			// The note is joined after the line's earlier text with a full-width comma, on every
			// unsent line.
			assertEquals("不要香菜，一起上", line.getSpecRequest());
		}

		my.findViewById(R.id.mymenu_allcleartv).performClick();
		assertEquals(0, unsent().size());
		my.findViewById(R.id.mymenu_goon_paybill).performClick();
		// With nothing left, send is refused with a toast, and so is a second clear.
		assertEquals(my.getString(R.string.mymenu_clickproductsumisnone), ShadowToast.getTextOfLatestToast());
		my.findViewById(R.id.mymenu_allcleartv).performClick();
		assertEquals(my.getString(R.string.mymenu_currentbillproductisnone), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sentForATableTheLinesJoinItsBillAndTheScreensClose() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("tableId", "2")).setup().get();
		menu.findViewById(R.id.menu_goon_xd).performClick();
		Intent goOn = shadowOf(menu).getNextStartedActivity();
		assertEquals("2", goOn.getStringExtra("tableId"));
		takeOrder("2", "鱼香肉丝");
		// Logs a waiter in before my order is opened.
		Pad.login("zhang", "123");
		MyMenuActivity my = myOrder().get();
		my.findViewById(R.id.item_mymenubottom_allbilltiptv).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(my).getNextStartedActivityForResult();
		Takeorder_OrjectRejectActivity note = Robolectric.buildActivity(Takeorder_OrjectRejectActivity.class, asked.intent).setup().get();
		((EditText) note.findViewById(R.id.takeorder_selectreject_contextet)).setText("don't slice");
		note.findViewById(R.id.takeorder_selectreject_makesure).performClick();
		shadowOf(my).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
		my.findViewById(R.id.mymenu_goon_paybill).performClick();
		// The server held two lines for the bill, so a third row marks the send; index 2 is the
		// new line.
		Pad.waitFor(() -> server.rows("MhtBillProduct").length() == 3);
		JSONObject added = server.rows("MhtBillProduct").optJSONObject(2);
		assertEquals(1, added.optInt("BillId"));
		assertEquals("1002", added.optString("ProductCode"));
		assertEquals(26.0, added.optDouble("Price"), 0);
		// The whole-order note becomes the sent line's `SpecRequest`.
		assertEquals("don't slice", added.optString("SpecRequest"));
		Pad.waitFor(() -> my.getString(R.string.mymenu_checkoutbillok).equals(Pad.dialogText()));
		Pad.waitFor(my::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(my).getResultCode());
		// After a successful send the waiter's user name is cleared.
		assertEquals("", MyApplication.mUserName);
		// The local copy takes the sent line as billed, so three lines and none unsent.
		Pad.waitFor(() -> ModelBase.db.findAll(MhtBillProduct.class).size() == 3);
		assertEquals(0, unsent().size());
		// Handing `RESULT_OK` back to take-order makes it finish too.
		shadowOf(order).receiveResult(myOrderIntent, Activity.RESULT_OK, null);
		assertTrue(order.isFinishing());
	}

	@Test
	public void refusedSendShowsTheServersText() throws Exception {
		takeOrder("2", "拍黄瓜");
		MyMenuActivity my = myOrder().get();
		// the POS renamed the dish's code, and its push has not reached this pad yet
		server.row("Product", 3).put("Code", "2001X");
		my.findViewById(R.id.mymenu_goon_paybill).performClick();
		Pad.waitFor(() -> "菜品不存在: 2001".equals(Pad.dialogText()));
		// After 2100 ms of looper time the screen is still open: a refused send does not close it.
		Pad.idle(2100);
		assertFalse(my.isFinishing());
		assertEquals(2, server.rows("MhtBillProduct").length());
		// the refused line stays to be sent again, beside the bill's ordered lines
		assertEquals(1, unsent().size());
		assertEquals(2, ModelBase.db.findAllByWhere(MhtBillProduct.class, " isBilled=1 ").size());
	}

	@Test
	public void withoutATableTheOrderOpensAFreeTableThroughLoginAndTableSelection() throws Exception {
		takeOrder(null, "鱼香肉丝", "拍黄瓜");
		ActivityController<MyMenuActivity> myController = myOrder();
		MyMenuActivity my = myController.get();
		// With no table, send goes to the waiter-port screen first; its submit closes it and opens
		// login.
		my.findViewById(R.id.mymenu_goon_paybill).performClick();
		Intent port = shadowOf(my).getNextStartedActivity();
		assertEquals(MyMenu_WaiterPort_Activity.class.getName(), port.getComponent().getClassName());
		MyMenu_WaiterPort_Activity waiter = Robolectric.buildActivity(MyMenu_WaiterPort_Activity.class, port).setup().get();
		waiter.findViewById(R.id.mymenu_waiterport_submitbtn).performClick();
		assertTrue(waiter.isFinishing());
		Intent toLogin = shadowOf(waiter).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.login_usernameet)).setText("li");
		((EditText) login.findViewById(R.id.login_userpwdet)).setText("456");
		login.findViewById(R.id.login_submitbtn).performClick();
		Pad.waitFor(login::isFinishing);
		Intent toTables = shadowOf(login).getNextStartedActivity();
		assertEquals(SelectTableActivity.class.getName(), toTables.getComponent().getClassName());

		SelectTableActivity tables = Robolectric.buildActivity(SelectTableActivity.class, toTables).setup().get();
		GridView grid = tables.findViewById(R.id.selecttable_gridview);
		// Six tables across all areas; tapping area row 0 narrows the grid to its three.
		assertEquals(6, grid.getAdapter().getCount());
		ListView areas = tables.findViewById(R.id.selecttable_arealv);
		areas.getAdapter().getView(0, null, areas).findViewById(R.id.item_fraga_numberarea).performClick();
		assertEquals(3, grid.getAdapter().getCount());
		tables.findViewById(R.id.selecttable_select_sub).performClick();
		assertEquals("0", Pad.text(tables, R.id.selecttable_select_sumtv));
		// Confirming before a table is picked is refused with a toast.
		tables.findViewById(R.id.selecttable_makesurebill).performClick();
		assertEquals(tables.getString(R.string.mymenu_pleasechangecantaitv), ShadowToast.getTextOfLatestToast());
		// B02 picked in its area is no pick once all areas are shown
		areas.getAdapter().getView(1, null, areas).findViewById(R.id.item_fraga_numberarea).performClick();
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_maingridview_click).performClick();
		assertEquals("B02", Pad.text(tables, R.id.selecttable_tablenametv));
		tables.findViewById(R.id.selecttable_allleft_tv).performClick();
		int toasts = ShadowToast.shownToastCount();
		tables.findViewById(R.id.selecttable_makesurebill).performClick();
		// Exactly one more toast: confirming B02 after switching to all areas is refused.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		areas.getAdapter().getView(0, null, areas).findViewById(R.id.item_fraga_numberarea).performClick();

		// Index 2 in area 0's grid, checked by name on the next line.
		int a03 = 2;
		assertEquals("A03", ((MHTTable) grid.getAdapter().getItem(a03)).getName());
		grid.getAdapter().getView(a03, null, grid).findViewById(R.id.item_maingridview_click).performClick();
		assertEquals("A03", Pad.text(tables, R.id.selecttable_tablenametv));
		// Picking A03 fills 6 persons; plus makes the 7 sent in the bill.
		assertEquals("6", Pad.text(tables, R.id.selecttable_select_sumtv));
		tables.findViewById(R.id.selecttable_select_plus).performClick();
		tables.findViewById(R.id.selecttable_makesurebill).performClick();
		Pad.waitFor(tables::isFinishing);
		assertEquals(tables.getString(R.string.mymenu_checkoutbillok), ShadowToast.getTextOfLatestToast());
		// Index 1 is the bill just opened; its 38.0 fee is the 26.0 鱼香肉丝 line, as the table test
		// sends it, plus 12.0 for the 拍黄瓜 line.
		JSONObject bill = server.rows("MhtBill").optJSONObject(1);
		assertEquals(3, bill.optInt("TableId"));
		assertEquals(7, bill.optInt("Persons"));
		assertEquals(38.0, bill.optDouble("TotalFee"), 0);
		assertEquals(2, server.row("MhtTable", 3).optInt("TableStatus"));
		assertEquals(0, unsent().size());
		// The order-done flag is set in the app's stored settings.
		assertTrue(new SpUtil(tables).isXDOK());

		// My order and take-order finish only when they resume after the table opens.
		myController.pause().resume();
		assertTrue(my.isFinishing());
		orderController.pause().resume();
		assertTrue(order.isFinishing());
		// The table's new status also reaches the local database, on the app's threads.
		Pad.waitFor(() -> ModelBase.db.findById(3, MHTTable.class).getTableStatus() == 2);
	}
}
