/*
 * Shows a dialog-sized screen for choosing reject reasons plus optional free text. It loads
 * reasons of type '5' from the database into a grid adapter, which reports the current selection
 * back through ItemAccount as a map. Confirm joins the selected values and the trimmed text with
 * commas and returns them under "result" with RESULT_OK. Cancel finishes without setting a result.
 * onAttachedToWindow centers the window and sizes it from the screen metrics.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.obmenia.mhtpad.R;
import com.obmenia.model.ModelBase;
import com.obmenia.model.RejectReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Takeorder_OrjectRejectActivity extends Activity implements TakeOrder_OrjectReason_Adapter.ItemListenerCallBack, View.OnClickListener {
    private TakeOrder_OrjectReason_Adapter mRejectAdapter = null;
    List<String> reasons = new ArrayList<>();
    private GridView takeorder_details_specialgridview = null;
    private EditText takeorder_selectreject_contextet = null;
    private Button takeorder_selectreject_makesure = null;
    private Button takeorder_selectreject_cancle = null;
    /**
     * Replaced wholesale by each ItemAccount call. As a HashMap, its iteration order and so the
     * joined order need not match the grid order.
     */
    private HashMap<Long, String> mMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_takeorder_selectreject);
        initView();
        setListen();
    }

    private void initView() {
        takeorder_details_specialgridview = (GridView) findViewById(R.id.takeorder_details_specialgridview);
        takeorder_selectreject_contextet = (EditText) findViewById(R.id.takeorder_selectreject_contextet);
        takeorder_selectreject_makesure = (Button) findViewById(R.id.takeorder_selectreject_makesure);
        takeorder_selectreject_cancle = (Button) findViewById(R.id.takeorder_selectreject_cancle);
    }

    private void setListen() {
        takeorder_selectreject_makesure.setOnClickListener(this);
        takeorder_selectreject_cancle.setOnClickListener(this);
        List<RejectReason> mRejectReasons = ModelBase.db.findAllByWhere(RejectReason.class, " rejectReasonType ='5' ");
        // The adapter is created only when reasons exist; with none the grid stays empty and
        // confirm returns just the typed text.
        if (mRejectReasons.size() > 0) {
            for (RejectReason mRejectReason : mRejectReasons) {
                reasons.add(mRejectReason.getReason());
            }
            mRejectAdapter = new TakeOrder_OrjectReason_Adapter(this, reasons,this);
            takeorder_details_specialgridview.setAdapter(mRejectAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.takeorder_selectreject_makesure) {
            StringBuilder mBuilder = new StringBuilder();
            // Each value is appended with a trailing comma and the last character is then removed,
            // e.g. values A and B give "A,B," and then "A,B".
            Iterator iter = mMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object val = entry.getValue();
                mBuilder.append(val + ",");
            }
            if (mBuilder.length() > 0) {
                mBuilder.delete(mBuilder.length() - 1, mBuilder.length());
            }
            // The text is trimmed for the emptiness check and when added. With reasons A,B and
            // text " x ", the result is "A,B,x"; whitespace-only text adds nothing.
            if (!TextUtils.isEmpty(takeorder_selectreject_contextet.getText().toString().trim())) {
                if (mBuilder.length() > 0) {
                    mBuilder.append("," + takeorder_selectreject_contextet.getText().toString().trim());
                } else {
                    mBuilder.append(takeorder_selectreject_contextet.getText().toString().trim());
                }
            }
            // With no reasons selected and blank text, the result is the empty string, not null.
            Intent mIntent = new Intent();
            Bundle mBundle = new Bundle();
            mBundle.putString("result", mBuilder.toString());
            mIntent.putExtras(mBundle);
            setResult(RESULT_OK, mIntent);
            finish();
        } else if (v.getId() == R.id.takeorder_selectreject_cancle) {
            // No setResult is called here, so the caller receives Activity's default
            // RESULT_CANCELED with no data.
            finish();
        }
    }

    @Override
    public void ItemAccount(HashMap<Long, String> map) {
        // The adapter's map is stored as given, so later changes the adapter makes to that same
        // map are seen at confirm time.
        mMap = map;
    }

    // Centers the dialog-style window and sizes it relative to the screen
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = this.getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) decorView.getLayoutParams();
        wlp.gravity = Gravity.CENTER;
        // Integer division happens before multiplying: a height of 1080 gives 270*3 = 810 and a
        // width of 1920 gives 320*5 = 1600.
        wlp.height = getScreenHeight(this) / 4 * 3;
        wlp.width = getScreenWidth(this) / 6 * 5;
        getWindowManager().updateViewLayout(decorView, wlp);
    }

    /**
     * Reads the default display's pixel metrics; getScreenWidth does the same and returns
     * widthPixels.
     */
    public int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }
}
