/*
 * Backs a grid of products for taking an order on the current bill, and turns taps on a row's add
 * and subtract buttons into changes to that bill's unbilled product lines in ModelBase.db. getView
 * binds each row: its image (taken from a memory cache keyed by file path, or decoded and then
 * cached), its name and price, a selected marker when the bill already has a billed line for the
 * product, and the total unbilled quantity. Clicks post messages to the handler, which finds the
 * "plain" line: default unit, no tastes and no special request. The handler then changes that
 * line's quantity or saves a new one, and reports the row position through AddListenerCallBack so
 * the host can refresh it, for example with updateView. defaultUnit and rowQuantity are shared by
 * getView, setData and the handler, so each of them reloads defaultUnit before matching lines.
 * reset tears the adapter down, while mReset only drops pending messages.
 */
package com.obmenia.mhtpad.main;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.base.MemoryCacheUtils;
import com.obmenia.mhtpad.base.OnConvertViewClickListener;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.Unit;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TakeOrder_Name_Adapter extends BaseAdapter {
	private Context context;
	private List<Product> mProducts = null;
	private MHTBill currentBill;

	/**
	 * Default unit of the product most recently bound or handled. It is not per row, so it carries
	 * over from one product to the next when a product has none.
	 */
	private Unit defaultUnit = null;
	/**
	 * Running sum of a row's unbilled quantities while it is bound. It is set back to 0 after it
	 * has been shown.
	 */
	private Double rowQuantity = 0d;
	public AddListenerCallBack mAddListener;
	/**
	 * Index, in the list just fetched, of the last plain default-unit line found by the add or
	 * subtract handler, or -1 when there is none.
	 */
	int addpos, subpos;
	/**
	 * Last bitmap bound by getView. reset recycles it.
	 */
	private Bitmap btp = null;
	/**
	 * The first bind shows the data-error toast when a product has no default unit. Later binds
	 * keep the previous defaultUnit then.
	 */
	private Boolean flag = false;
	/**
	 * Keyed by the full image path that getView builds.
	 */
	private MemoryCacheUtils mMemoryCacheUtil = new MemoryCacheUtils();

	public TakeOrder_Name_Adapter(Context context, MHTBill currentBill,
			AddListenerCallBack mAddListener, List<Product> mProducts) {
		super();
		this.context = context;
		this.currentBill = currentBill;
		this.mAddListener = mAddListener;
		this.mProducts = mProducts;
	}

	/**
	 * Refills the current list object in place and redraws. If the argument is that same list
	 * object, clear runs before addAll and the list ends up empty.
	 */
	public void addData(List<Product> mProducts) {
		this.mProducts.clear();
		this.mProducts.addAll(mProducts);
		notifyDataSetChanged();
	}

	/**
	 * Adopts the caller's list by reference, so later changes the caller makes to it show up on
	 * the next redraw.
	 */
	public void setData(List<Product> mProducts) {
		this.mProducts = mProducts;
		notifyDataSetChanged();
	}

	/**
	 * Swaps the list without notifying, so the grid shows it only the next time it redraws or is
	 * notified.
	 */
	public void refreshData(List<Product> mProducts) {
		this.mProducts = mProducts;

	}

	public void clearData() {
		mProducts.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mProducts.size();
	}

	@Override
	public Object getItem(int position) {
		return mProducts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row position doubles as the id; products carry no numeric id here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		MhtBillProduct tmpMhtBillProduct = null;
		// Holder lookups and click listeners are set up once per inflated view. The listeners take
		// the row position from view tags, not from this call, because recycled views move between
		// positions.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_takeorder_name, null);
			holder.item_takeorder_nametv = (TextView) convertView
					.findViewById(R.id.item_takeorder_nametv);
			holder.item_takeorder_moneytv = (TextView) convertView
					.findViewById(R.id.item_takeorder_moneytv);
			holder.item_takeorder_imgiv = (ImageView) convertView
					.findViewById(R.id.item_takeorder_imgiv);
			holder.item_takeorder_selectediv = (ImageView) convertView
					.findViewById(R.id.item_takeorder_selectediv);

			holder.item_takeorder_addtv = (TextView) convertView
					.findViewById(R.id.item_takeorder_addtv);
			holder.item_takeorder_sumtv = (TextView) convertView
					.findViewById(R.id.item_takeorder_sumtv);
			holder.item_takeorder_subtv = (TextView) convertView
					.findViewById(R.id.item_takeorder_subtv);
			// The subtract tap posts what=1 with the row position and the product at that position
			// when the tap happens. The position comes from the tag kept under the subtract
			// button's id.
			holder.item_takeorder_subtv
					.setOnClickListener(new OnConvertViewClickListener(
							convertView, R.id.item_takeorder_subtv) {

						@Override
						public void onClickCallBack(View registeredView,
								int... positionIds) {
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = positionIds[0];
							msg.obj = mProducts.get(positionIds[0]);
							handler.sendMessage(msg);
						}
					});

			// The add tap posts what=3 in the same way, using the tag kept under the add button's
			// id.
			holder.item_takeorder_addtv
					.setOnClickListener(new OnConvertViewClickListener(
							convertView, R.id.item_takeorder_addtv) {

						@Override
						public void onClickCallBack(View registeredView,
								int... positionIds) {
							Message msg = new Message();
							msg.what = 3;
							msg.arg1 = positionIds[0];
							msg.obj = mProducts.get(positionIds[0]);
							handler.sendMessage(msg);
						}
					});

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Refreshed on every bind so that a recycled view's buttons act on the row it shows now.
		convertView.setTag(R.id.item_takeorder_subtv, position);
		convertView.setTag(R.id.item_takeorder_addtv, position);

		Product product = mProducts.get(position);
		try {
			// On a cache miss the file is decoded with inSampleSize 2, which halves width and
			// height (a 400x300 file decodes to 200x150). The result is then cached under the same
			// path. Any exception is swallowed and the ImageView keeps whatever it showed before.
			btp = mMemoryCacheUtil.getMemoryCache(MyApplication.local
					+ "/emicropadpic/" + product.getImageName());
			if (btp == null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				opt.inInputShareable = true;
				opt.inPurgeable = true;
				opt.inSampleSize = 2;
				opt.inJustDecodeBounds = false;
				btp = BitmapFactory.decodeFile(MyApplication.local
						+ "/emicropadpic/" + product.getImageName(), opt);
				mMemoryCacheUtil.setMemoryCache(MyApplication.local
						+ "/emicropadpic/" + product.getImageName(), btp);
			}
			holder.item_takeorder_imgiv.setImageBitmap(btp);
		} catch (Exception e) {
		}
		holder.item_takeorder_nametv.setText(product.getName());
		// Any billed line for this product on the current bill turns on the selected marker.
		List<MhtBillProduct> selected = ModelBase.db.findAllByWhere(
				MhtBillProduct.class, " billid=" + quote(currentBill.getBillId())
						+ " and " + "isBilled=1 and " + " productId="
						+ quote(product.getProductId()));
		if (selected.size() > 0) {
			holder.item_takeorder_selectediv.setVisibility(View.VISIBLE);
		} else {

			holder.item_takeorder_selectediv.setVisibility(View.INVISIBLE);
		}

		holder.item_takeorder_moneytv
				.setText(context.getResources().getString(
						R.string.takeorder_pricepng)
						+ product.getPrice());

		// Unbilled lines are what the count and the subtract button are based on.
		List<MhtBillProduct> billProductDetailList = ModelBase.db
				.findAllByWhere(MhtBillProduct.class, " billid="
						+ quote(currentBill.getBillId()) + " and " + "isBilled=0 and "
						+ " productId=" + quote(product.getProductId()));
		// 获取默认的价格单位
		if (flag == false) {
			if (ModelBase.db.findAllByWhere(Unit.class,
					" isDefault=1 and productId=" + quote(product.getProductId())
							+ " ").size() > 0) {
				defaultUnit = ModelBase.db.findAllByWhere(Unit.class,
						" isDefault=1 and productId=" + quote(product.getProductId())
								+ " ").get(0);
			} else {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.takeorder_dataiserrorpleaserelinkservice),
						Toast.LENGTH_SHORT).show();
			}
			

			flag = true;
		} else {

			if (ModelBase.db.findAllByWhere(Unit.class,
					" isDefault=1 and productId=" + quote(product.getProductId())
							+ " ") != null) {
				if (ModelBase.db.findAllByWhere(Unit.class,
						" isDefault=1 and productId=" + quote(product.getProductId())
								+ " ").size() > 0) {
					defaultUnit = ModelBase.db.findAllByWhere(Unit.class,
							" isDefault=1 and productId="
									+ quote(product.getProductId()) + " ").get(0);
				}
			}
		}

		// All unbilled lines count toward the total, whatever their unit or taste. Only the last
		// plain default-unit line can enable subtract. Example: a plain line of 2 and a "spicy"
		// line of 1 show "3.0" with subtract visible. The spicy line alone shows "1.0" with
		// subtract hidden, because subtract only acts on the plain line.
		if (billProductDetailList.size() > 0) {

			for (MhtBillProduct mhtBillProduct : billProductDetailList) {
				rowQuantity += mhtBillProduct.getQuantity();
				if (mhtBillProduct.getUnitId().equals(defaultUnit.getUnitId())
						&& (mhtBillProduct.getTastes() == null || mhtBillProduct
								.getTastes().length() == 0)
						&& (mhtBillProduct.getSpecRequest() == null || mhtBillProduct
								.getSpecRequest().length() == 0)) {
					tmpMhtBillProduct = mhtBillProduct;
				}
			}
			if (rowQuantity > 0) {
				holder.item_takeorder_subtv.setVisibility(View.VISIBLE);
				holder.item_takeorder_sumtv.setVisibility(View.VISIBLE);
				holder.item_takeorder_sumtv.setText(rowQuantity + "");
				if (tmpMhtBillProduct != null) {
					// Removes the line from the local query result only; the database is not
					// touched.
					billProductDetailList.remove(tmpMhtBillProduct);
					if (tmpMhtBillProduct.getQuantity() > 0) {
						holder.item_takeorder_subtv.setVisibility(View.VISIBLE);
					} else {
						holder.item_takeorder_subtv.setVisibility(View.GONE);
					}
				} else {
					holder.item_takeorder_subtv.setVisibility(View.GONE);
				}
				// Cleared here so the next row's sum starts from zero.
				rowQuantity = 0d;
			}
		} else {
			holder.item_takeorder_subtv.setVisibility(View.GONE);
			holder.item_takeorder_sumtv.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Takes the product's default unit into defaultUnit. Without one it shows the data-error
	 * toast and returns false.
	 */
	private boolean takeDefaultUnit(Product product) {
		List<Unit> units = ModelBase.db.findAllByWhere(Unit.class,
				" isDefault=1 and productId=" + quote(product.getProductId()) + " ");
		if (units.size() == 0) {
			Toast.makeText(context, context.getResources().getString(R.string.takeorder_dataiserrorpleaserelinkservice), Toast.LENGTH_SHORT).show();
			return false;
		}
		defaultUnit = units.get(0);
		return true;
	}

	/**
	 * Rebinds only the count and subtract controls for one position. Like a later getView, it
	 * keeps the previous defaultUnit when the product has none.
	 */
	private void setData(ViewHolder holder, int position) {
		MhtBillProduct tmpMhtBillProduct = null;
		List<MhtBillProduct> billProductDetailList = ModelBase.db
				.findAllByWhere(MhtBillProduct.class, " billid="
						+ quote(currentBill.getBillId()) + " and " + "isBilled=0 and "
						+ " productId=" + quote(mProducts.get(position).getProductId()));
		// 获取默认的价格单位
		List<Unit> defaultUnits = ModelBase.db.findAllByWhere(Unit.class,
				" isDefault=1 and productId=" + quote(mProducts.get(position).getProductId())
						+ " ");
		if (defaultUnits.size() > 0)
			defaultUnit = defaultUnits.get(0);

		// Same counting and visibility rules as getView, applied to the holder of one row.
		if (billProductDetailList.size() > 0) {
			for (MhtBillProduct mhtBillProduct : billProductDetailList) {
				rowQuantity += mhtBillProduct.getQuantity();
				if (mhtBillProduct.getUnitId().equals(defaultUnit.getUnitId())
						&& (mhtBillProduct.getTastes() == null || mhtBillProduct
								.getTastes().length() == 0)
						&& (mhtBillProduct.getSpecRequest() == null || mhtBillProduct
								.getSpecRequest().length() == 0)) {
					tmpMhtBillProduct = mhtBillProduct;
				}
			}
			if (rowQuantity > 0) {
				holder.item_takeorder_subtv.setVisibility(View.VISIBLE);
				holder.item_takeorder_sumtv.setVisibility(View.VISIBLE);
				holder.item_takeorder_sumtv.setText(rowQuantity + "");
				if (tmpMhtBillProduct != null) {
					billProductDetailList.remove(tmpMhtBillProduct);
					if (tmpMhtBillProduct.getQuantity() > 0) {
						holder.item_takeorder_subtv.setVisibility(View.VISIBLE);
					} else {
						holder.item_takeorder_subtv.setVisibility(View.GONE);
					}
				} else {
					holder.item_takeorder_subtv.setVisibility(View.GONE);
				}
				rowQuantity = 0d;
			}

		} else {
			holder.item_takeorder_subtv.setVisibility(View.GONE);
			holder.item_takeorder_sumtv.setVisibility(View.GONE);
		}
	}

	/**
	 * Cached child views of one grid cell, stored as the cell's plain tag.
	 */
	class ViewHolder {
		ImageView item_takeorder_selectediv;

		ImageView item_takeorder_imgiv;

		TextView item_takeorder_nametv;

		TextView item_takeorder_moneytv;

		TextView item_takeorder_addtv;

		TextView item_takeorder_sumtv;

		TextView item_takeorder_subtv;
	}

	/**
	 * Rebinds one row in place. Rows that are off screen are skipped, because they will be rebound
	 * when scrolled in. The child index is relative to the first visible row: with positions 8 to
	 * 15 on screen, item 10 is child 2.
	 */
	public void updateView(GridView lv, int itemIndex) {

		// Get the visible item range

		int firstVisibleItem = lv.getFirstVisiblePosition();

		int lastVisibleItem = lv.getLastVisiblePosition();

		// Test to see if the updated view is not within the visible range

		if (itemIndex < firstVisibleItem || itemIndex > lastVisibleItem) {

			return;

		}
		View convertview = lv.getChildAt(itemIndex - firstVisibleItem);

		// Guards against children that were not inflated by this adapter's getView.
		if (!(convertview.getTag() instanceof ViewHolder)) {
			return;
		}
		ViewHolder holder = (ViewHolder) convertview.getTag();
		holder.item_takeorder_addtv = (TextView) convertview
				.findViewById(R.id.item_takeorder_addtv);
		holder.item_takeorder_sumtv = (TextView) convertview
				.findViewById(R.id.item_takeorder_sumtv);
		holder.item_takeorder_subtv = (TextView) convertview
				.findViewById(R.id.item_takeorder_subtv);
		setData(holder, itemIndex);
	}

	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * built the adapter. Each case reloads the product's lines from the database, so it never
	 * relies on what is on screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Subtract: lowers the last plain default-unit line by 1, and deletes the line when it
			// reaches 0 (for example 1 becomes 0, so the line is deleted). The callback still
			// fires when no plain line exists, but not when the product lacks a default unit.
			case 1:
				List<MhtBillProduct> subList = ModelBase.db
						.findAllByWhere(
								MhtBillProduct.class,
								" billid="
										+ quote(currentBill.getBillId())
										+ " and "
										+ "isBilled=0 and "
										+ "productid="
										+ quote(((Product) msg.obj)
												.getProductId()) + " ");
				// 获取默认的价格单位; without one there is no plain line to subtract from
				if (!takeDefaultUnit((Product) msg.obj)) break;
				subpos = -1;
				if (subList.size() > 0) {
					for (int i = 0; i < subList.size(); i++) {
						MhtBillProduct tempBillProductInfo = subList.get(i);
						if (tempBillProductInfo.getUnitId().equals(
								defaultUnit.getUnitId())
								&& (tempBillProductInfo.getTastes() == null || tempBillProductInfo
										.getTastes().length() == 0)
								&& (tempBillProductInfo.getSpecRequest() == null || tempBillProductInfo
										.getSpecRequest().length() == 0)) {
							subpos = i;
						}
					}

					if (subpos != -1) {
						if (subList.get(subpos).getQuantity() > 0) {
							MhtBillProduct tempBillProductInfo = subList
									.get(subpos);
							tempBillProductInfo.setQuantity(tempBillProductInfo
									.getQuantity() - 1);
							if (tempBillProductInfo.getQuantity() > 0) {
								ModelBase.db.update(tempBillProductInfo);
							} else {
								ModelBase.db.delete(tempBillProductInfo);
							}

						}
					}

				}

				mAddListener.addAccount(msg.arg1);
				break;

			// Add: raises the plain default-unit line by 1, or saves a new line when none exists.
			case 3:
				List<MhtBillProduct> addList = ModelBase.db
						.findAllByWhere(
								MhtBillProduct.class,
								" billid="
										+ quote(currentBill.getBillId())
										+ " and "
										+ "isBilled=0 and "
										+ "productid="
										+ quote(((Product) msg.obj)
												.getProductId()) + " ");
				// 获取默认的价格单位; without one a quick add has no unit or price to use
				if (!takeDefaultUnit((Product) msg.obj)) break;

				addpos = -1;
				if (addList.size() > 0) {

					for (int i = 0; i < addList.size(); i++) {
						MhtBillProduct tempBillProductInfo = addList.get(i);
						if (tempBillProductInfo.getUnitId().equals(
								defaultUnit.getUnitId())
								&& (tempBillProductInfo.getTastes() == null || tempBillProductInfo
										.getTastes().length() == 0)
								&& (tempBillProductInfo.getSpecRequest() == null || tempBillProductInfo
										.getSpecRequest().length() == 0)) {
							addpos = i;
						}
					}

				}
				if (addpos != -1) {
					if (addList.get(addpos).getIsBilled() == false) {
						MhtBillProduct tempBillProductInfo = addList
								.get(addpos);
						tempBillProductInfo.setQuantity(tempBillProductInfo
								.getQuantity() + 1);
						ModelBase.db.update(tempBillProductInfo);
					} else {
						Product mProduct = (Product) msg.obj;
						// takeDefaultUnit has already confirmed that a default unit exists, so
						// get(0) has an element here.
						Unit unit = ModelBase.db
								.findAllByWhere(
										Unit.class,
										" isDefault=1 and productId="
												+ quote(mProduct.getProductId())
												+ " ").get(0);
						// A new line uses empty tastes and spec request, so the next add or
						// subtract finds it as the plain line. It takes the default unit's price
						// and a random UUID as its id.
						MhtBillProduct item = new MhtBillProduct();
						item.setProductId(mProduct.getProductId());
						item.setPrice(unit.getPrice());
						item.setSpecRequest("");
						item.setTastes("");

						item.setBillProductId(UUID.randomUUID().toString());
						item.setIsBilled(false);
						item.setAddTime(new Date());
						item.setUnitId(unit.getUnitId());
						item.setQuantity(1d);
						item.setBillId(currentBill.getBillId());
						item.setProductCode(mProduct.getCode());
						ModelBase.db.save(item);

					}
				} else {

					Product mProduct = (Product) msg.obj;
					Unit unit = ModelBase.db
							.findAllByWhere(
									Unit.class,
									" isDefault=1 and productId="
											+ quote(mProduct.getProductId()) + " ")
							.get(0);
					MhtBillProduct item = new MhtBillProduct();
					item.setProductId(mProduct.getProductId());
					item.setPrice(unit.getPrice());
					item.setSpecRequest("");
					item.setTastes("");
					item.setBillProductId(UUID.randomUUID().toString());
					item.setIsBilled(false);
					item.setAddTime(new Date());
					item.setUnitId(unit.getUnitId());
					item.setQuantity(1d);
					item.setBillId(currentBill.getBillId());
					item.setProductCode(mProduct.getCode());
					ModelBase.db.save(item);
				}
				// Gives the host the row position so it can update counts or call updateView.
				mAddListener.addAccount(msg.arg1);
				break;

			}

		}
	};

	/**
	 * Called after each add or subtract is handled, with the grid position of the tapped row.
	 */
	public interface AddListenerCallBack {
		void addAccount(int pos);
	}

	/**
	 * Final teardown: clears the image of each visible row, recycles the last decoded bitmap, and
	 * drops pending messages. It then nulls the handler, the listener and the cache.
	 */
	public void reset(GridView lv) {
		ViewHolder holder;
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (lv.getChildAt(i).getTag() instanceof ViewHolder) {
				holder = (ViewHolder) lv.getChildAt(i).getTag();
				holder.item_takeorder_imgiv = (ImageView) lv.getChildAt(i)
						.findViewById(R.id.item_takeorder_imgiv);
				holder.item_takeorder_addtv = (TextView) lv.getChildAt(i)
						.findViewById(R.id.item_takeorder_addtv);
				holder.item_takeorder_subtv = (TextView) lv.getChildAt(i)
						.findViewById(R.id.item_takeorder_subtv);
				holder.item_takeorder_imgiv.setImageBitmap(null);
				holder.item_takeorder_addtv.removeCallbacks(null);
				holder.item_takeorder_subtv.removeCallbacks(null);
			}
		}

		if (btp != null) {
			if (!btp.isRecycled()) {
				btp.recycle();
				btp = null;
			}
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (mAddListener != null) {
			mAddListener = null;
		}
		mMemoryCacheUtil = null;
	}

	/**
	 * Drops queued add and subtract messages but keeps the handler, so the adapter stays usable.
	 */
	public void mReset() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Wraps the value in single quotes and escapes any quotes inside it, for SQL. String.valueOf
	 * turns null into the text "null".
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

}
