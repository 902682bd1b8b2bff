/*
 * Shows a dialog-sized screen for adding one product to a bill or editing an existing bill line,
 * then writes a MhtBillProduct row through ModelBase.db. onCreate reads the intent extras, where
 * the boolean "ttt" tells a new line from an edit. initView then fills the name, price label,
 * image and quantity, getView builds the optional unit and taste choosers, and setListener wires
 * the clicks. The price label is shared state: ItemCheck and the price dialog rewrite it, and the
 * confirm click parses the price back out of it. Rejection text and a typed quantity come back
 * from other screens through onActivityResult.
 */
package com.obmenia.mhtpad.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.Unit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.FinalDb;

public class  TakeOrder_Select_Activity extends Activity implements View.OnClickListener,TakeOrder_bottom_Adapter.ItemListenerCheckBack{

	private TextView takeorder_select_name = null;
	private TextView takeorder_select_money = null;
	private TextView takeorder_select_sub = null;
	private TextView takeorder_select_plus = null;
	private TextView takeorder_selectaddrejtv = null;
	private TextView takeorder_select_allrejecttv = null;
	private TextView takeorder_select_detailstv = null;
	private TextView takeorder_select_sumtv = null;
	private Button takeorder_select_makesure = null;
	private Button takeorder_select_cancle = null;
	private GridView takeorder_select_unitgridview = null;
	private GridView takeorder_select_tastgridview = null;
	private LinearLayout takeorder_select_linearlayout1 = null;
	private LinearLayout takeorder_select_linearlayout2 = null;
	private ImageView takeorder_select_imgiv = null;
	private Bitmap bitmap = null;
	Boolean mTag = false;
	 Boolean mTag1 = false;
	 /**
	  * True when the intent asks for a new line; false means the screen edits the bill line named
	  * by mBillProductId.
	  */
	 Boolean isNewLine = false;
	 TakeOrder_Select_Adapter mTastesAdapter = null;
	 TakeOrder_bottom_Adapter mUnitAdapter = null;
     List<String> unitNames = new ArrayList<String>();
     List<String> tasteNames = new ArrayList<String>();
     HashMap<String, String> unitIds = new HashMap<String, String>();
     /**
      * Quantity being ordered: it starts at 1.0 for a new line, is replaced by the stored quantity
      * on edit, and is the value the confirm step saves.
      */
     Double dPiece = 1.0;
     String billid,productid,tastes,name,details,imagename,mBillProductId;
     Double price;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeorder_select); 
		Intent intent=getIntent();
		if(intent!=null){
			isNewLine=intent.getBooleanExtra("ttt",false);
			 billid=intent.getStringExtra("billid");
			 productid=intent.getStringExtra("productid");
			 tastes=intent.getStringExtra("tastes");
			 name=intent.getStringExtra("name");
			 imagename=intent.getStringExtra("imagename");
			 details=intent.getStringExtra("details");
			 price=intent.getDoubleExtra("price",0.0);
			 // Only an edit needs the existing line's id; a new line gets a fresh UUID at confirm
			 // time.
			 if(!isNewLine){
				 mBillProductId=intent.getStringExtra("mBillProductId");
			 }
			
		}else{
			finish();
		}
		initView();
        getView();
		
		setListener();
	}

	private void initView() {
		takeorder_select_name = (TextView) this.findViewById(R.id.takeorder_select_name);
		takeorder_select_money = (TextView) this.findViewById(R.id.takeorder_select_money);
		takeorder_select_sumtv = (TextView) this.findViewById(R.id.takeorder_select_sumtv);
		takeorder_selectaddrejtv = (TextView) this.findViewById(R.id.takeorder_selectaddrejtv);
		takeorder_select_allrejecttv = (TextView) this.findViewById(R.id.takeorder_select_allrejecttv);
		takeorder_select_detailstv = (TextView) this.findViewById(R.id.takeorder_select_detailstv);
		takeorder_select_makesure = (Button) this.findViewById(R.id.takeorder_select_makesure);
		takeorder_select_cancle = (Button) this.findViewById(R.id.takeorder_select_cancle);
		takeorder_select_unitgridview = (GridView) this.findViewById(R.id.takeorder_select_unitgridview);
		takeorder_select_tastgridview = (GridView) this.findViewById(R.id.takeorder_select_tastgridview);
		takeorder_select_linearlayout1 = (LinearLayout) this.findViewById(R.id.takeorder_select_linearlayout1);
		takeorder_select_linearlayout2 = (LinearLayout) this.findViewById(R.id.takeorder_select_linearlayout2);
		takeorder_select_sub = (TextView) this.findViewById(R.id.takeorder_select_sub);
		takeorder_select_plus = (TextView) this.findViewById(R.id.takeorder_select_plus);
		takeorder_select_imgiv = (ImageView) this.findViewById(R.id.takeorder_select_imgiv);
		takeorder_select_name.setText(name);
		takeorder_select_detailstv.setText(details);
		// The current-price label and edit icon appear only for a new line on a bill other than
		// MyApplication.mEmptyBill whose product has getIsCurrentPrice set. The confirm step
		// repeats this same test to decide whether to strip the suffix, so both tests must stay in
		// step. Example: price 12.5 gives "￥12.5 (时价)".
		if(isNewLine==true){
			if(!billid.equals(MyApplication.mEmptyBill.getBillId())){
				Product pt=ModelBase.db.findById(productid, Product.class);
				if( pt.getIsCurrentPrice()){
				
					takeorder_select_money.setText("￥"+price+" (时价)");
					takeorder_select_money.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.editpic, 0);
				
				}else{
					takeorder_select_money.setText("￥"+price);
				}
			}else{
				takeorder_select_money.setText("￥"+price);
			}
		}else{
			takeorder_select_money.setText("￥"+price);
		}
		// Falls back to the default drawable when there is no image name or the file under the
		// local emicropadpic folder cannot be decoded.
		if(!TextUtils.isEmpty(imagename)){
			if( getimage(MyApplication.local+"/emicropadpic/"+imagename)!=null){
			takeorder_select_imgiv.setImageBitmap(getimage(MyApplication.local+"/emicropadpic/"+imagename));
			}else{
				takeorder_select_imgiv.setBackgroundResource(R.drawable.defaultimg);
			}
		}else{
			takeorder_select_imgiv.setBackgroundResource(R.drawable.defaultimg);
		}
		if(isNewLine){
		takeorder_select_sumtv.setText(String.valueOf(dPiece));
		}else{
			// Editing loads the stored line, so the quantity starts from its saved value, shown
			// without decimals, and the confirm button gets its edit label.
			MhtBillProduct mp=ModelBase.db.findById(mBillProductId, MhtBillProduct.class);
			dPiece=mp.getQuantity();
			takeorder_select_sumtv.setText(String.valueOf(dPiece.intValue()));
			takeorder_select_makesure.setText(getResources().getString(R.string.takeorder_makesureedit));
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles the bitmap held in the field, which getimage sets to its latest sampled decode,
		// and clears the image view.
		if(bitmap!=null&&!bitmap.isRecycled()){
			bitmap.recycle();
			takeorder_select_imgiv .setImageBitmap(null);
			takeorder_select_imgiv =null;
			}
		System.gc();
	}

	private Bitmap getimage(String srcPath) {
		 BitmapFactory.Options newOpts = new BitmapFactory.Options();  
         // The first decode only reads the image size into newOpts, without allocating pixels.
         newOpts.inJustDecodeBounds = true;
         bitmap = BitmapFactory.decodeFile(srcPath,newOpts);//此时返回bm为空  
         newOpts.inJustDecodeBounds = false;  
         int w = newOpts.outWidth;  
         int h = newOpts.outHeight;  
         float hh = 800f;
         float ww = 480f;
         int be = 1;
         // Picks an integer sample size against a 480x800 box: a landscape image wider than 480 is
         // scaled by its width, and a portrait image taller than 800 by its height. Example:
         // 1920x1080 gives 1920/480 = 4, and 600x1600 gives 2; a square image keeps 1.
         if (w > h && w > ww) {   
         be = (int) (newOpts.outWidth / ww);  
         } else if (w < h && h > hh) {  
         be = (int) (newOpts.outHeight / hh);  
         }  
         if (be <= 0)  
        	 be = 1;  
         newOpts.inSampleSize = be;
         bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
         // A missing or unreadable file yields null, which initView treats as having no image.
         if(bitmap==null){
        	 return null;
         }
         return compressImage(bitmap);
	}
 private Bitmap compressImage(Bitmap image) {  
         
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        int options = 100;  
        // Starts at JPEG quality 100. While the output exceeds 100 KB, it recompresses and then
        // lowers quality by 10, so each retry uses the quality set by the previous pass and the
        // first retry repeats 100.
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);  
        while ( baos.toByteArray().length / 1024>100) {  
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos); 
            options -= 10;  
        }  
        // The reduced JPEG bytes are decoded back into a new Bitmap, which is what the image view
        // shows.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);  
}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
 
 /**
  * The unit chooser appears only when the product has more than one unit. unitIds maps a unit name to
  * its id, so two units with the same name share the later id.
  */
 private void getView() {
	 List<Unit> units = ModelBase.db.findAllByWhere(Unit.class, " productId='"+escapeSql(productid)+"' ");
			if(units!=null&&units.size()>1){
				for(Unit u:units){
					unitNames.add(u.getName());
					unitIds.put(u.getName(), u.getUnitId());
				}
			}
			if(unitNames.size()>1){
				takeorder_select_linearlayout1.setVisibility(LinearLayout.VISIBLE);
				mUnitAdapter = new TakeOrder_bottom_Adapter(this, unitNames,this);
				takeorder_select_unitgridview.setAdapter(mUnitAdapter);
				// The first unit starts out marked in the chooser.
				mUnitAdapter.changeState(0);
			}
		// Tastes arrive as one comma-separated string. An empty string leaves the taste panel
		// hidden, and "hot,mild" gives two choices with the first one preselected.
		String[] s = tastes.split(",");
		if(tastes.length()>0){
			for(int i=0;i<s.length;i++){
				tasteNames.add(s[i]);
			}
			takeorder_select_linearlayout2.setVisibility(LinearLayout.VISIBLE);
			mTastesAdapter = new TakeOrder_Select_Adapter(TakeOrder_Select_Activity.this, tasteNames);
			takeorder_select_tastgridview.setAdapter(mTastesAdapter);
			mTastesAdapter.changeState(0);
		}
}
	private void setListener() {
		takeorder_select_sub.setOnClickListener(this);
		takeorder_select_plus.setOnClickListener(this);
		takeorder_select_makesure.setOnClickListener(this);
		takeorder_selectaddrejtv.setOnClickListener(this);
		takeorder_select_cancle.setOnClickListener(this);
		takeorder_select_money.setOnClickListener(this);
		takeorder_select_sumtv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.takeorder_select_makesure://确认点单
			// Resolves the unit: the chosen unit by name and product when the unit chooser has a
			// position, otherwise the first unit stored for the product. Both lookups take element
			// 0, so the product needs at least one Unit row.
			Unit unit = null;
			if (mUnitAdapter != null) {
				if (mUnitAdapter.getPos() != -1) {
					unit = ModelBase.db.findAllByWhere(Unit.class, " name='" + escapeSql(unitNames.get(mUnitAdapter.getPos()))
							+ "' and productId='" + escapeSql(productid) + "'").get(0);
				} else {
					unit = ModelBase.db.findAllByWhere(Unit.class, " productId='" + escapeSql(productid) + "' ").get(0);
				}

			} else {
				unit = ModelBase.db.findAllByWhere(Unit.class, " productId='" + escapeSql(productid) + "' ").get(0);
			}
			MhtBillProduct mb = new MhtBillProduct();
			mb.setProductId(productid);
			// Reads the price back from the label by dropping the first character. For a
			// current-price product on a new line of a non-empty bill, it also drops the last five
			// characters, the " (时价)" suffix. Example: "￥12.5 (时价)" yields 12.5. Any change to the
			// label text must keep this shape.
			if(isNewLine==true){
				if(!billid.equals(MyApplication.mEmptyBill.getBillId())){
					Product pt=ModelBase.db.findById(productid, Product.class);
					if( pt.getIsCurrentPrice()){
						mb.setPrice(Double.valueOf(takeorder_select_money.getText().toString().substring(1, takeorder_select_money.getText().toString().length()-5)));
					}else{
						mb.setPrice(Double.valueOf(takeorder_select_money.getText().toString().substring(1, takeorder_select_money.getText().toString().length())));
					}
				}else{
					mb.setPrice(Double.valueOf(takeorder_select_money.getText().toString().substring(1, takeorder_select_money.getText().toString().length())));
				}
			}else{
				mb.setPrice(Double.valueOf(takeorder_select_money.getText().toString().substring(1, takeorder_select_money.getText().toString().length())));
			}
			
			mb.setUnitId(unit.getUnitId());
			// Without a taste chooser, the tastes field is left unset; with one, no selection
			// saves an empty string.
			if (mTastesAdapter != null) {
				if (mTastesAdapter.getPos() != -1) {
					mb.setTastes(tasteNames.get(mTastesAdapter.getPos()));
				}else{
					mb.setTastes("");
				}
			
			}
			
			mb.setSpecRequest(takeorder_select_allrejecttv.getText().toString().trim());
			// A new line gets a random UUID and is inserted. An edit reuses mBillProductId so
			// update overwrites that row, and it resets the row's add time and billed flag as
			// well.
			if(isNewLine){
				 mb.setBillProductId(UUID.randomUUID().toString());
			}else{
				mb.setBillProductId(mBillProductId);
			}
			
			mb.setIsBilled(false);
			mb.setAddTime(new Date());
			mb.setQuantity(dPiece);
			mb.setBillId(billid);
			mb.setProductCode(ModelBase.db.findById(productid, Product.class).getCode());
			if(isNewLine){
				ModelBase.db.save(mb);
			}
			else{
				ModelBase.db.update(mb);
			}
			// RESULT_OK tells the caller a line was saved; cancel finishes without setting a
			// result.
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		case R.id.takeorder_select_cancle:
			finish();
			break;
		case R.id.takeorder_select_sub://减一份
			// The minus button never takes the quantity below 1; plus has no upper limit.
			if (dPiece > 1.0) {
				dPiece -= 1;
				takeorder_select_sumtv.setText(String.valueOf(dPiece));
			}
			break;
		case R.id.takeorder_select_plus://加一份
			dPiece += 1;
			takeorder_select_sumtv.setText(String.valueOf(dPiece));
			break;
		case R.id.takeorder_selectaddrejtv://添加排斥
			// Request code 200 routes the returned rejection text into onActivityResult.
			Intent i = new Intent(TakeOrder_Select_Activity.this, Takeorder_OrjectRejectActivity.class);
			startActivityForResult(i, 200);
			break;
		case R.id.takeorder_select_sumtv://添加份数
			// Request code 30 routes the quantity typed in SelectDialogActivity into
			// onActivityResult.
			Intent sumIntent=new Intent(TakeOrder_Select_Activity.this,SelectDialogActivity.class);
			startActivityForResult(sumIntent, 30);
			break;
		case R.id.takeorder_select_money:
			// The price is editable only under the same current-price condition that initView and
			// the confirm step use.
			if(isNewLine==true){
				if(!billid.equals(MyApplication.mEmptyBill.getBillId())){
					Product pt=ModelBase.db.findById(productid, Product.class);
					if(pt.getIsCurrentPrice()){
						final AlertDialog.Builder builder = new AlertDialog.Builder(this);
						final Dialog loaddialog;
						View loadview = LayoutInflater.from(this).inflate(R.layout.item_change_billproductprice, null);
						final EditText et = (EditText) loadview.findViewById(R.id.item_dialog_reasonet);
						Button cancel = (Button) loadview.findViewById(R.id.item_dialog_cancle);
						Button ok = (Button) loadview.findViewById(R.id.item_dialog_makesure);
			            builder.setView(loadview);
			            builder.setInverseBackgroundForced(true); 
			            loaddialog = builder.create();
			            loaddialog.show();
			            
			            cancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								loaddialog.dismiss();
							}
						});
			            
			            ok.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try{
									// A value of zero or more is stored in price and written into
									// the label with the current-price suffix, so the confirm step
									// still strips it. A negative value shows a toast and keeps
									// the dialog open.
									if(Double.valueOf(et.getText().toString())>=0.0){
										  price=Double.valueOf(et.getText().toString());
										  takeorder_select_money.setText(getResources().getString(R.string.takeorder_pricepng)+price+getResources().getString(R.string.takeorder_nowpricetip));
										  takeorder_select_money.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.editpic, 0);
										  loaddialog.dismiss();
									}else{
										Toast.makeText(TakeOrder_Select_Activity.this, "价格不能为负！", Toast.LENGTH_SHORT).show();
									}
								}catch(NumberFormatException e){
									// an empty or unfinished number: the dialog stays for a price
								}
								
							}
						});
					}
				}
				
			}
		default:
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, and other request codes, are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == 200) {
			String str = data.getExtras().getString("result");
			takeorder_select_allrejecttv.setText(str.toString());
		}else if(resultCode == Activity.RESULT_OK && requestCode == 30){
			String returnSum= data.getExtras().getString("returnsum");
			takeorder_select_sumtv.setText(returnSum);
			// The returned string also becomes the saved quantity, so it must parse as a number.
			dPiece=Double.valueOf(returnSum);
		}
	}

	


	@Override
	public void ItemCheck(int pos) {
		// Maps the chosen position to a unit name and the name to its id through unitIds, then
		// loads that Unit to show its price in the label.
		Unit u = ModelBase.db.findById(unitIds.get(unitNames.get(pos)), Unit.class);
		// a current-price label keeps its " (时价)" suffix, which the confirm step strips
		String tip = getResources().getString(R.string.takeorder_nowpricetip);
		String suffix = takeorder_select_money.getText().toString().endsWith(tip) ? tip : "";
		takeorder_select_money.setText(getResources().getString(R.string.takeorder_pricepng)+u.getPrice()+suffix);
		
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window win = getWindow();
		View decorView = win.getDecorView();
		android.view.WindowManager.LayoutParams localLayoutParams = (android.view.WindowManager.LayoutParams) decorView
				.getLayoutParams();
		// Centers the window (17 is Gravity.CENTER) and sizes it to three quarters of screen
		// height and six sevenths of screen width, dividing first. Example: a 1920x1200 screen
		// gives 1200/4*3 = 900 high and 1920/7*6 = 1644 wide.
		localLayoutParams.gravity = 17;
		localLayoutParams.height = getScreenHeight(this) / 4 * 3;
		localLayoutParams.width = getScreenWidth(this) / 7 * 6;
		WindowManager windowManager = getWindowManager();
		windowManager.updateViewLayout(decorView, localLayoutParams);
	}

	/**
	 * Returns the default display's full height in pixels, read from its DisplayMetrics.
	 */
	public int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

}
