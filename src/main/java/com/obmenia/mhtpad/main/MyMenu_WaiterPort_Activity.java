/*
 * Shows a centered, dialog-sized window with a cancel text and a button that goes on to table
 * selection. The button opens SelectTableActivity when MyApplication.mUserName is non-empty;
 * otherwise it opens LoginActivity with the boolean extra "tag" set to true. Both paths then close
 * this window. onAttachedToWindow sizes the window from the screen's pixel metrics.
 */
package com.obmenia.mhtpad.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.start.LoginActivity;
import com.obmenia.mhtpad.start.MyApplication;

public class MyMenu_WaiterPort_Activity extends Activity implements View.OnClickListener{

	private TextView mymenu_waiterport_finishtv = null; // 取消tv
	private Button mymenu_waiterport_submitbtn = null; //选择桌台btn
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymenu_waiterport);
		initView();
		setListen();
	}

	private void initView() {
		mymenu_waiterport_finishtv = (TextView) findViewById(R.id.mymenu_waiterport_finishtv);
		mymenu_waiterport_submitbtn = (Button) findViewById(R.id.mymenu_waiterport_submitbtn);
	}
	
	private void setListen() {
		mymenu_waiterport_finishtv.setOnClickListener(this);
		mymenu_waiterport_submitbtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mymenu_waiterport_finishtv:
			this.finish();
			break;
		// Both branches call finish, so this window is removed from the back stack and pressing
		// back on the next screen does not return here.
		case R.id.mymenu_waiterport_submitbtn:
			//如果用户已经登陆
			if(!TextUtils.isEmpty(MyApplication.mUserName)){
				startActivity(new Intent(MyMenu_WaiterPort_Activity.this,SelectTableActivity.class));
			}else{
				Intent intent = new Intent(MyMenu_WaiterPort_Activity.this,LoginActivity.class);
				intent.putExtra("tag", true);
				startActivity(intent);
			}
			this.finish();
			break;
		
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 给窗口布局设置宽高
		View decor = getWindow().getDecorView();
		// The decor view's layout params are cast to window params and edited in place, then
		// applied again through updateViewLayout.
		WindowManager.LayoutParams l = (WindowManager.LayoutParams) decor.getLayoutParams();
		l.gravity = Gravity.CENTER ;
		// Integer division comes first: a 1920-pixel-high screen gives 1920/3*2 + 20 = 1300, and
		// 1000 pixels gives 333*2 + 20 = 686.
		l.height = getScreenHeight(MyMenu_WaiterPort_Activity.this)/3*2 + 20;
		// The width is a third of the screen plus 50 pixels, e.g. 1080/3 + 50 = 410.
		l.width = getScreenWidth(MyMenu_WaiterPort_Activity.this)/3 + 50;
		getWindowManager().updateViewLayout(decor, l);
	}

	/**
	 * 获取屏幕高度
	 */
	public int getScreenHeight(Context c) {
	    // Both helpers read the default display's metrics afresh on each call and return raw
	    // pixels.
	    WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(outMetrics);
	    return outMetrics.heightPixels;
	}

	/**
	 * 获取屏幕宽度
	 */
	public int getScreenWidth(Context c) {
	    WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(outMetrics);
	    return outMetrics.widthPixels;
	}

	
}
