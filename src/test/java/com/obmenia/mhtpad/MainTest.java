/*
 * Robolectric tests of MainActivity, the tables screen, after a login over the linked PosServer.
 * They read the grid through its adapter to check the area list, the status and people filters
 * alone and combined, and area choice under filters. They also check tile text, live changes
 * pushed from another device, and the double tap that opens a table's bill.
 */
package com.obmenia.mhtpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obmenia.mhtpad.main.MainActivity;
import com.obmenia.mhtpad.main.MenuActivity;
import com.obmenia.model.MHTTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tables overview, its filters and its live updates. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends LinkedPadTest {
	private MainActivity main;

	@Before
	public void openTables() {
		Pad.login("zhang", "123");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Returns table names in adapter order, which the assertions compare as ordered lists.
	 */
	private List<String> grid() {
		ListAdapter adapter = ((GridView) main.findViewById(R.id.main_gridview)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((MHTTable) adapter.getItem(i)).getName());
		}
		return names;
	}

	private View tile(String name) {
		GridView grid = main.findViewById(R.id.main_gridview);
		// Builds a fresh tile view for the named table from the adapter, not the one on screen; an
		// unknown name gives index -1.
		return grid.getAdapter().getView(grid().indexOf(name), null, grid);
	}

	private void filter(int group, int button) {
		((RadioGroup) main.findViewById(group)).check(button);
	}

	@Test
	public void areasAndFiltersAloneAndTogether() {
		assertEquals(2, ((ListView) main.findViewById(R.id.main_arealv)).getAdapter().getCount());
		assertEquals(List.of("A01", "A02", "A03", "B01", "B02", "B03"), grid());
		filter(R.id.main_deskstate_rg, R.id.main_deskstate_rb2);
		assertEquals(List.of("A01", "A03", "B02", "B03"), grid());
		filter(R.id.main_deskstate_rg, R.id.main_deskstate_rb3);
		assertEquals(List.of("A02"), grid());
		filter(R.id.main_deskstate_rg, R.id.main_deskstate_rb4);
		assertEquals(List.of("B01"), grid());
		// Status rb1 shows all statuses again, so the next checks see the people filter alone.
		filter(R.id.main_deskstate_rg, R.id.main_deskstate_rb1);
		filter(R.id.main_peoplesumstate_rg, R.id.main_peoplesumstate_rb3);
		assertEquals(List.of("A02", "B03"), grid());
		filter(R.id.main_peoplesumstate_rg, R.id.main_peoplesumstate_rb5);
		assertEquals(List.of("B01", "B02"), grid());
		// Filters combine as set intersection: status rb2 keeps A01, A03, B02 and B03, people rb5
		// keeps B01 and B02, so together only B02 remains.
		filter(R.id.main_deskstate_rg, R.id.main_deskstate_rb2);
		assertEquals(List.of("B02"), grid());

		ListView areas = main.findViewById(R.id.main_arealv);
		// Choosing the second area keeps the active filters, so B02 still remains; clearing both
		// filters then shows that area's three tables.
		areas.getAdapter().getView(1, null, areas).findViewById(R.id.item_fraga_numberarea).performClick();
		assertEquals(List.of("B02"), grid());
		filter(R.id.main_peoplesumstate_rg, R.id.main_peoplesumstate_rb1);
		filter(R.id.main_deskstate_rg, R.id.main_deskstate_rb1);
		assertEquals(List.of("B01", "B02", "B03"), grid());
		areas.getAdapter().getView(0, null, areas).findViewById(R.id.item_fraga_numberarea).performClick();
		assertEquals(List.of("A01", "A02", "A03"), grid());
		// The all-areas entry brings back all six tables.
		main.findViewById(R.id.main_allleft_tv).performClick();
		assertEquals(6, grid().size());
	}

	@Test
	public void tileShowsStatusAndTheOpenBillsAmount() {
		assertEquals(main.getString(R.string.main_free), ((TextView) tile("A01").findViewById(R.id.item_fraga_money)).getText().toString());
		// An open table shows its bill amount instead of a status word.
		assertEquals("80.0", ((TextView) tile("A02").findViewById(R.id.item_fraga_money)).getText().toString());
		assertEquals(main.getString(R.string.main_hadpaybill), ((TextView) tile("B01").findViewById(R.id.item_fraga_money)).getText().toString());
		// The type line joins the people count with a suffix string, here 4 for A02.
		assertEquals("4" + main.getString(R.string.main_peopledesk), ((TextView) tile("A02").findViewById(R.id.item_fraga_type)).getText().toString());
	}

	@Test
	public void otherDevicesOrderAndLockReachTheGridLive() throws Exception {
		// Another device's order on A01 must reach this grid live: its tile shows 12.0, and it
		// joins A02 under status rb3.
		Pad.otherDevice(server, "{'CMD':'DC','CONTENT':{'DeviceCode':'pad-2','MhtTableCode':'A01','Persons':2,'UserName':'li','BillNote':'',"
				+ "'MhtBillProduct':[{'ProductCode':'2001','UnitId':3,'Quantity':1.0,'AddCheckDate':'2026-12-17 12:00:00','BillProductStatus':0,'Taste':'','AliasesQuantity':1,'RejectReasonCode':[{'RejectReasonCode':''}]}]}}");
		Pad.waitFor(() -> "12.0".equals(((TextView) tile("A01").findViewById(R.id.item_fraga_money)).getText().toString()));
		filter(R.id.main_deskstate_rg, R.id.main_deskstate_rb3);
		assertEquals(List.of("A01", "A02"), grid());

		Pad.otherDevice(server, "{'CMD':'SDJS','CONTENT':{'DeviceCode':'pad-2','MhtTableCode':'A01','IsLocked':1}}");
		// Status rb3 still applies, so item 0 is A01; the wait ends when that row reports locked.
		Pad.waitFor(() -> {
			GridView grid = main.findViewById(R.id.main_gridview);
			return ((MHTTable) grid.getAdapter().getItem(0)).getIsLocked();
		});
		tile("A01").findViewById(R.id.item_maingridview_click).performClick();
		// Tapping a table locked from another device shows a dialog and opens nothing.
		assertEquals(main.getString(R.string.main_thecantaihadlock), Pad.dialogText());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void doubleTapOnAnOpenTableOpensItsBill() {
		View tile = tile("A02").findViewById(R.id.item_maingridview_click);
		// The first tap opens nothing; the second tap on the same view opens MenuActivity for A02,
		// whose id is "2".
		tile.performClick();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		tile.performClick();
		Intent bill = shadowOf(main).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), bill.getComponent().getClassName());
		assertEquals("2", bill.getStringExtra("tableId"));
		assertTrue(grid().contains("A02"));
	}
}
