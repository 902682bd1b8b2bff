/*
 * Runs the ordering screen for one bill: a category list beside a dish grid fed from the local
 * database, plus a search mode that finds dishes by shortCode or code. onCreate picks the bill
 * (the first bill stored for the table passed as tableId, else the application's empty bill),
 * builds both adapters in initView, wires listeners, then asks the server for shop info, whose
 * reply lands in GetNameHandler. Tapping a dish opens TakeOrder_Select_Activity; on return
 * onResume reloads the grid, and the name adapter's addAccount callback reloads it after changes
 * made in the grid. Every reload recounts the bill's unbilled quantities into Number and shows
 * that total on a badge, which also gates opening MyMenuActivity.
 */
package com.obmenia.mhtpad.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.base.SpUtil;
import com.obmenia.mhtpad.base.URIL;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductCategory;
import com.obmenia.network.CommandNetWork;
import com.obmenia.network.Network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AddListenerCallBack so the name adapter, built in initView with this activity as its
 * listener, can call addAccount with a refresh tag.
 */
public class TakeOrderActivity extends Activity implements View.OnClickListener,
		TakeOrder_Name_Adapter.AddListenerCallBack {

	private List<ProductCategory> mProductCategorys = null;

	private List<Product> mProducts = new ArrayList<Product>();

	private ListView takeorderlv = null;

	private GridView takeorder_gridview = null;

	private TextView takeorder_jumptomymenu = null;

	private TextView takeorder_allsumtv = null;

	private TextView takeorder_goback = null;

	private TextView takeorder_tablenametv = null;

	private TextView takeorder_nousenametv = null;

	private TakeOrder_Name_Adapter mNameAdapter = null;

	private TakeOrder_Type_Adapter mTypeAdapter = null;

	private LinearLayout takeorder_searchlinear = null;

	private EditText takeorder_searchet = null;

	/**
	 * Scratch total of unbilled quantities; getSumAndPrice resets and fills it, and each caller
	 * zeroes it again once the badge text is set.
	 */
	private Double Number = 0.0;

	private RadioGroup takeorder_deskstate_rg = null;

	private RadioButton takeorder_deskstate_rb1 = null;

	/**
	 * Index into mProductCategorys of the selected category; starts at 0, is set by taps on the
	 * category list, and is reused by every reload.
	 */
	private int mTypePosition = 0;

	private MHTBill bill = null;

	/**
	 * True only between initView and the first onResume, so the reload there is skipped right
	 * after creation.
	 */
	private Boolean Tag = false;

	private Boolean flag = false;
	
	private GetNameHandler mHandler = new GetNameHandler();

	/**
	 * Both stay empty when no table is given; tableId becomes null if the intent lacks the extra,
	 * which TextUtils.isEmpty treats as empty.
	 */
	private String tableId="",tablename="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_takeorder);

		// Fallback bill for ordering without a table; replaced below when a table id is given.
		bill = MyApplication.mEmptyBill;

		Intent intent = getIntent();
		if (intent != null) {
			tableId = intent.getStringExtra("tableId");
			if (tableId != null && !TextUtils.isEmpty(tableId)) {
			bill = ModelBase.db.findAllByWhere(MHTBill.class, " tableId='" + tableId.replace("'", "''") + "' ").get(0);
			tablename = ModelBase.db.findById(tableId, MHTTable.class).getName();
			}
		}

		// 将信单状态修改为false ，可以继续刷新菜单界面
		SpUtil mSpUtil = new SpUtil(TakeOrderActivity.this);
		mSpUtil.setXDOK(false);

		// bill must be set before initView, since both adapters and getSumAndPrice read its
		// billId; setListener comes after because it wires the views initView looks up.
		initView();

		setListener();

		// A failure to reach the server is only printed, so the screen still opens without a shop
		// name.
		try {
			tbShopInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void tbShopInfo() throws Exception{
		// Opens a separate command connection to the host and port of the shared Network.socket.
		CommandNetWork mCommandNetWork = new CommandNetWork();
		if (!mCommandNetWork.Connection(Network.socket.getInetAddress().getHostAddress(), Network.socket.getPort(), null)) {
			mCommandNetWork.Send("{'CMD':'DJXX','CONTENT':''}");
			try {
				mCommandNetWork.Receive();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The reply arrives through mHandler as DJXX, which fills takeorder_nousenametv.
		MyApplication.CallServer("{'CMD':'DJXX','CONTENT':''}", mHandler);
	}

	private void initView() {
		Tag = true;
		// Ordered by Sequence then Code, then regrouped so each top-level category is followed by
		// its children.
		mProductCategorys = ModelBase.db
				.findAllByWhere(ProductCategory.class, "", "Sequence , Code");
		mProductCategorys = reSortProductCategories(mProductCategorys);

		takeorderlv = (ListView) findViewById(R.id.takeorderlv);
		takeorder_allsumtv = (TextView) findViewById(R.id.takeorder_allsumtv);
		takeorder_jumptomymenu = (TextView) findViewById(R.id.takeorder_jumptomymenu);
		takeorder_nousenametv = (TextView) findViewById(R.id.takeorder_nousenametv);
		takeorder_goback = (TextView) findViewById(R.id.takeorder_goback);
		takeorder_tablenametv = (TextView) findViewById(R.id.takeorder_tablenametv);
		takeorder_gridview = (GridView) findViewById(R.id.takeorder_gridview);
		takeorder_searchlinear = (LinearLayout) findViewById(R.id.takeorder_searchlinear);
		takeorder_searchet = (EditText) findViewById(R.id.takeorder_searchet);
		takeorder_deskstate_rg = (RadioGroup) findViewById(R.id.takeorder_deskstate_rg);
		takeorder_deskstate_rb1 = (RadioButton) findViewById(R.id.takeorder_deskstate_rb1);

		takeorder_deskstate_rg.check(R.id.takeorder_deskstate_rb1);

		takeorder_searchet.setClickable(false);

		mTypeAdapter = new TakeOrder_Type_Adapter(this, bill.getBillId(), mProductCategorys);
		takeorderlv.setAdapter(mTypeAdapter);

		// With no categories the grid keeps the empty mProducts list.
		if (mTypeAdapter.getCount() > 0) {
			mTypeAdapter.changeState(mTypePosition);
			// mTypePosition is still 0 here, so the first category and its direct subcategories
			// fill the grid.
			String catIds = getSubCatIdsWithParent(mProductCategorys.get(0).getProductCategoryId());
			mProducts = ModelBase.db.findAllByWhere(Product.class,
					" productCategoryId IN (" + catIds + ")", " productCategoryId,sequence ");
		}

		mNameAdapter = new TakeOrder_Name_Adapter(this, bill, this, mProducts);
		takeorder_gridview.setAdapter(mNameAdapter);

		// Example: unbilled quantities 1, 2 and 0.5 give Number 3.5, shown as "3"; with nothing
		// unbilled the badge is hidden.
		getSumAndPrice();
		if (0 < Number) {// 已选菜品数量总和
			takeorder_allsumtv.setVisibility(View.VISIBLE);
			takeorder_allsumtv.setText(String.valueOf(Number.intValue()));
			Number = 0.0;
		} else {
			takeorder_allsumtv.setVisibility(View.INVISIBLE);
		}

		if (!TextUtils.isEmpty(tableId)) {
			takeorder_tablenametv.setText(tablename);

		}

		// The search bar stays hidden until search mode is chosen.
		takeorder_searchlinear.setVisibility(View.INVISIBLE);
	}

	/**
	 * Keeps two levels only: each category whose parentId is empty or "0", followed by its direct
	 * children in input order. A category whose parent is itself a child is left out, and children
	 * are renamed in place with a " ┣" prefix. Example: A with parentId "0", B under A, C under B
	 * gives [A, " ┣B"].
	 */
	private List<ProductCategory> reSortProductCategories(List<ProductCategory> categories) {
		List<ProductCategory> list = new ArrayList<ProductCategory>();
		for (ProductCategory tmp : categories) {
			if (TextUtils.isEmpty(tmp.getParentId()) || tmp.getParentId().equals("0")) {
				list.add(tmp);
				for (ProductCategory tmp2 : categories) {
					if (tmp.getProductCategoryId().equals(tmp2.getParentId())) {
						tmp2.setName(" ┣" + tmp2.getName());
						list.add(tmp2);
					}
				}
			}
		}
		return list;
	}

	private void setListener() {
		takeorder_jumptomymenu.setOnClickListener(this);
		takeorder_searchlinear.setOnClickListener(this);
		takeorder_goback.setOnClickListener(this);

		takeorder_deskstate_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// rb1 is category mode, rb2 search mode; the category list's visibility tells
				// which mode is active, so re-checking the current mode does nothing.
				switch (checkedId) {
				case R.id.takeorder_deskstate_rb1:

					if (takeorderlv.getVisibility() != View.VISIBLE) {
						takeorderlv.setVisibility(View.VISIBLE);
						takeorder_searchlinear.setFocusable(true);
						takeorder_searchlinear.setVisibility(View.INVISIBLE);
						takeorder_searchlinear.setFocusableInTouchMode(true);
						takeorder_searchlinear.requestFocus();

						takeorder_searchet.setEnabled(false);
						// Clearing the text fires afterTextChanged with empty text, which runs no
						// query.
						takeorder_searchet.setText("");
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(takeorder_searchet.getWindowToken(), 0);
						// Reloads the grid from the remembered category, since search mode emptied
						// it.
						refreshProductList();
					}

					break;

				case R.id.takeorder_deskstate_rb2:

					if (takeorderlv.getVisibility() == View.VISIBLE) {

						takeorder_searchet.setClickable(true);
						takeorder_searchlinear.setFocusable(false);
						takeorder_searchet.requestFocus();
						takeorder_searchet.setEnabled(true);
						takeorder_searchlinear.setVisibility(View.VISIBLE);
						((InputMethodManager) takeorder_searchet.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);
						takeorderlv.setVisibility(View.INVISIBLE);

						// The grid stays empty until a keyword is typed.
						mNameAdapter.clearData();

						getSumAndPrice();
						if (0 < Number) {
							takeorder_allsumtv.setVisibility(View.VISIBLE);
							takeorder_allsumtv.setText(String.valueOf(Number.intValue()));
							Number = 0.0;

						} else {
							takeorder_allsumtv.setVisibility(View.INVISIBLE);
						}
					}
					break;

				default:
					break;
				}
			}
		});

		takeorder_searchet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text, as after leaving search mode, leaves the grid alone.
				if (!TextUtils.isEmpty(s)) {
					// quotes doubled so the search text stays inside the SQL literal
					String keyword = s.toString().replace("'", "''");
					List<Product> products = ModelBase.db.findAllByWhere(Product.class,
							" shortCode like '%" + keyword + "%' or code like '%" + keyword + "%' ");

					mNameAdapter.addData(products);
				}

			}
		});

		takeorderlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Acts only when the adapter's item id equals the position.
				if (position == id) {

					mTypePosition = position;

					mNameAdapter.mReset();
					refreshProductList();
				}
			}
		});

		takeorder_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == id) {
					Intent intent = new Intent(TakeOrderActivity.this, TakeOrder_Select_Activity.class);
					intent.putExtra("ttt", true);
					// Request 200 has no result handling; onResume reloads the grid and badge on
					// return instead.
					intent.putExtra("billid", bill.getBillId());
					// the dish the grid shows there: its adapter may hold another list than mProducts
					Product product = (Product) parent.getItemAtPosition(position);
					intent.putExtra("productid", product.getProductId());
					intent.putExtra("price", product.getPrice());
					intent.putExtra("name", product.getName());
					intent.putExtra("tastes", product.getTastes());
					intent.putExtra("imagename", product.getImageName());
					intent.putExtra("details", product.getDetail());

					startActivityForResult(intent, 200);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.takeorder_jumptomymenu:
			// The badge is visible only when the bill has unbilled quantity above zero, so an
			// empty order gets a toast instead.
			if (takeorder_allsumtv.getVisibility() == View.VISIBLE) {
				Intent intent1 = new Intent(this, MyMenuActivity.class);
				intent1.putExtra("tableId",tableId);
				startActivityForResult(intent1, 300);
			} else {
				Toast.makeText(this, getResources().getString(R.string.takeorder_clicksumisnone), Toast.LENGTH_SHORT)
						.show();
			}
			break;

		case R.id.takeorder_goback:
			finish();
			break;

		case R.id.takeorder_searchlinear:

			takeorder_deskstate_rg.check(R.id.takeorder_deskstate_rb2);

			break;

		default:
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from MyMenuActivity closes this screen too; other results are ignored.
		if (Activity.RESULT_OK == resultCode && requestCode == 300) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!Tag) {
			refreshProductList();
		}

		SpUtil mSpUtil = new SpUtil(TakeOrderActivity.this);
		// onCreate clears this flag; if another screen sets it while this one is covered, this
		// screen closes on return.
		boolean flag = mSpUtil.isXDOK();
		if (flag) {
			finish();
		}

		Tag = false;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each adapter gets its own cleanup call before its reference is dropped.
		if (mNameAdapter != null) {
			mNameAdapter.reset(takeorder_gridview);
			mNameAdapter = null;
		}

		if (mTypeAdapter != null) {
			mTypeAdapter.clear();
			mTypeAdapter = null;
		}

		if (bill != null) {
			bill = null;
		}

		System.gc();
	}

	/**
	 * Sums the quantity of every line of this bill with isBilled=0 into Number; only quantities
	 * are added, and no rows give 0.
	 */
	public void getSumAndPrice() {
		Number = 0.0;
		List<MhtBillProduct> mList = ModelBase.db.findAllByWhere(MhtBillProduct.class,
				" billId ='" + bill.getBillId() + "' and isBilled=0", " addTime desc ");

		for (MhtBillProduct tmp : mList) {
			Number += tmp.getQuantity();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reloads the grid for the current mode, then refreshes the badge.
	 */
	private void refreshProductList() {
		if (takeorder_deskstate_rb1.isChecked()) {
			mTypeAdapter.changeState(mTypePosition);
			String catIds = getSubCatIdsWithParent(mProductCategorys.get(mTypePosition).getProductCategoryId());
			mProducts = ModelBase.db.findAllByWhere(Product.class,
					" productCategoryId in (" + catIds + ")", " productCategoryId,sequence ");
			mNameAdapter.setData(mProducts);
		} else {
			// An empty keyword becomes like '%%', which matches every product whose shortCode or
			// code is non-null.
			String keyword = takeorder_searchet.getText().toString().trim().replace("'", "''");
			List<Product> productList = ModelBase.db.findAllByWhere(Product.class, " shortCode like '%"
					+ keyword + "%' or code like '%"
					+ keyword + "%' ");

			mNameAdapter.setData(productList);
		}

		getSumAndPrice();

		if (0 < Number) {// 已选菜品数量总和
			takeorder_allsumtv.setVisibility(View.VISIBLE);
			takeorder_allsumtv.setText(String.valueOf(Number.intValue()));
			Number = 0.0;

		} else {
			takeorder_allsumtv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns the parent id and its direct children's ids as a quoted, comma-separated list for an
	 * SQL IN clause. Example: parent "12" with children "15" and "16" gives "'12','15','16'"; with
	 * no children only "'12'" is returned, and grandchildren never appear.
	 */
	private String getSubCatIdsWithParent(String parentCatId) {
		List<ProductCategory> lists = ModelBase.db
				.findAllByWhere(ProductCategory.class, " parentId='" + parentCatId + "' ", " productCategoryId");
		StringBuilder catIdList = new StringBuilder("'" + parentCatId + "'");
		if (lists != null && lists.size() > 0) {
			for (ProductCategory category : lists) {
				catIdList.append(",'" + category.getProductCategoryId() + "'");
			}
		}
		return catIdList.toString();
	}

	@Override
	public void addAccount(int refreshtag) {
		mTypeAdapter.updateView(takeorderlv, mTypePosition);
		if (takeorder_deskstate_rb1.isChecked()) {
			String catIds = getSubCatIdsWithParent(mProductCategorys.get(mTypePosition).getProductCategoryId());
			mProducts = ModelBase.db.findAllByWhere(Product.class,
					" productCategoryId in (" + catIds + ") ", " productCategoryId,sequence ");
			mNameAdapter.refreshData(mProducts);
			mNameAdapter.updateView(takeorder_gridview, refreshtag);
		} else {
			// In search mode with an empty box the grid is left alone, but the badge below is
			// still recounted.
			if (!TextUtils.isEmpty(takeorder_searchet.getText().toString().trim())) {

				String keyword = takeorder_searchet.getText().toString().trim().replace("'", "''");
				List<Product> productList = ModelBase.db.findAllByWhere(Product.class,
						" shortCode like '%" + keyword + "%' or code like '%"
								+ keyword + "%' ");

				mNameAdapter.refreshData(productList);
				mNameAdapter.updateView(takeorder_gridview, refreshtag);
			}
		}

		getSumAndPrice();

		if (0 < Number) {// 已选菜品数量总和
			takeorder_allsumtv.setVisibility(View.VISIBLE);
			takeorder_allsumtv.setText(String.valueOf(Number.intValue()));
			Number = 0.0;
		} else {
			takeorder_allsumtv.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so the no-argument
	 * constructor binds it to that looper and handleMessage may touch views.
	 */
	public class GetNameHandler extends Handler {

		public GetNameHandler() {
		}

		public GetNameHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			// shop info reply
			if (type == URIL.DJXX) {
				try {
					// msg.obj holds JSON text; the shop name is read from its "content" object,
					// and a malformed reply is only printed.
					JSONObject jsObject = new JSONObject(msg.obj.toString());
					JSONObject c = jsObject.getJSONObject("content");
					takeorder_nousenametv.setText(c.get("ShopName").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
