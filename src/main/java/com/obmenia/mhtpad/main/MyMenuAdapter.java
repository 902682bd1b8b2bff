/*
 * Binds a list of bill products to list rows. Each row shows a name taken from a parallel string
 * list at the same index, the spec request and tastes joined by a comma, the unit price with the
 * unit name looked up in ModelBase.db, and a net piece count and amount. Taps on edit, minus and
 * plus are not handled here; they are passed to the CmdMyTypeListenerCallBack with codes 0, 1 and
 * 2 and the row's bill product id. A Boolean vector keeps one selection flag per row, and
 * changeState toggles it.
 */
package com.obmenia.mhtpad.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmenia.mhtpad.R;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Unit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MyMenuAdapter extends BaseAdapter{
	
	/**
	 * Rows are counted from this list, so mStrings must hold a name at every index this list has.
	 */
	List<MhtBillProduct> mMhtBillProducts = null;
	/**
	 * Holds the product of the row being bound in getView; it is reassigned for each row and read
	 * only within that call.
	 */
	MhtBillProduct mBillProduct = null;
	List<String> mStrings = new ArrayList<String>();
	Context context;
	/**
	 * Called from the row click handlers, so it must be non-null whenever a row button can be
	 * tapped.
	 */
	CmdMyTypeListenerCallBack CmdListener;
	// 选中状态
	private int lastPosition = -1;
	/**
	 * One selection flag per row, indexed by position; lastPosition is the index changeState last
	 * touched, or -1 before any call.
	 */
	private  Vector<Boolean> vector=new Vector<Boolean>();
	
	public MyMenuAdapter(Context context,List<MhtBillProduct> mMhtBillProducts,List<String> mStrings,CmdMyTypeListenerCallBack CmdListener) {
		this.context = context ;
		this.mMhtBillProducts = mMhtBillProducts;
		this.mStrings = mStrings ;
		this.CmdListener= CmdListener ;
		// Starts every row unselected, so changeState can index any position the list has.
		for(int i = 0 ; i < mMhtBillProducts.size() ; i++){
			vector.add(false);
		}
	}
	
	/**
	 * Replaces both lists and appends one false flag per product in the new list; flags already in
	 * the vector are kept at their indexes.
	 */
	public void addData(List<MhtBillProduct> mMhtBillProducts,List<String> mStrings){
		this.mMhtBillProducts = mMhtBillProducts;
		this.mStrings = mStrings ;
		for(int i = 0 ; i < mMhtBillProducts.size() ; i++){
			vector.add(false);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mMhtBillProducts.size();
	}

	@Override
	public Object getItem(int position) {
		return mMhtBillProducts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when rows before it are added or
		// removed.
		return position;
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		//ViewHolder 是一个容器容纳各个子控件
		ViewHolder viewHolder;
		
		// A recycled row already carries its ViewHolder as a tag, so views are looked up only when
		// a row is first inflated.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView  = LayoutInflater.from(context).inflate(R.layout.item_mymenulv, null);
			viewHolder.menu_nametv = (TextView) convertView.findViewById(R.id.mymenu_nametv);
			viewHolder.menu_typeorjecttv = (TextView) convertView.findViewById(R.id.mymenu_typeorjecttv) ;
			viewHolder.menu_moneytv = (TextView) convertView.findViewById(R.id.mymenu_moneytv);
			viewHolder.mymenu_unittv = (TextView) convertView.findViewById(R.id.mymenu_unittv);
			viewHolder.mymenu_editiv = (ImageView) convertView.findViewById(R.id.mymenu_editiv);
			viewHolder.mymenutakeorder_select_sumtv = (TextView) convertView.findViewById(R.id.mymenutakeorder_select_sumtv);
			viewHolder.mymenutakeorder_select_plus = (TextView) convertView.findViewById(R.id.mymenutakeorder_select_plus);
			viewHolder.mymenutakeorder_select_sub = (TextView) convertView.findViewById(R.id.mymenutakeorder_select_sub);
			//使用tagl来关联view 和数据
			convertView.setTag(viewHolder);
		}else{
			//获取tag
			viewHolder = (ViewHolder) convertView.getTag();
		}
		mBillProduct = mMhtBillProducts.get(position);
		//给子控件赋值
		//商品名
		viewHolder.menu_nametv.setText(mStrings.get(position));
		//口味,备注
		StringBuilder builder = new StringBuilder()  ;
	    // The spec request is tested after trimming but appended as is; the comma goes in only
	    // when both parts are non-empty, so "no ice" plus "mild" gives "no ice,mild" and either
	    // one alone has no comma.
	    if(!TextUtils.isEmpty(mBillProduct.getSpecRequest().trim())){
	    	builder.append(mMhtBillProducts.get(position).getSpecRequest()); 
	    }
	    if(!TextUtils.isEmpty(mBillProduct.getSpecRequest().trim()) && !TextUtils.isEmpty(mBillProduct.getTastes())){
	    	builder.append(",");
	    }
	    if(!TextUtils.isEmpty(mBillProduct.getTastes())){
	    	builder.append(mBillProduct.getTastes());
	    }
		// The unit is found by the product's unit id, and its name follows the price, e.g. a price
		// of 12.5 shows the price label, then "12.5/" and the unit name.
		Unit unit = ModelBase.db.findById(mMhtBillProducts.get(position).getUnitId(),Unit.class);
		viewHolder.menu_typeorjecttv.setText(builder.toString());
		//单位和单价
		viewHolder.mymenu_unittv.setText(context.getResources().getString(R.string.takeorder_pricepng)+ mBillProduct.getPrice() + "/"+ unit.getName());
		//总和
		Double pieceSum = 0.0;
		Double moneySum = 0.0;
		// The net count is the quantity minus any positive return and give counts, and null or
		// non-positive counts are ignored. E.g. quantity 5, return 1, give 2 and price 3.5 give 2
		// pieces and 7.0. A quantity of 0 or less leaves both sums at 0.0.
		if(mBillProduct.getQuantity() > 0){
			//如果退数量和赠数量同时都存在.则两者减去退和赠
			if( mBillProduct.getReturnCount() != null && mBillProduct.getReturnCount() > 0 ){
				if(mBillProduct.getGiveCount() != null && mBillProduct.getGiveCount() > 0){
					pieceSum += (mBillProduct.getQuantity() - mBillProduct.getReturnCount() - mBillProduct.getGiveCount());
					moneySum += (mBillProduct.getPrice() * (mBillProduct.getQuantity() - mBillProduct.getReturnCount() - mBillProduct.getGiveCount()));
				}else{
					pieceSum += (mBillProduct.getQuantity() - mBillProduct.getReturnCount());
					moneySum += (mBillProduct.getPrice() * (mBillProduct.getQuantity() - mBillProduct.getReturnCount()));
				}
			}else if(mBillProduct.getGiveCount() != null && mBillProduct.getGiveCount() > 0){
				pieceSum += (mBillProduct.getQuantity() - mBillProduct.getGiveCount());
				moneySum += (mBillProduct.getPrice() * (mBillProduct.getQuantity() - mBillProduct.getGiveCount()));
			}else{
				pieceSum += (mBillProduct.getQuantity());
				moneySum += (mBillProduct.getPrice() * mBillProduct.getQuantity());
			}
		}
		//编辑
		viewHolder.mymenu_editiv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured at bind time, but the item is read from the list at
				// click time; 0 asks the callback to edit that bill product.
				CmdListener.mCmdType(0, mMhtBillProducts.get(position).getBillProductId());
			}
		});
		viewHolder.mymenutakeorder_select_sub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1 is sent for the minus button.
				CmdListener.mCmdType(1, mMhtBillProducts.get(position).getBillProductId());
			}
		});
		viewHolder.mymenutakeorder_select_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 2 is sent for the plus button.
				CmdListener.mCmdType(2, mMhtBillProducts.get(position).getBillProductId());
			}
		});
		// Shown as a Double string, so 2 pieces display as "2.0".
		viewHolder.mymenutakeorder_select_sumtv.setText(String.valueOf(pieceSum));
		// The amount is rounded half up to two places and turned back into a double, so 3.456
		// shows as "3.46" and 7.0 stays "7.0" with no trailing zero.
		BigDecimal decimal = new BigDecimal(moneySum);
		viewHolder.menu_moneytv.setText(context.getResources().getString(R.string.takeorder_pricepng) + String.valueOf(decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()));
		return convertView;
	}

	class ViewHolder{
		TextView menu_nametv = null; // 菜品名
		TextView mymenutakeorder_select_plus = null ;
		TextView menu_moneytv = null ; //菜品总金额
		TextView mymenutakeorder_select_sub = null;
		TextView menu_typeorjecttv = null; //口味 , 备注
		TextView mymenutakeorder_select_sumtv = null; // 数量
		TextView mymenu_unittv = null; // 单位
		ImageView mymenu_editiv = null; // 编辑
	}
	
	// 回调接口
	public interface CmdMyTypeListenerCallBack{
		/**
		 * tag is 0 for edit, 1 for minus and 2 for plus.
		 */
		void mCmdType(int tag,String mBillProductId);
	}
	
	// 切换选中状态,同时取消上一次选中的位置
	public void changeState(int position) {
        // The previous flag is cleared before the given row flips. Tapping the same row again
        // leaves it selected: its flag is first cleared as the last position, then flipped back to
        // true.
        if(lastPosition != -1)
            vector.setElementAt(false, lastPosition);

        vector.setElementAt(!vector.elementAt(position), position);
        lastPosition = position;
        notifyDataSetChanged();
	}

}
