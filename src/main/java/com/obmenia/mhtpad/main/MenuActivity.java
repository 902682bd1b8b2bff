/*
 * Shows the products ordered on one table's bill as a list with piece and money totals, and lets
 * the user give away, return or change the quantity of each row. onCreate loads the bill for the
 * table id passed in the Intent; getView computes totals from the local database, and reGetData
 * pushes the rows and totals to MenuAdapter and the bottom bar. Give and return counts come back
 * from MenuDialogActivity, are saved locally, then sent to the server through
 * MyApplication.CallServer with menuHandler. Server replies arrive on MenuHandler and are shown in
 * dialogs that a two-second TimeCount dismisses. The table is locked on the server in onResume and
 * unlocked in onPause and, when the local record says it is locked, in onDestroy.
 */
package com.obmenia.mhtpad.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.base.URIL;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.network.SyncProcess;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends Activity implements MenuAdapter.CmdTypeListenerCallBack, View.OnClickListener{
	private ListView menu_listview=null;
	private TextView item_menubottom_piecesumtv =null;
	private TextView item_menubottom_moneysumtv =null;
	
	
	private Button menu_goon_xd=null;
	private ImageView menu_backiv=null;
	
	private MenuAdapter menuAdapter=null;
	/**
	 * Running totals rebuilt from zero by every getView call: money owed and pieces counted, both
	 * net of returned and given quantities.
	 */
	private Double mPrice=0.0;
	private Double mSum=0.0;
	/**
	 * Passed with every CallServer request; its replies are dispatched by msg.what to the ZC, TC
	 * and DCTC callbacks.
	 */
	MenuHandler menuHandler = new MenuHandler();
	private MHTBill bill;
	private List<MhtBillProduct> mhtBillProducts=null;
	private String tableId;
	/**
	 * Product names kept at the same index as the rows in mhtBillProducts; getView appends to it
	 * on every call, setListen hands it to the adapter, and reGetData builds a fresh name list
	 * instead.
	 */
	private List<String> mStrings=new ArrayList<String>();
	
	/**
	 * Used only for its end: each dialog shown by this screen starts a 2000 ms timer (ticks
	 * ignored) whose finish closes the dialogs.
	 */
	public class TimeCount extends CountDownTimer {    
		public TimeCount(long millisInFuture, long countDownInterval) {    
		super(millisInFuture, countDownInterval);
		    
		}

		/**
		 * Dismisses every dialog field that has ever been set, since none is reset to null; once
		 * xdokdialog exists, each later countdown also refreshes the list.
		 */
		@Override    
		public void onFinish() {//计时完毕时触发    
		    // the screen's dialogs went with it
		    if(isDestroyed()) return;
		    if(tcdialog!=null){
		    	tcdialog.dismiss();
		    }
		    if(xdokdialog!=null){
		    	xdokdialog.dismiss();
		    	reGetData();
		    }
		    if(dctcerrordialog!=null){
		    	dctcerrordialog.dismiss();
		    }
		    if(zcdialog!=null){
		    	zcdialog.dismiss();
		    }
		}    
		@Override    
		public void onTick(long millisUntilFinished) {    
		    
		}
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the screen stays on while this order screen is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		Intent intent=getIntent();
		if(intent!=null){
			tableId=intent.getStringExtra("tableId");
			// Takes the first bill stored for the table; at least one bill row must exist for this
			// tableId or get(0) throws.
			bill= ModelBase.db.findAllByWhere(MHTBill.class, " tableId='"+tableId+"' ").get(0);
		}
		initView();
		getView();
		setListen();
	}

	private void initView(){
		menu_listview=(ListView) findViewById(R.id.menu_listview);
		
		menu_goon_xd=(Button) findViewById(R.id.menu_goon_xd);
		menu_backiv=(ImageView) findViewById(R.id.menu_backiv);
		
		item_menubottom_piecesumtv = (TextView) findViewById(R.id.item_menubottom_piecesumtv);
		item_menubottom_moneysumtv = (TextView) findViewById(R.id.item_menubottom_moneysumtv);
	}
	
	/**
	 * Reloads the bill's rows, unbilled first then newest first, and sums only billed rows with
	 * quantity above zero; null or non-positive return and give counts are treated as zero.
	 */
	private void getView(){
		mPrice=0.0;
		mSum=0.0;
		mhtBillProducts = ModelBase.db.findAllByWhere(MhtBillProduct.class," billId ='"+bill.getBillId()+"' "," isBilled,addTime desc ");
		for (MhtBillProduct mhtBillProduct : mhtBillProducts) {
			mStrings.add(ModelBase.db.findById(mhtBillProduct.getProductId(), Product.class).getName());
			//已下单，已点菜，则显示
			if(mhtBillProduct.getIsBilled()){
				//点菜计数大于0，则显示，并做相应的统计
				if(mhtBillProduct.getQuantity()>0){
					if(mhtBillProduct.getReturnCount()!=null&&mhtBillProduct.getReturnCount()>0){
						if(mhtBillProduct.getGiveCount()!=null&&mhtBillProduct.getGiveCount()>0){
							// Example: quantity 5, returned 1, given 2, price 12.5 adds 2 pieces
							// and 25.0 to the money total.
							mSum+=(mhtBillProduct.getQuantity()-mhtBillProduct.getReturnCount()-mhtBillProduct.getGiveCount());
							mPrice+=(mhtBillProduct.getPrice()*(mhtBillProduct.getQuantity()-mhtBillProduct.getReturnCount()-mhtBillProduct.getGiveCount()));
						}else{
							mSum+=(mhtBillProduct.getQuantity()-mhtBillProduct.getReturnCount());
							mPrice+=(mhtBillProduct.getPrice()*(mhtBillProduct.getQuantity()-mhtBillProduct.getReturnCount()));
						}
					}else{
						if(mhtBillProduct.getGiveCount()!=null&&mhtBillProduct.getGiveCount()>0){
							mSum+=(mhtBillProduct.getQuantity()-mhtBillProduct.getGiveCount());
							mPrice+=(mhtBillProduct.getPrice()*(mhtBillProduct.getQuantity()-mhtBillProduct.getGiveCount()));
						}else{
							mSum+=mhtBillProduct.getQuantity();
							mPrice+=(mhtBillProduct.getPrice()*mhtBillProduct.getQuantity());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Recomputes totals through getView, then hands the adapter a newly queried row list plus
	 * names looked up for each row of mhtBillProducts, which holds the same query's result.
	 * Callers must make sure menuAdapter exists.
	 */
	public void reGetData(){
		getView();
		List<MhtBillProduct> billProducts = ModelBase.db.findAllByWhere(MhtBillProduct.class," billId ='"+bill.getBillId()+"' "," isBilled,addTime desc ");
		List<String> productNames = new ArrayList<String>();
		for (MhtBillProduct mhtBillProduct : mhtBillProducts) {
			productNames.add(ModelBase.db.findById(mhtBillProduct.getProductId(), Product.class).getName());
		}
		menuAdapter.addData(billProducts, productNames);
		// A zero total is shown as "0" rather than "0.0"; other piece totals keep the double form,
		// e.g. "2.0".
		if(mSum==0.0){
			item_menubottom_piecesumtv.setText(String.valueOf(mSum.intValue()));
		}else{
			item_menubottom_piecesumtv.setText(String.valueOf(mSum));
		}
		if(mPrice==0.0){
			item_menubottom_moneysumtv.setText(String.valueOf(mPrice.intValue()));
		}else{
			// Rounds to two decimals half-up, then back to double, so 37.5 shows as "37.5", not
			// "37.50".
			BigDecimal b = new BigDecimal(mPrice);  
			double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();  
			item_menubottom_moneysumtv.setText(String.valueOf(f1));
		}
	}
	
	private void setListen(){
		menu_goon_xd.setOnClickListener(this);
		menu_backiv.setOnClickListener(this);
		
		// The adapter is created only when rows exist, so onResume and reGetData depend on
		// menuAdapter not being null.
		if(mhtBillProducts.size()>0){
			menuAdapter=new MenuAdapter(this, mhtBillProducts,mStrings,this);
			menu_listview.setAdapter(menuAdapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_backiv:
			finish();
			break;
		case R.id.menu_goon_xd:
			// Opens the ordering screen for the same table and closes this one, which also
			// triggers the unlock sent from onPause.
			Intent intent=new Intent(this, TakeOrderActivity.class);
			intent.putExtra("tableId", tableId);
			startActivity(intent);
			finish();
			break;
		
		default:
			break;
		}

	}
	
	/**
	 * Scratch values for the row chosen in mCmdType: dSum ends as the quantity still neither given
	 * nor returned.
	 */
	Double dSum=0.0;
	Double dGive=0.0;
	Double dReturn=0.0;

	@Override
	public void mCmdType(int type,String billProductId) {
		switch(type){
		case 1:
			dSum=0.0;
			dReturn=0.0;
			dGive=0.0;
			MhtBillProduct mhbbp = ModelBase.db.findById(billProductId, MhtBillProduct.class);
			dSum=mhbbp.getQuantity();
			if(mhbbp.getReturnCount()!=null&&mhbbp.getReturnCount()>0){
				dReturn = mhbbp.getReturnCount();
			}
			if(mhbbp.getGiveCount()!=null&&mhbbp.getGiveCount()>0){
				dGive = mhbbp.getGiveCount();
			}
			// Example: quantity 4, given 1, returned 2 leaves 1, so the dialog opens with at most
			// 1 unit; quantity 3 with 3 returned leaves 0 and nothing opens.
			dSum = dSum-dGive-dReturn;
			if(dSum>0){
				Intent intent=new Intent(this, MenuDialogActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("mBillProductId", billProductId);
				intent.putExtra("dSum", dSum);
				startActivityForResult(intent, 200);
			}
			break;
		case 2:
			dSum=0.0;
			dReturn=0.0;
			dGive=0.0;
			MhtBillProduct mhbbp2 = ModelBase.db.findById(billProductId, MhtBillProduct.class);
			dSum=mhbbp2.getQuantity();
			if(mhbbp2.getGiveCount()!=null&&mhbbp2.getGiveCount()>0){
				dGive = mhbbp2.getGiveCount();
			}
			if(mhbbp2.getReturnCount()!=null&&mhbbp2.getReturnCount()>0){
				dReturn = mhbbp2.getReturnCount();
			}
			dSum = dSum-dGive-dReturn;
			if(dSum>0){
				Intent intent=new Intent(this, MenuDialogActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("mBillProductId", billProductId);
				intent.putExtra("dSum", dSum);
				Log.i("TAG:TAG:GGG-",dSum+"==");
				startActivityForResult(intent, 200);
			}
			break;
		case 3:
			//减号
			MhtBillProduct mhbbp3 = ModelBase.db.findById(billProductId, MhtBillProduct.class);
			// A quantity of 1 or less deletes the row instead of reaching zero.
			if(mhbbp3.getQuantity()>1){
				mhbbp3.setQuantity(mhbbp3.getQuantity()-1);
				ModelBase.db.update(mhbbp3);
			}else{
				ModelBase.db.delete(mhbbp3);
			}
			reGetData();
			break;
		case 4:
			//加号
			MhtBillProduct mhbbp4 = ModelBase.db.findById(billProductId, MhtBillProduct.class);
			mhbbp4.setQuantity(mhbbp4.getQuantity()+1);
			ModelBase.db.update(mhbbp4);
			reGetData();
			break;
		}
	}
	
	Boolean mTag=false;
	AlertDialog loaddialog=null;
	AlertDialog tcdialog=null;
	AlertDialog xdokdialog=null;
	AlertDialog dctcerrordialog=null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		dSum=0.0;
		dGive=0.0;
		dReturn=0.0;
		if(resultCode==RESULT_OK){
			if(requestCode==200){
				if(data!=null){
					String returnmBillProductId=data.getStringExtra("returnmBillProductId");//billproductid
					int returntype=data.getIntExtra("returntype",-1);
					Double returnsum=data.getDoubleExtra("returnsum", 0);
					MhtBillProduct mbbp=ModelBase.db.findById(returnmBillProductId, MhtBillProduct.class);
					
					if(returntype==1){
						//赠菜
						mbbp.setGiveCount((mbbp.getGiveCount()==null?0:mbbp.getGiveCount())+returnsum);
						ModelBase.db.update(mbbp);
						// The count is sent as the double's text, e.g. '1.0'; the local row is
						// updated before the server answers, whatever the reply.
						String giveJson="{'CMD':'ZC','CONTENT':"+"{'DeviceCode':'"+MyApplication.macId+"',"+"'BillProductId':"+returnmBillProductId +","+"'GiveCount':'"+returnsum +"'}}";
						MyApplication.CallServer(giveJson, menuHandler);
					}else if(returntype==2){
						//退菜
						mbbp.setReturnCount((mbbp.getReturnCount()==null?0:mbbp.getReturnCount())+returnsum);
						ModelBase.db.update(mbbp);
						String reason=data.getStringExtra("returnreason");
						String returnJson="{'CMD':'TC','CONTENT':"
								+"{'DeviceCode':'"+MyApplication.macId+"',"
								+"'BillProductId':"+returnmBillProductId +","
								+"'ReturnCount':'"+returnsum +"', "
								+"'RejectReasonCode':'"+reason +"'"
								+"}}";
						MyApplication.CallServer(returnJson, menuHandler);
					}else{
						Toast.makeText(MenuActivity.this, getResources().getString(R.string.menu_dataiserrorsooperationerror), Toast.LENGTH_SHORT).show();
					}
					reGetData();
				}
			}else if(requestCode==50){
				reGetData();
			}
		}
	}
	
	/**
	 * Polls SyncProcess every 500 ms after a successful DCTC reply until progress reaches 100;
	 * then it replaces the loading dialog with a success dialog, and any value above 100 gives the
	 * error dialog instead.
	 */
	private Handler counthandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(SyncProcess.getProcess()<100){
				counthandler.sendEmptyMessageDelayed(0, 500);
			}else if(SyncProcess.getProcess()==100){
				if(loaddialog!=null){
					loaddialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
				View view=LayoutInflater.from(MenuActivity.this).inflate(R.layout.item_menu_cuicaiok, null);
				TextView item_menu_dialog_tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
				item_menu_dialog_tv.setText(getResources().getString(R.string.mymenu_checkoutbillok));
				builder.setView(view);
				xdokdialog=builder.create();
				xdokdialog.show();
				// xdokdialog is set here, so the timer's finish will also reload the list.
				new TimeCount(2000, 1000).start();
			}else{
				if(loaddialog!=null){
					loaddialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
				View view=LayoutInflater.from(MenuActivity.this).inflate(R.layout.item_menu_cuicaiok, null);
				ImageView item_menu_dialog_iv=(ImageView) view.findViewById(R.id.item_menu_dialog_iv);
				TextView item_menu_dialog_tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
				item_menu_dialog_iv.setBackgroundResource(R.drawable.emicrodialogerror);
				item_menu_dialog_tv.setText(getResources().getString(R.string.mymenu_checkoutbillerror));
				builder.setView(view);
				xdokdialog=builder.create();
				xdokdialog.show();
				new TimeCount(2000, 1000).start();
			}
		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		skipUnlock=false;
		if(menuAdapter!=null){
			reGetData();
		}
		
		// Locks the table on the server (IsLocked 1) each time the screen returns to the
		// foreground; the request text ends with the <EOF> marker.
		String SDJSStr="{'CMD':'SDJS','CONTENT':{'DeviceCode':'"+MyApplication.macId+"','MhtTableCode':'"+ModelBase.db.findById(tableId, MHTTable.class).getCode()+"','IsLocked':1}}<EOF>";
		MyApplication.CallServer(SDJSStr, menuHandler);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends the unlock only when the local table record is marked locked.
		if (ModelBase.db.findById(tableId, MHTTable.class).getIsLocked()) {
			String SDJSStr="{'CMD':'SDJS','CONTENT':{'DeviceCode':'"
						+MyApplication.macId+"','MhtTableCode':'"
						+ModelBase.db.findById(tableId, MHTTable.class).getCode()+"'"
						+",'IsLocked':0}}<EOF>";
			MyApplication.CallServer(SDJSStr, menuHandler);
		}
		// Drops queued replies and pending progress polls so none run after the activity is gone.
		if (menuHandler != null) {
			menuHandler.removeCallbacksAndMessages(null);
			menuHandler = null;
		}
		if (counthandler != null) {
			counthandler.removeCallbacksAndMessages(null);
			counthandler = null;
		}
	}
	
	/**
	 * Runs on the thread whose looper it is built with; the no-argument form uses the creating
	 * thread's looper, here the UI thread.
	 */
	public class MenuHandler extends Handler {
		public MenuHandler() {
		}

		public MenuHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 结账 DCTC
				case URIL.DCTC:
					DCTCCallBack(msg.obj);
					break;
				// 退菜个数变更记录 TC
				case URIL.TC:
					TCCallBack(msg.obj);
					break;
				// 赠菜个数变更记录 ZC
				case URIL.ZC:
					ZCCallBack(msg.obj);
					break;
			}
		}
	}
	
	AlertDialog zcdialog=null;
	/**
	 * Parses the reply text and checks its state field: SUCCESS shows the give-ok dialog, anything
	 * else the error icon and text. Either way the list is refreshed and the two-second close
	 * timer started. Unparseable replies only print a stack trace and show nothing.
	 */
	public void ZCCallBack(Object obj) {
		try {
			JSONObject object=new JSONObject(obj.toString());
			AlertDialog.Builder builder=new AlertDialog.Builder(MenuActivity.this);
			View view=LayoutInflater.from(MenuActivity.this).inflate(R.layout.item_menu_cuicaiok, null);
			if(object.getString("state").equals("SUCCESS")){
				TextView item_menu_dialog_tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
				item_menu_dialog_tv.setText(getResources().getString(R.string.menu_zengcaiok));
				builder.setView(view);
			}else{
				ImageView item_menu_dialog_iv=(ImageView) view.findViewById(R.id.item_menu_dialog_iv);
				TextView item_menu_dialog_tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
				item_menu_dialog_iv.setBackgroundResource(R.drawable.emicrodialogerror);
				item_menu_dialog_tv.setText(getResources().getString(R.string.menu_zengcaierror));
				builder.setView(view);
			}
			builder.setInverseBackgroundForced(true);
			zcdialog=builder.create();
			zcdialog.show();
			reGetData();
			new TimeCount(2000, 1000).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On SUCCESS shows a loading dialog and starts the counthandler polling that later decides the
	 * outcome; otherwise shows the checkout error dialog right away.
	 */
	public void DCTCCallBack(Object obj) {
		try {
			JSONObject object=new JSONObject(obj.toString());
			if(object.getString("state").equals("SUCCESS")){
				AlertDialog.Builder builder=new AlertDialog.Builder(MenuActivity.this);
				View dialogView=LayoutInflater.from(MenuActivity.this).inflate(R.layout.dialog_loading, null);
				builder.setView(dialogView);
				loaddialog=builder.create();
				loaddialog.show();
				counthandler.sendEmptyMessageDelayed(0, 500);
			}else{
				AlertDialog.Builder builder=new AlertDialog.Builder(MenuActivity.this);
				View view=LayoutInflater.from(MenuActivity.this).inflate(R.layout.item_menu_cuicaiok, null);
				ImageView item_menu_dialog_iv=(ImageView) view.findViewById(R.id.item_menu_dialog_iv);
				TextView item_menu_dialog_tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
				item_menu_dialog_iv.setBackgroundResource(R.drawable.emicrodialogerror);
				item_menu_dialog_tv.setText(getResources().getString(R.string.mymenu_checkoutbillerror));
				builder.setView(view);
				dctcerrordialog=builder.create();
				dctcerrordialog.show();
				new TimeCount(2000, 1000).start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as ZCCallBack for return replies, with the return strings and tcdialog.
	 */
	public void TCCallBack(Object obj) {
		try {
			JSONObject object=new JSONObject(obj.toString());
			AlertDialog.Builder builder=new AlertDialog.Builder(MenuActivity.this);
			View view=LayoutInflater.from(MenuActivity.this).inflate(R.layout.item_menu_cuicaiok, null);
			if(object.getString("state").equals("SUCCESS")){
				TextView item_menu_dialog_tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
				item_menu_dialog_tv.setText(getResources().getString(R.string.menu_tuicaiok));
				builder.setView(view);
			}else{
				ImageView item_menu_dialog_iv=(ImageView) view.findViewById(R.id.item_menu_dialog_iv);
				TextView item_menu_dialog_tv=(TextView) view.findViewById(R.id.item_menu_dialog_tv);
				item_menu_dialog_iv.setBackgroundResource(R.drawable.emicrodialogerror);
				item_menu_dialog_tv.setText(getResources().getString(R.string.menu_tuicaierror));
				builder.setView(view);
			}
			tcdialog=builder.create();
			tcdialog.show();
			new TimeCount(2000, 1000).start();
			reGetData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getServerId(String mSs){
		return mSs;
	}
	
	Boolean TTAg=false;
	@Override
	protected void onPause() {
		super.onPause();
		// Unlocks the table on the server whenever the screen leaves the foreground, unless
		// skipUnlock is set.
		if(!skipUnlock){
			String SDJSStr="{'CMD':'SDJS','CONTENT':{'DeviceCode':'"+MyApplication.macId+"','MhtTableCode':'"+ModelBase.db.findById(tableId, MHTTable.class).getCode()+"','IsLocked':0}}<EOF>";
			MyApplication.CallServer(SDJSStr, menuHandler);
		}
	}
	
	/**
	 * Cleared in onResume; while true, onPause sends no unlock.
	 */
	private Boolean skipUnlock=false;
}
