/*
 * Shows a small, centered, dialog-like screen for choosing how many portions of one bill product
 * to give away or return. onCreate reads type, mBillProductId and dSum from the launching intent
 * before initView and setListener run, because initView picks the title and reason field by type
 * and the counter is checked against dSum. The plus and minus buttons move the counter i between 1
 * and dSum. Confirm hands back the count, the product id, a return type and, for returns, the
 * reason through setResult. A return with an empty reason instead shows a reminder dialog that
 * TimeCount closes after two seconds.
 */
package com.obmenia.mhtpad.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;

public class MenuDialogActivity extends Activity implements View.OnClickListener{
	private TextView menu_dialog_title = null;
	private TextView menu_dialog_sumtv = null;
	private TextView menu_dialog_reason= null;
	private ImageView menu_dialog_sub= null;
	private ImageView menu_dialog_plus= null;
	private Button menu_dialog_cancle= null;
	private Button menu_dialog_makesure= null;
	private EditText menu_dialog_reasonet= null;
	/**
	 * Portion counter shown in menu_dialog_sumtv; it starts at 1 and changes only through
	 * changeSumtv.
	 */
	private int i=1;
	private int type = 0;
	/**
	 * Highest count the user may pick, taken from the intent's dSum extra.
	 */
	private Double dSum = 0.0;
	private String mBillProductId = "";
	Boolean mTag = false;
	/**
	 * The reminder dialog is kept in a field so that TimeCount can dismiss it.
	 */
	AlertDialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_dialog);
		Intent mIntent = getIntent();
		if(mIntent != null){
			//类型 -1:未知  1:赠菜  其它:退菜
			type= mIntent.getIntExtra("type", -1);
			if(type==-1){
				//异常
				Toast.makeText(this, getResources().getString(R.string.menu_dataiserrorsooperationerror), Toast.LENGTH_SHORT).show();
				finish();
			}
			
			mBillProductId = mIntent.getStringExtra("mBillProductId");
			// dSum defaults to 0 when absent, and then the counter can never grow because 1+1
			// exceeds it.
			dSum = mIntent.getDoubleExtra("dSum", 0);
			Log.i("TAG:TAG:GGG+", dSum+"===");
		}
		initView();
		setListener();
	}
	/**
	 * 初始化VIew
	 */
	private void initView() {
		menu_dialog_title = (TextView) findViewById(R.id.menu_dialog_title);
		menu_dialog_sumtv = (TextView) findViewById(R.id.menu_dialog_sumtv);
		menu_dialog_reason= (TextView) findViewById(R.id.menu_dialog_reason);
		menu_dialog_sub= (ImageView) findViewById(R.id.menu_dialog_sub);
		menu_dialog_plus= (ImageView) findViewById(R.id.menu_dialog_plus);
		menu_dialog_reasonet= (EditText) findViewById(R.id.menu_dialog_reasonet);
		menu_dialog_cancle= (Button) findViewById(R.id.menu_dialog_cancle);
		menu_dialog_makesure= (Button) findViewById(R.id.menu_dialog_makesure);
		// Gifts need no reason, so the reason label and field are hidden; every other type shows
		// them.
		if(type==1){
			menu_dialog_title.setText(getResources().getString(R.string.menu_zengcai));
			menu_dialog_reason.setVisibility(View.GONE);
			menu_dialog_reasonet.setVisibility(View.GONE);			
		}else{
			menu_dialog_title.setText(getResources().getString(R.string.menu_tuicai));
			menu_dialog_reason.setVisibility(View.VISIBLE);
			menu_dialog_reasonet.setVisibility(View.VISIBLE);	
		}
		// The starting count 1 is written only when at least one portion is available.
		if(i<=dSum)
		menu_dialog_sumtv.setText(String.valueOf(i));
	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		menu_dialog_sub.setOnClickListener(this);
		menu_dialog_plus.setOnClickListener(this);
		menu_dialog_cancle.setOnClickListener(this);
		menu_dialog_makesure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_dialog_plus:
			changeSumtv(true);
			break;
		case R.id.menu_dialog_sub:
			changeSumtv(false);
			break;
		case R.id.menu_dialog_makesure:
			String mString = menu_dialog_reasonet.getText().toString().trim();
			
			Intent mIntent = new Intent();
			// The count is parsed back from the shown text rather than read from i.
			Double count = Double.valueOf(menu_dialog_sumtv.getText().toString());
			mIntent.putExtra("returnsum", count);
			mIntent.putExtra("returnmBillProductId", mBillProductId);
			
			if(type==1){
				//赠菜 
				if(count <= dSum){
					//Ok
					mIntent.putExtra("returntype", 1);
					setResult(RESULT_OK, mIntent);	
					finish();
				}else{
					//异常
					finish();
				}
			}else{
				//退菜
				if(!TextUtils.isEmpty(mString)){
					if(count <= dSum){
						//Ok
						mIntent.putExtra("returntype", 2);
						mIntent.putExtra("returnreason", mString);
						setResult(RESULT_OK, mIntent);			
						finish();
					}else{
						//异常
						finish();
					}
				}else{
					//提醒用户先填写退菜原因
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					View view= LayoutInflater.from(this).inflate(R.layout.item_menu_cuicaiok, null);
					ImageView dialog_imageView = ((ImageView) view.findViewById(R.id.item_menu_dialog_iv)); 
					TextView dialog_textView = ((TextView) view.findViewById(R.id.item_menu_dialog_tv));
					dialog_imageView.setBackgroundResource(R.drawable.emicrodialogerror);
					dialog_textView.setText(getResources().getString(R.string.menu_pleaseinputtuicaireason));
					builder.setView(view);
					dialog = builder.create();
					dialog.show();
					// Counts 2000 ms in 1000 ms ticks; only onFinish does anything, closing the
					// reminder.
					TimeCount timeCount = new TimeCount(2000, 1000);// 构造CountDownTimer对象
					timeCount.start();
				}
			}
			break;
		case R.id.menu_dialog_cancle:
			finish();
			break;

		default:
			break;
		}
		
	}
	/**
	 * 修改份数
	 */
	public void changeSumtv(Boolean Tag){
		//Tag:
		//		 ture [加]
		// 		 false[减]
		if(Tag){
			//份数加
			// the next whole count must still fit in dSum, e.g. 2.5 allows 2 but not 3
			if(i+1<=dSum){
				i+=1;
				menu_dialog_sumtv.setText(String.valueOf(i));
			}
		}else{
			//份数减
			if(i>1&&i<=dSum){
				i-=1;
				menu_dialog_sumtv.setText(String.valueOf(i));
			}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		View decorView = window.getDecorView();
		WindowManager.LayoutParams layoutParams2 = (WindowManager.LayoutParams) decorView.getLayoutParams();
		layoutParams2.gravity = Gravity.CENTER;
		// Centers the window at a third of the screen width plus 40 px, e.g. a 1200 px wide screen
		// gives 440 px.
		layoutParams2.width = getScreenWidth(MenuDialogActivity.this)*1/3+40;
		getWindowManager().updateViewLayout(decorView, layoutParams2);
	}
	
	/**
	 * Reads the default display's width in pixels through the window service.
	 */
	public int getScreenWidth(Context context){
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(outMetrics);
	    return outMetrics.widthPixels; 
	}
	
	/**
	 * Dismisses the reminder dialog when the countdown ends; onTick does nothing.
	 */
	public class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// the screen's dialog went with it
			if(isDestroyed()) return;
			if(dialog!=null){
				dialog.dismiss();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
		}
	}
}
