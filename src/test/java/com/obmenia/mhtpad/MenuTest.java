/*
 * Drives the bill screen for table id 2 against the `server` field inherited from `LinkedPadTest`.
 * The tests check the bill's rows and totals, the lock the screen holds on the table, give and
 * return through the count dialog, plus and minus on an unsent line, and continuing to order.
 * `openBillOfA02` must run first, because `row` and `returnResult` read the `menu` it sets. A give
 * or return travels in three steps: a row button starts `MenuDialogActivity` for a result,
 * `countDialog` builds that dialog from the very intent, and `returnResult` hands the dialog's
 * result back to the bill.
 */
package com.obmenia.mhtpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmenia.mhtpad.main.MenuActivity;
import com.obmenia.mhtpad.main.MenuDialogActivity;
import com.obmenia.mhtpad.main.TakeOrderActivity;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A table's bill, give and return with their dialog, +/- on a line, the table lock. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends LinkedPadTest {
	/**
	 * Kept beside the activity so a test can drive its lifecycle, as the lock test does with
	 * pause.
	 */
	private ActivityController<MenuActivity> controller;
	private MenuActivity menu;

	/**
	 * Runs the bill through setup with the `tableId` extra as the string "2"; later helpers read
	 * the `menu` this sets.
	 */
	private void openBillOfA02() {
		controller = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("tableId", "2")).setup();
		menu = controller.get();
	}

	/** The row view of a bill line, by its id. */
	private View row(String billProductId) {
		// A null view makes the adapter build a fresh row.
		return row(billProductId, null);
	}

	/** The row view of a bill line, drawn into a row view the list reuses. */
	private View row(String billProductId, View reused) {
		// Scans the adapter in order and compares each item's id with `equals`, so every listed
		// line needs a non-null id; returns null when no line matches, which the delete test
		// relies on.
		ListView list = menu.findViewById(R.id.menu_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MhtBillProduct) list.getAdapter().getItem(i)).getBillProductId().equals(billProductId)) {
				// Passing a reused view makes the adapter rebind it, so stale state from the
				// previous line must be reset.
				return list.getAdapter().getView(i, reused, list);
			}
		}
		return null;
	}

	/** Opens the count dialog the bill asked for. */
	private MenuDialogActivity countDialog(ShadowActivity.IntentForResult asked) {
		// Fails here if the bill started some other screen, before a wrong activity is built.
		assertEquals(MenuDialogActivity.class.getName(), asked.intent.getComponent().getClassName());
		// Built from the started intent itself, so extras such as `type` reach the dialog.
		return Robolectric.buildActivity(MenuDialogActivity.class, asked.intent).setup().get();
	}

	private void returnResult(ShadowActivity.IntentForResult asked, MenuDialogActivity dialog) {
		// Requires the dialog to have finished with `RESULT_OK` before its result is forwarded.
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// `receiveResult` matches the original intent, so the bill's `onActivityResult` gets the
		// request code it used.
		shadowOf(menu).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
	}

	@Test
	public void billShowsLinesAndTotalsAndLocksTheTableWhileShown() {
		openBillOfA02();
		assertEquals("宫保鸡丁", ((TextView) row("1").findViewById(R.id.menu_nametv)).getText().toString());
		assertEquals("拍黄瓜", ((TextView) row("2").findViewById(R.id.menu_nametv)).getText().toString());
		assertEquals("x2.0", ((TextView) row("1").findViewById(R.id.menu_sumtv)).getText().toString());
		assertEquals("4.0", Pad.text(menu, R.id.item_menubottom_piecesumtv));
		assertEquals("80.0", Pad.text(menu, R.id.item_menubottom_moneysumtv));

		// The lock reaches the server on the app's own threads, so the test polls; `PosSiteName`
		// is the device code set from `ANDROID_ID`.
		Pad.waitFor(() -> server.row("MhtTable", 2).optInt("IsLocked") == 1);
		assertEquals("pad-1", server.row("MhtTable", 2).optString("PosSiteName"));
		// The local copy of the table is updated as well, separately from the server row.
		Pad.waitFor(() -> ModelBase.db.findById(2, MHTTable.class).getIsLocked());
		// Pausing the bill is enough to clear `IsLocked` on the server.
		controller.pause();
		Pad.waitFor(() -> server.row("MhtTable", 2).optInt("IsLocked") == 0);
	}

	@Test
	public void giveIsBoundedByWhatIsLeftAndReachesTheServer() throws Exception {
		openBillOfA02();
		row("1").findViewById(R.id.menu_zctv).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
		// Give asks with type 1; the return tests expect type 2.
		assertEquals(1, asked.intent.getIntExtra("type", -1));
		MenuDialogActivity dialog = countDialog(asked);
		TextView count = dialog.findViewById(R.id.menu_dialog_sumtv);
		dialog.findViewById(R.id.menu_dialog_plus).performClick();
		dialog.findViewById(R.id.menu_dialog_plus).performClick();
		assertEquals("2", count.getText().toString());
		dialog.findViewById(R.id.menu_dialog_sub).performClick();
		dialog.findViewById(R.id.menu_dialog_sub).performClick();
		// Two subs from 2 leave 1, so the count keeps a floor of 1.
		assertEquals("1", count.getText().toString());
		dialog.findViewById(R.id.menu_dialog_plus).performClick();
		dialog.findViewById(R.id.menu_dialog_makesure).performClick();
		returnResult(asked, dialog);

		// Giving 2 of the line's x2.0 leaves nothing to give; the totals below drop from 4.0 to
		// 2.0 pieces and from 80.0 to 24.0, so given portions leave both sums.
		Pad.waitFor(() -> server.row("MhtBillProduct", 1).optDouble("GiveCount") == 2.0);
		Pad.waitFor(() -> menu.getString(R.string.menu_zengcaiok).equals(Pad.dialogText()));
		assertEquals("2.0", Pad.text(menu, R.id.item_menubottom_piecesumtv));
		assertEquals("24.0", Pad.text(menu, R.id.item_menubottom_moneysumtv));
		// nothing is left to give on that line
		row("1").findViewById(R.id.menu_zctv).performClick();
		// With no portion left, the give button starts no dialog at all.
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
	}

	@Test
	public void aLineWithHalfAPortionLeftGivesWholePortionsUpToIt() throws Exception {
		Pad.otherDevice(server, "{'CMD':'ZC','CONTENT':{'DeviceCode':'pad-2','BillProductId':1,'GiveCount':'0.5'}}");
		Pad.waitFor(() -> ModelBase.db.findById(1, MhtBillProduct.class).getGiveCount() == 0.5);
		openBillOfA02();
		row("1").findViewById(R.id.menu_zctv).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
		MenuDialogActivity dialog = countDialog(asked);
		dialog.findViewById(R.id.menu_dialog_plus).performClick();
		// One plus shows 1, and confirming adds it to the 0.5 already given, for the 1.5 checked
		// on the server.
		assertEquals("1", Pad.text(dialog, R.id.menu_dialog_sumtv));
		dialog.findViewById(R.id.menu_dialog_makesure).performClick();
		returnResult(asked, dialog);
		Pad.waitFor(() -> server.row("MhtBillProduct", 1).optDouble("GiveCount") == 1.5);
	}

	@Test
	public void returnWithoutReasonIsRefusedAndWithOneReachesTheServer() {
		openBillOfA02();
		row("2").findViewById(R.id.menu_tctv).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(2, asked.intent.getIntExtra("type", -1));
		MenuDialogActivity dialog = countDialog(asked);
		dialog.findViewById(R.id.menu_dialog_makesure).performClick();
		// Confirming a return with an empty reason keeps the dialog open and prompts for one.
		assertFalse(dialog.isFinishing());
		assertEquals(dialog.getString(R.string.menu_pleaseinputtuicaireason), Pad.dialogText());
		((EditText) dialog.findViewById(R.id.menu_dialog_reasonet)).setText("上错菜");
		dialog.findViewById(R.id.menu_dialog_makesure).performClick();
		// The reason travels back in the `returnreason` extra.
		assertEquals("上错菜", shadowOf(dialog).getResultIntent().getStringExtra("returnreason"));
		returnResult(asked, dialog);

		Pad.waitFor(() -> server.row("MhtBillProduct", 2).optDouble("ReturnCount") == 1.0);
		Pad.waitFor(() -> menu.getString(R.string.menu_tuicaiok).equals(Pad.dialogText()));
		// Returning 1 takes the piece total from 4.0 to 3.0, and the line's name gains the
		// returned-tip prefix.
		assertEquals("3.0", Pad.text(menu, R.id.item_menubottom_piecesumtv));
		assertTrue(((TextView) row("2").findViewById(R.id.menu_nametv)).getText().toString().startsWith("拍黄瓜" + menu.getString(R.string.menu_tiptuitv)));
	}

	@Test
	public void returnRefusedByTheServerShowsTheErrorDialog() throws Exception {
		openBillOfA02();
		row("2").findViewById(R.id.menu_tctv).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
		MenuDialogActivity dialog = countDialog(asked);
		((EditText) dialog.findViewById(R.id.menu_dialog_reasonet)).setText("上错菜");
		dialog.findViewById(R.id.menu_dialog_makesure).performClick();
		// meanwhile another device returns the whole line
		Pad.otherDevice(server, "{'CMD':'TC','CONTENT':{'DeviceCode':'pad-2','BillProductId':2,'ReturnCount':'2','RejectReasonCode':'x'}}");
		returnResult(asked, dialog);
		Pad.waitFor(() -> menu.getString(R.string.menu_tuicaierror).equals(Pad.dialogText()));
		// The server keeps 2.0: the bill's refused return changed nothing there.
		assertEquals(2.0, server.row("MhtBillProduct", 2).optDouble("ReturnCount"), 0);
	}

	@Test
	public void plusAndMinusChangeAnUnsentLineAndMinusAtOneDeletesIt() {
		// An unsent line (`isBilled` false) saved only to the local database under bill 1; ordered
		// lines carry give and return buttons instead of plus and minus.
		MhtBillProduct unsent = new MhtBillProduct();
		unsent.setBillProductId("local-1");
		unsent.setBillId("1");
		unsent.setProductId("2");
		unsent.setUnitId("2");
		unsent.setPrice(26.0);
		unsent.setQuantity(1.0);
		unsent.setTastes("");
		unsent.setSpecRequest("");
		unsent.setIsBilled(false);
		unsent.setAddTime(new Date());
		ModelBase.db.save(unsent);
		openBillOfA02();
		View reused = row("local-1");
		// On an unsent line the give button reads as add.
		assertEquals(menu.getString(R.string.menu_add), ((TextView) reused.findViewById(R.id.menu_zctv)).getText().toString());
		// the list reuses that row for an ordered line: it shows return and give again
		row("1", reused);
		assertEquals(menu.getString(R.string.menu_tuicai), ((TextView) reused.findViewById(R.id.menu_tctv)).getText().toString());
		assertEquals(menu.getString(R.string.menu_zengcai), ((TextView) reused.findViewById(R.id.menu_zctv)).getText().toString());
		// Add raises the local quantity from 1 to 2 with no dialog.
		row("local-1").findViewById(R.id.menu_zctv).performClick();
		assertEquals(2.0, ModelBase.db.findById("local-1", MhtBillProduct.class).getQuantity(), 0);
		row("local-1").findViewById(R.id.menu_tctv).performClick();
		assertEquals(1.0, ModelBase.db.findById("local-1", MhtBillProduct.class).getQuantity(), 0);
		// Minus at quantity 1 deletes the line instead of leaving 0, and the line drops from the
		// list.
		row("local-1").findViewById(R.id.menu_tctv).performClick();
		assertNull(ModelBase.db.findById("local-1", MhtBillProduct.class));
		assertNull(row("local-1"));
	}

	@Test
	public void continueOrderingOpensTakeOrderForTheTable() {
		openBillOfA02();
		// Continue ordering passes the table id on as a string and finishes the bill screen.
		menu.findViewById(R.id.menu_goon_xd).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(TakeOrderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("tableId"));
		assertTrue(menu.isFinishing());
	}
}
