/*
 * Asks for a positive number in a centered, dialog-styled window and returns it to the caller. On
 * confirm, the trimmed text must match a plain decimal pattern and be greater than zero. It then
 * goes back as the string extra "returnsum" with RESULT_OK, and the window closes. Bad input shows
 * a toast and keeps the window open. Cancel closes it without setting a result, which Android
 * reports as RESULT_CANCELED.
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
import android.widget.EditText;
import android.widget.Toast;

import com.obmenia.mhtpad.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectDialogActivity extends Activity implements View.OnClickListener{
	
	private EditText select_dialog_reasonet = null; // 输入数量
	private Button select_dialog_cancle = null; // 取消
	private Button select_dialog_makesure = null; // 确认
	
	private int i = 1;
	private int type = 0;
	private Double dSum = 0.0;
	private String mBillProductId = "";
	
	Boolean mTag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectdialog_dialog);
		initView();
		setListener();
	}

	private void initView() {
		//获取控件
		select_dialog_reasonet = (EditText) findViewById(R.id.select_dialog_reasonet);
		select_dialog_cancle = (Button) findViewById(R.id.select_dialog_cancle);
		select_dialog_makesure = (Button) findViewById(R.id.select_dialog_makesure);
	}

	private void setListener() {
		select_dialog_cancle.setOnClickListener(this);
		select_dialog_makesure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_dialog_cancle: // 取消
			finish();
			break;
		case R.id.select_dialog_makesure: // 确认
			String  strnumber = select_dialog_reasonet.getText().toString().trim();
			Intent intent = new Intent() ;
			// Accepts digits with an optional fraction, no sign and no leading zero followed by
			// another digit. "12", "0.5" and "3.25" pass; "05", ".5", "1." and "-2" fail.
			Pattern p = Pattern.compile("^(?!0\\d)\\d+(\\.\\d+)?$");  
	        Matcher m = p.matcher(strnumber);  
			// The empty check runs first. "0" and "0.00" still match the pattern, so the > 0 test
			// is what rejects them.
			if(TextUtils.isEmpty(strnumber) || !m.matches() || Double.valueOf(strnumber) <= 0){
				Toast.makeText(SelectDialogActivity.this,getResources().getString(R.string.takeorder_inputiserror), Toast.LENGTH_SHORT).show();
			}else{
				// The trimmed text is sent rather than a parsed number, so the receiving screen
				// must parse it.
				intent.putExtra("returnsum", strnumber);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 给窗口布局设置宽度
		View decor = getWindow().getDecorView();
		WindowManager.LayoutParams l = (WindowManager.LayoutParams) decor.getLayoutParams();
		l.gravity = Gravity.CENTER;
		// Only the width is set, to a third of the screen plus 40 pixels (1080 gives 400); the
		// height stays as laid out.
		l.width = getScreenWidth(SelectDialogActivity.this)/3 + 40;
		getWindowManager().updateViewLayout(decor, l);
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
