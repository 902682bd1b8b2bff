/*
 * Binds a list of bill products to menu rows, each row showing a shortened name with its return
 * and gift counts, the unit, request and tastes, the price and the remaining count. Rows already
 * billed get return and gift buttons on the Background color, and other rows get subtract and add
 * buttons on white. Each button passes a command code and the row's bill product id to the
 * CmdTypeListenerCallBack given at construction. mMhtBillProducts and mStrings are read by the
 * same position, so both lists need matching length and order; addData swaps both and refreshes
 * the list.
 */
package com.obmenia.mhtpad.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmenia.mhtpad.R;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Unit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 菜单的适配器
 * 
 */
public class MenuAdapter extends BaseAdapter{
	Context context = null;
	/**
	 * Row data; getCount returns its size, so mStrings must have at least as many entries.
	 */
	List<MhtBillProduct> mMhtBillProducts = null;
	/**
	 * Display names read by position in getView; the constructor replaces this initial empty list.
	 */
	List<String> mStrings = new ArrayList<String>();
	/**
	 * Index last toggled by changeState, -1 until its first call.
	 */
	private int lastPosition = -1;
	/**
	 * One flag per product, filled with false; changeState is its only reader.
	 */
	private Vector<Boolean> vector = new Vector<Boolean>();
	
	public interface CmdTypeListenerCallBack{
		/**
		 * Receives 1 for gift, 2 for return, 3 for subtract and 4 for add, together with the row's
		 * bill product id.
		 */
		void mCmdType(int mCmd,String product_id);
	}
	CmdTypeListenerCallBack CmdListener;
	public MenuAdapter(Context context, List<MhtBillProduct> mMhtBillProducts,List<String> mStrings,CmdTypeListenerCallBack CmdListener) {
		super();
		this.context = context;
		this.mMhtBillProducts = mMhtBillProducts;
		this.mStrings = mStrings;
		this.CmdListener = CmdListener;
		// Seeds one false flag per product so that changeState can index any position.
		for(int i=0;i <mMhtBillProducts.size();i++)
			vector.add(false);	
	}
	
	public void addData(List<MhtBillProduct> mMhtBillProducts,List<String> mStrings){
		this.mMhtBillProducts = mMhtBillProducts;
		this.mStrings = mStrings;
		// Appends flags without clearing the old ones, so after addData the vector holds the
		// earlier count plus the new list's size.
		for(int i=0;i <mMhtBillProducts.size();i++)
		vector.add(false);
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		View view = null;
		
		// A recycled row brings its cached ViewHolder in its tag, so child views are inflated and
		// looked up only for new rows.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.item_menu, null);	
			mViewHolder.menu_nametv = (TextView) view.findViewById(R.id.menu_nametv);
			mViewHolder.menu_tctv = (TextView) view.findViewById(R.id.menu_tctv);
			mViewHolder.menu_typeorjecttv = (TextView) view.findViewById(R.id.menu_typeorjecttv);
			mViewHolder.menu_moneytv = (TextView) view.findViewById(R.id.menu_moneytv);
			mViewHolder.menu_sumtv = (TextView) view.findViewById(R.id.menu_sumtv);
			mViewHolder.menu_zctv = (TextView) view.findViewById(R.id.menu_zctv);
			mViewHolder.menu_linearlayout = (LinearLayout) view.findViewById(R.id.menu_linearlayout);
			
			view.setTag(mViewHolder);
		} else {
			view = convertView;
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		MhtBillProduct mBillProduct = mMhtBillProducts.get(position);

		if(mBillProduct.getIsBilled()){//是否已点餐
			mViewHolder.menu_linearlayout.setBackgroundResource(R.color.Background);
			//已点餐行的按钮,为"退餐"+"赠菜".
			mViewHolder.menu_tctv.setText(context.getResources().getString(R.string.menu_tuicai));
			mViewHolder.menu_zctv.setText(context.getResources().getString(R.string.menu_zengcai));
			// Listeners are set again on every bind because a recycled row still holds the
			// previous position's listeners; each one looks up the product at click time by the
			// captured position.
			mViewHolder.menu_zctv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdListener.mCmdType(1, mMhtBillProducts.get(position).getBillProductId());
				}
			});
			mViewHolder.menu_tctv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdListener.mCmdType(2, mMhtBillProducts.get(position).getBillProductId());
				}
			});
		}else{
			//未点餐行的按钮: "减"+"加"
			mViewHolder.menu_tctv.setText(context.getResources().getString(R.string.menu_sub));
			mViewHolder.menu_zctv.setText(context.getResources().getString(R.string.menu_add));
			mViewHolder.menu_linearlayout.setBackgroundResource(R.color.White);
			mViewHolder.menu_tctv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdListener.mCmdType(3, mMhtBillProducts.get(position).getBillProductId());
				}
			});
			mViewHolder.menu_zctv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdListener.mCmdType(4, mMhtBillProducts.get(position).getBillProductId());
				}
			});
			
		}
		StringBuilder mBuilder= new StringBuilder();
		// Names longer than 9 characters keep only their first 9, e.g. a 12-character name keeps
		// characters 0 to 8, before the return and gift tags are appended.
		mBuilder.append(mStrings.get(position));
		if(mBuilder.length()>9)
		mBuilder = mBuilder.delete(9, mBuilder.length());
		
		// A tag is added only for a count above zero, so a null or 0 count adds nothing.
		if( mMhtBillProducts.get(position).getReturnCount()!=null && mMhtBillProducts.get(position).getReturnCount()>0.00)
		mBuilder.append(context.getResources().getString(R.string.menu_tiptuitv)+mMhtBillProducts.get(position).getReturnCount()+"]");
		
		if(mMhtBillProducts.get(position).getGiveCount()!=null && mMhtBillProducts.get(position).getGiveCount()>0.00)
		mBuilder.append(context.getResources().getString(R.string.menu_tipzengtv)+mMhtBillProducts.get(position).getGiveCount()+"]");
		
		mViewHolder.menu_nametv.setText(mBuilder.toString());
		
		//拼口味
		StringBuilder mtastStringBuilder = new StringBuilder();
		// Looks up the unit by id in the local database; when no unit is found, the line starts
		// with ", " if a request or taste follows.
		Unit mUnit = ModelBase.db.findById(mMhtBillProducts.get(position).getUnitId(), Unit.class);
		if(mUnit != null)
			mtastStringBuilder.append(mUnit.getName()); 			//规格
		if(!TextUtils.isEmpty(mMhtBillProducts.get(position).getSpecRequest().trim()))
			mtastStringBuilder.append(", "+mMhtBillProducts.get(position).getSpecRequest());//请求
		if(!TextUtils.isEmpty(mMhtBillProducts.get(position).getTastes()))
			mtastStringBuilder.append(", "+mMhtBillProducts.get(position).getTastes());//口味
		mViewHolder.menu_typeorjecttv.setText(mtastStringBuilder.toString());
		
		
		//拼价格
		mViewHolder.menu_moneytv.setText(context.getResources().getString(R.string.takeorder_pricepng)+mBillProduct.getPrice()+
				context.getResources().getString(R.string.menu_splitpiece));
		//拼份数
		Double dSum=0.0; //总份数
		// Remaining portions are the quantity minus any positive return and gift counts, e.g.
		// quantity 5, return 1 and gift 2 give 2.0, shown as x2.0; a quantity of 0 or less shows
		// x0.0.
		if(mBillProduct.getQuantity()>0){
			//份数大于0
			if( mBillProduct.getReturnCount()!=null && mBillProduct.getReturnCount()>0){
				//有退菜[多状态]
				if(mBillProduct.getGiveCount()!=null && mBillProduct.getGiveCount()>0){
					//退菜-赠菜
					dSum+= mBillProduct.getQuantity()-mBillProduct.getReturnCount()-mBillProduct.getGiveCount();
				}else{
					//退菜
					dSum+= mBillProduct.getQuantity()-mBillProduct.getReturnCount();	
				}			
			}else{
				//没退菜
				if(mBillProduct.getGiveCount()!=null && mBillProduct.getGiveCount()>0){
					//赠菜
					dSum+= mBillProduct.getQuantity()-mBillProduct.getGiveCount();
				}else{
					//正常
					dSum+= mBillProduct.getQuantity();	
				}
			}
		}
		mViewHolder.menu_sumtv.setText("x"+dSum);
		BigDecimal bigDecimal = new BigDecimal(mBillProduct.getPrice().doubleValue());
		// Replaces the price text set above, rounding half up to two decimals, e.g. 8.456 shows as
		// 8.46; doubleValue drops trailing zeros, so 12.50 shows as 12.5.
		mViewHolder.menu_moneytv.setText(context.getResources().getString(R.string.takeorder_pricepng)+String.valueOf(bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue()));
		return view;
	}
	
	class ViewHolder{
		TextView menu_nametv = null;
		TextView menu_tctv = null;
		TextView menu_moneytv= null;
		TextView menu_sumtv= null;
		TextView menu_zctv= null;
		TextView menu_typeorjecttv= null;
		LinearLayout menu_linearlayout= null;
	}
	
	/**
	 * Clears the flag at lastPosition before flipping the one at position, so calling twice with
	 * the same position sets it false, then true, and leaves it true.
	 */
	public void changeState(int position) {
		
		if(lastPosition != -1)
			vector.setElementAt(false, lastPosition);
		vector.setElementAt(!vector.elementAt(position), position);
		
		lastPosition = position;
		notifyDataSetChanged();
	}
}
