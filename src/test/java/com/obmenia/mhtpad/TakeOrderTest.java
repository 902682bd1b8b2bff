/*
 * Drives the order screen dish by dish on Robolectric, with server inherited from LinkedPadTest.
 * Helpers read category and dish names from the list and grid adapters, click buttons inside tiles
 * built fresh from the grid adapter, read the count badge, open the dish dialog for a result,
 * answer the dialogs it opens in turn, and query a bill's unsent lines from ModelBase.db. The
 * tests cover two-level categories, search, quick plus and minus, the dish dialog's units, tastes,
 * quantity and special requests, current-price dishes, and a dish left with no default unit.
 * Server rows are changed mid-test and the test waits until the pad's copy shows the change.
 */
package com.obmenia.mhtpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obmenia.mhtpad.main.SelectDialogActivity;
import com.obmenia.mhtpad.main.TakeOrderActivity;
import com.obmenia.mhtpad.main.TakeOrder_Select_Activity;
import com.obmenia.mhtpad.main.Takeorder_OrjectRejectActivity;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductCategory;
import com.obmenia.model.Unit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Taking an order dish by dish. */
@RunWith(RobolectricTestRunner.class)
public class TakeOrderTest extends LinkedPadTest {
	/**
	 * Set by openOrder, which each test calls before using the screen.
	 */
	private TakeOrderActivity order;

	private void openOrder(String tableId) {
		// A null tableId opens an order with no table, whose lines the tests find under
		// MyApplication.mEmptyBill; "2" opens table A02, whose lines sit on bill "1".
		order = Robolectric.buildActivity(TakeOrderActivity.class, new Intent().putExtra("tableId", tableId)).setup().get();
		// 100 ms of looper time lets the screen fill its list and grid before the test reads them.
		Pad.idle(100);
	}

	private List<String> categories() {
		ListView list = order.findViewById(R.id.takeorderlv);
		List<String> names = new ArrayList<String>();
		// Names come from the adapter's items, not drawn views, so every row counts whether or not
		// it is on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((ProductCategory) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private List<String> dishes() {
		GridView grid = order.findViewById(R.id.takeorder_gridview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((Product) grid.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private void tapTile(String dish, int button) {
		GridView grid = order.findViewById(R.id.takeorder_gridview);
		// The tile is built afresh at the dish's grid position and its button clicked, so the dish
		// must be in the grid shown at that moment.
		int pos = dishes().indexOf(dish);
		grid.getAdapter().getView(pos, null, grid).findViewById(button).performClick();
		Pad.idle(10);
	}

	private String badge() {
		TextView badge = order.findViewById(R.id.takeorder_allsumtv);
		// A hidden badge reads as null, meaning no dish is counted.
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
	}

	/** Taps a dish and opens the dish dialog it asks for. */
	private TakeOrder_Select_Activity openDish(String dish) {
		GridView grid = order.findViewById(R.id.takeorder_gridview);
		int pos = dishes().indexOf(dish);
		// A grid item click, unlike the tile's plus and minus, asks for the dish dialog for a
		// result; the dialog is built from the recorded intent.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		ShadowActivity.IntentForResult asked = shadowOf(order).getNextStartedActivityForResult();
		assertEquals(TakeOrder_Select_Activity.class.getName(), asked.intent.getComponent().getClassName());
		return Robolectric.buildActivity(TakeOrder_Select_Activity.class, asked.intent).setup().get();
	}

	/** Opens the screen the dish dialog asked for, lets the test fill it, and hands its result back. */
	private <T extends Activity> void answer(TakeOrder_Select_Activity dish, Class<T> screen, java.util.function.Consumer<T> fill) {
		ShadowActivity.IntentForResult asked = shadowOf(dish).getNextStartedActivityForResult();
		assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
		T opened = Robolectric.buildActivity(screen, asked.intent).setup().get();
		fill.accept(opened);
		// The opened screen's result code and intent go back to the dish dialog, as Android would
		// deliver them when it finishes.
		shadowOf(dish).receiveResult(asked.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
	}

	private static List<MhtBillProduct> unsent(String billId) {
		// Unsent lines have isBilled stored as 0, as FinalDb writes false; billId goes into the
		// where text as given.
		return ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId='" + billId + "' and isBilled=0");
	}

	@Test
	public void twoLevelCategoriesAndTheDishesOfTheChosenOne() {
		openOrder(null);
		assertEquals("Riverside Kitchen", Pad.text(order, R.id.takeorder_nousenametv));
		// Subcategories show under their parent with a ┣ prefix.
		assertEquals(List.of("热菜", " ┣川菜", "凉菜", "酒水"), categories());
		// Before any choice the grid shows the first category's dishes, including 宫保鸡丁, which
		// position 1, its subcategory, later shows alone, so a parent lists its children's dishes.
		assertEquals(List.of("鱼香肉丝", "清蒸鲈鱼", "宫保鸡丁"), dishes());
		ListView list = order.findViewById(R.id.takeorderlv);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals(List.of("拍黄瓜"), dishes());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(List.of("宫保鸡丁"), dishes());
	}

	@Test
	public void searchByCodeOrShortCodeThenPlusThenSearchAgainOpensTheDishShown() {
		openOrder(null);
		((RadioGroup) order.findViewById(R.id.takeorder_deskstate_rg)).check(R.id.takeorder_deskstate_rb2);
		assertEquals(List.of(), dishes());
		EditText search = order.findViewById(R.id.takeorder_searchet);
		// One search by letters and one by digits each narrow the grid to a single dish.
		search.setText("GB");
		assertEquals(List.of("宫保鸡丁"), dishes());
		// + in search mode hands the grid a list of its own; a later tap still opens the dish shown
		tapTile("宫保鸡丁", R.id.item_takeorder_addtv);
		search.setText("300");
		assertEquals(List.of("啤酒"), dishes());
		TakeOrder_Select_Activity dish = openDish("啤酒");
		assertEquals("啤酒", Pad.text(dish, R.id.takeorder_select_name));
	}

	@Test
	public void quickPlusAndMinusOnATileCountInTheBadge() {
		openOrder(null);
		assertNull(badge());
		order.findViewById(R.id.takeorder_jumptomymenu).performClick();
		// With no dish counted, the menu button only toasts.
		assertEquals(order.getString(R.string.takeorder_clicksumisnone), ShadowToast.getTextOfLatestToast());
		tapTile("鱼香肉丝", R.id.item_takeorder_addtv);
		tapTile("鱼香肉丝", R.id.item_takeorder_addtv);
		tapTile("宫保鸡丁", R.id.item_takeorder_addtv);
		// Three taps on two dishes: the badge counts quantity (3) while the bill holds one line
		// per dish (2).
		assertEquals("3", badge());
		List<MhtBillProduct> lines = unsent(MyApplication.mEmptyBill.getBillId());
		assertEquals(2, lines.size());
		tapTile("鱼香肉丝", R.id.item_takeorder_subtv);
		tapTile("宫保鸡丁", R.id.item_takeorder_subtv);
		assertEquals("1", badge());
		lines = unsent(MyApplication.mEmptyBill.getBillId());
		assertEquals(1, lines.size());
		// After one minus each, 鱼香肉丝 is left at 1 on its 26.0 line and 宫保鸡丁's line, down to zero,
		// is gone.
		assertEquals(26.0, lines.get(0).getPrice(), 0);
		tapTile("鱼香肉丝", R.id.item_takeorder_subtv);
		// A last minus takes 鱼香肉丝 to zero, which hides the badge.
		assertNull(badge());
	}

	@Test
	public void dishDialogTakesUnitTasteQuantityAndSpecialRequests() {
		openOrder(null);
		TakeOrder_Select_Activity chicken = openDish("宫保鸡丁");
		GridView tastes = chicken.findViewById(R.id.takeorder_select_tastgridview);
		// 宫保鸡丁 has the two tastes from its synced row; checking position 1 picks 中辣, and the line
		// keeps only that one.
		assertEquals(2, tastes.getAdapter().getCount());
		((CheckBox) tastes.getAdapter().getView(1, null, tastes).findViewById(R.id.item_takeorder_select)).setChecked(true);
		assertEquals(View.GONE, chicken.findViewById(R.id.takeorder_select_linearlayout1).getVisibility());
		chicken.findViewById(R.id.takeorder_select_makesure).performClick();
		MhtBillProduct line = unsent(MyApplication.mEmptyBill.getBillId()).get(0);
		assertEquals("中辣", line.getTastes());
		assertEquals(28.0, line.getPrice(), 0);
		// unchecking the taste that starts checked leaves the line without one
		TakeOrder_Select_Activity plain = openDish("宫保鸡丁");
		GridView plainTastes = plain.findViewById(R.id.takeorder_select_tastgridview);
		((CheckBox) plainTastes.getAdapter().getView(0, null, plainTastes).findViewById(R.id.item_takeorder_select)).setChecked(false);
		plain.findViewById(R.id.takeorder_select_makesure).performClick();
		// The plain line is found by an empty tastes string, not a null one.
		assertEquals(1, ModelBase.db.findAllByWhere(MhtBillProduct.class, " productId='1' and tastes='' ").size());

		ListView list = order.findViewById(R.id.takeorderlv);
		// Position 3 is 酒水, whose dish 啤酒 has two units.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		TakeOrder_Select_Activity beer = openDish("啤酒");
		GridView units = beer.findViewById(R.id.takeorder_select_unitgridview);
		assertEquals(2, units.getAdapter().getCount());
		((CheckBox) units.getAdapter().getView(1, null, units).findViewById(R.id.item_takeorder_select)).setChecked(true);
		TextView price = beer.findViewById(R.id.takeorder_select_money);
		// Checking the second unit switches the shown price to 90.0, the price of unit 6, which
		// the saved line keeps.
		assertEquals("￥90.0", price.getText().toString());
		beer.findViewById(R.id.takeorder_select_plus).performClick();
		beer.findViewById(R.id.takeorder_select_sub).performClick();
		beer.findViewById(R.id.takeorder_select_sub).performClick();
		// Starting at 1, plus gives 2 and two minuses stop at 1.0, so quantity does not go below
		// 1.
		assertEquals("1.0", Pad.text(beer, R.id.takeorder_select_sumtv));
		// Tapping the quantity opens a dialog for typing it; "0", a leading zero and letters are
		// refused with the dialog left open, and "3" is taken, so the line saves 3.0.
		beer.findViewById(R.id.takeorder_select_sumtv).performClick();
		answer(beer, SelectDialogActivity.class, d -> {
			for (String bad : new String[] { "0", "05", "x" }) {
				((EditText) d.findViewById(R.id.select_dialog_reasonet)).setText(bad);
				d.findViewById(R.id.select_dialog_makesure).performClick();
				assertEquals(d.getString(R.string.takeorder_inputiserror), ShadowToast.getTextOfLatestToast());
				assertFalse(d.isFinishing());
			}
			((EditText) d.findViewById(R.id.select_dialog_reasonet)).setText("3");
			d.findViewById(R.id.select_dialog_makesure).performClick();
		});
		// The requests screen joins checked reasons and typed text with a comma: 少盐 checked, then
		// 快上 typed.
		beer.findViewById(R.id.takeorder_selectaddrejtv).performClick();
		answer(beer, Takeorder_OrjectRejectActivity.class, r -> {
			GridView reasons = r.findViewById(R.id.takeorder_details_specialgridview);
			assertEquals(2, reasons.getAdapter().getCount());
			((CheckBox) reasons.getAdapter().getView(0, null, reasons).findViewById(R.id.item_takeorder_select)).setChecked(true);
			// a row drawn again shows its check
			assertTrue(((CheckBox) reasons.getAdapter().getView(0, null, reasons).findViewById(R.id.item_takeorder_select)).isChecked());
			((EditText) r.findViewById(R.id.takeorder_selectreject_contextet)).setText("快上");
			r.findViewById(R.id.takeorder_selectreject_makesure).performClick();
		});
		assertEquals("少盐,快上", Pad.text(beer, R.id.takeorder_select_allrejecttv));
		beer.findViewById(R.id.takeorder_select_makesure).performClick();
		// Confirming closes the dish dialog and saves the line with unit 6, price 90.0, quantity
		// 3.0 and the joined requests.
		assertTrue(beer.isFinishing());
		line = ModelBase.db.findAllByWhere(MhtBillProduct.class, " productId='5' ").get(0);
		assertEquals("6", line.getUnitId());
		assertEquals(90.0, line.getPrice(), 0);
		assertEquals(3.0, line.getQuantity(), 0);
		assertEquals("少盐,快上", line.getSpecRequest());
	}

	@Test
	public void currentPriceDishOnATablesBillTakesATypedPriceButNoNegativeOne() throws Exception {
		openOrder("2");
		assertEquals("A02", Pad.text(order, R.id.takeorder_tablenametv));
		TakeOrder_Select_Activity fish = openDish("清蒸鲈鱼");
		TextView price = fish.findViewById(R.id.takeorder_select_money);
		// A current-price dish starts at 0.0 with the 时价 mark and takes its price from a dialog
		// opened by tapping the price.
		assertEquals("￥0.0 (时价)", price.getText().toString());
		price.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText typed = dialog.findViewById(R.id.item_dialog_reasonet);
		// -5 is refused with a toast and the dialog stays; empty input also keeps it open; 88 is
		// taken and shown.
		typed.setText("-5");
		dialog.findViewById(R.id.item_dialog_makesure).performClick();
		assertEquals("价格不能为负！", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		typed.setText("");
		dialog.findViewById(R.id.item_dialog_makesure).performClick();
		assertTrue(dialog.isShowing());
		typed.setText("88");
		dialog.findViewById(R.id.item_dialog_makesure).performClick();
		assertEquals("￥88.0 (时价)", price.getText().toString());
		fish.findViewById(R.id.takeorder_select_makesure).performClick();
		MhtBillProduct line = unsent("1").get(0);
		assertEquals("4", line.getProductId());
		assertEquals(88.0, line.getPrice(), 0);

		// at current price with several units, the unit picked gives the price
		server.put("Product", new JSONObject(server.row("Product", 5).toString()).put("IsCurrentPrice", true));
		// The test waits until the local product 5 shows the flag before opening the dish.
		Pad.waitFor(() -> ModelBase.db.findById(5, Product.class).getIsCurrentPrice());
		ListView list = order.findViewById(R.id.takeorderlv);
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		TakeOrder_Select_Activity beer = openDish("啤酒");
		GridView units = beer.findViewById(R.id.takeorder_select_unitgridview);
		((CheckBox) units.getAdapter().getView(1, null, units).findViewById(R.id.item_takeorder_select)).setChecked(true);
		beer.findViewById(R.id.takeorder_select_makesure).performClick();
		// No price is typed here; the line gets 90.0 from the second unit.
		assertEquals(90.0, ModelBase.db.findAllByWhere(MhtBillProduct.class, " productId='5' ").get(0).getPrice(), 0);
	}

	@Test
	public void aDishWithoutADefaultUnitIsNotQuickAdded() throws Exception {
		// Unit 2 loses its default flag on the server; the test waits until the pad's copy shows
		// it.
		server.put("Unit", new JSONObject(server.row("Unit", 2).toString()).put("IsDefault", false));
		Pad.waitFor(() -> !ModelBase.db.findById(2, Unit.class).getIsDefault());
		openOrder("2");
		// With no default unit left, plus on 鱼香肉丝 only toasts a data error, and a minus afterwards
		// still leaves bill 1 with no unsent line.
		tapTile("鱼香肉丝", R.id.item_takeorder_addtv);
		assertEquals(order.getString(R.string.takeorder_dataiserrorpleaserelinkservice), ShadowToast.getTextOfLatestToast());
		tapTile("鱼香肉丝", R.id.item_takeorder_subtv);
		assertEquals(0, unsent("1").size());
	}
}
