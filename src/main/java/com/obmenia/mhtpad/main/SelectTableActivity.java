/*
 * Shows a centered window with dining areas in a list on the left and their tables in a grid on
 * the right, so the user can pick a table and a person count for the pending empty bill. Areas
 * come from the local database once, in initView. Tables are reloaded by getInfo, either for every
 * area or for the area chosen in singleCheck. ItemClick stores the picked grid position and fills
 * the person counter. The confirm button builds a 'DC' command string from the bill's
 * MhtBillProduct rows and passes it with stHandler to MyApplication.CallServer. A DC reply reaches
 * STCallBack through stHandler. allAreasShown decides which table list tablePosition indexes.
 */
package com.obmenia.mhtpad.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.base.SpUtil;
import com.obmenia.mhtpad.base.URIL;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MHTTableArea;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.network.Network;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 选择桌台界面
* */
public class SelectTableActivity extends Activity implements View.OnClickListener,
        MainLeftView_Adapter.SingleCheckCallBack, Item_MainTable_Adapter.ItemClickCallBack {


    //Handler匿名内部类，主线程
    public static Handler mainhandler;

    //左侧
    private ListView selecttable_arealv = null;
    /**
     * Loaded once in initView, in the same order as areaNames, so an area list position clicked in
     * singleCheck indexes this list directly.
     */
    private List<MHTTableArea> mHtTableAreas = null;//区域名称表
    private List<String> areaNames = new ArrayList<>();
    private MainLeftView_Adapter adapter = null;
    //右侧
    private GridView selecttable_gridview = null;
    /**
     * Tables of currentArea only, rebuilt on each getInfo(false) and read only while allAreasShown
     * is false.
     */
    private List<MHTTable> mMHTTables = null;//桌台信息表
    /**
     * Filled when the confirm button is pressed; STCallBack deletes these same rows after a
     * SUCCESS reply.
     */
    private List<MhtBillProduct> mhtBillProducts = null;//账单产品信息表
    private MHTTableArea currentArea = null;//当前区域
    private Item_MainTable_Adapter mAdapter = null;

    //头部
    private TextView selecttable_goback = null;
    private TextView selecttable_tablenametv = null;

    //底部
    private TextView selecttable_select_sumtv = null;//人数tv
    private TextView selecttable_select_sub = null;//人数减
    private TextView selecttable_select_plus = null;//人数加
    private CheckBox selecttable_allleft_tv = null;//所有位置
    private Button selecttable_makesurebill = null;//确定开台

    //所有区域的桌台
    List<MHTTable> allAreaTables = new ArrayList<MHTTable>();

    //Handler类模块全局对象

    SelectTableHandler stHandler = new SelectTableHandler();
    /**
     * Chooses which list tablePosition indexes: true means allAreaTables (tables of every area), false
     * means mMHTTables (tables of currentArea only). Every read of tablePosition checks this flag
     * first.
     */
    private Boolean allAreasShown = false;
    /**
     * Creation time of the screen in "yyyy-MM-dd HH:mm:ss", used as AddCheckDate for products that
     * carry none.
     */
    private String mXDTime = "";
    /**
     * -1 means no table is picked; the confirm button then only shows a toast. singleCheck resets
     * it, and so does getInfo when the mode changes.
     */
    int tablePosition = -1;
    int areaPosition = -1;
    boolean mTag = false;
    boolean mTakeTag = false;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecttable);

        //匿名内部类，交给主线程显示
        mainhandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    //获取桌台信息
                    case URIL.KTRefresh:
                        // Passing the current mode keeps tablePosition, because getInfo only
                        // resets it when the mode changes.
                        getInfo(allAreasShown);
                        break;
                    case URIL.Error:
                        Toast.makeText(SelectTableActivity.this, getString(R.string.start_index_linkerror), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // Captured once per creation, so every product without its own date gets this same time.
        mXDTime = getTime();
        initView();//初始化控件
        setListen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume with a connection reloads every area, which also leaves single-area mode and
        // drops a table picked there.
        if (!Network.isConnected) {
            Toast.makeText(SelectTableActivity.this, getResources().getString(R.string.start_index_linkerror), Toast.LENGTH_LONG).show();
        } else {
            getInfo(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mainhandler != null) {
            // Drops every pending message and callback so a queued refresh cannot run after the
            // activity is gone.
            mainhandler.removeCallbacksAndMessages(null);
            mainhandler = null;
        }
    }


    private void initView() {
        //左侧
        selecttable_arealv = findViewById(R.id.selecttable_arealv);
        //右侧
        selecttable_gridview = findViewById(R.id.selecttable_gridview);

        //头部
        selecttable_goback = findViewById(R.id.selecttable_goback);
        selecttable_tablenametv = findViewById(R.id.selecttable_tablenametv);

        //底部
        selecttable_select_sumtv = findViewById(R.id.selecttable_select_sumtv);
        selecttable_select_plus = findViewById(R.id.selecttable_select_plus);
        selecttable_select_sub = findViewById(R.id.selecttable_select_sub);
        selecttable_allleft_tv = findViewById(R.id.selecttable_allleft_tv);
        selecttable_makesurebill = findViewById(R.id.selecttable_makesurebill);

        //区域名称
        mHtTableAreas = ModelBase.db.findAll(MHTTableArea.class);
        // Each area adds one name, so list positions line up with mHtTableAreas.
        for (MHTTableArea area : mHtTableAreas) {
            areaNames.add(area.getName());
        }

        adapter = new MainLeftView_Adapter(SelectTableActivity.this, areaNames, SelectTableActivity.this);
        selecttable_arealv.setAdapter(adapter);
    }


    private void setListen() {
        //头部
        selecttable_goback.setOnClickListener(this);
        //所有位置
        selecttable_allleft_tv.setOnClickListener(this);
        //底部
        selecttable_select_plus.setOnClickListener(this);
        selecttable_select_sub.setOnClickListener(this);
        selecttable_makesurebill.setOnClickListener(this);

        //设置所有位置选中
        selecttable_allleft_tv.setChecked(true);

        // This activity is passed as the SingleCheckCallBack, so area clicks come back to
        // singleCheck.
        adapter = new MainLeftView_Adapter(SelectTableActivity.this, areaNames, SelectTableActivity.this);
        selecttable_arealv.setAdapter(adapter);
        // setChecked above only changes the box; it does not fire onClick, so the first load is
        // started here.
        getInfo(true);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            //所有位置
            case R.id.selecttable_allleft_tv:
                getInfo(true);
                break;
            //返回
            case R.id.selecttable_goback:
                finish();
                break;
            //确定开台
            case R.id.selecttable_makesurebill:
                if (tablePosition != -1) {
                    // Rows are those of MyApplication.mEmptyBill; they are kept in the field so
                    // STCallBack can delete them later.
                    mhtBillProducts = ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ='" + MyApplication.mEmptyBill.getBillId() + "' ");
                    StringBuilder productsbuilder = new StringBuilder();
                    for (MhtBillProduct mhtBillProduct : mhtBillProducts) {
                        String Taste = "";
                        String addCheckDate = "";
                        if (mhtBillProduct.getTastes() != null) {
                            Taste = mhtBillProduct.getTastes();
                        }

                        // A null or empty stored date falls back to mXDTime.
                        if (mhtBillProduct.getAddcheckdate() != null && mhtBillProduct.getAddcheckdate().length() != 0) {
                            addCheckDate = mhtBillProduct.getAddcheckdate();
                        } else {
                            addCheckDate = mXDTime;
                        }
                        // Each product ends with a comma. Text values go through JSONObject.quote,
                        // which wraps them in double quotes and escapes them, while UnitId and
                        // Quantity go in unquoted. For example code A1, unit 3 and quantity 2
                        // start as {'ProductCode':"A1",'UnitId':3,'Quantity':2.
                        productsbuilder.append(
                                "{'ProductCode':" + JSONObject.quote(mhtBillProduct.getProductCode()) + ","
                                        + "'UnitId':" + mhtBillProduct.getUnitId() + ","
                                        + "'Quantity':" + mhtBillProduct.getQuantity() + ""
                                        + ",'AddCheckDate':'" + addCheckDate + "'"
                                        + ",'BillProductStatus':" + 0 + ""
                                        + ",'Taste':" + JSONObject.quote(Taste)
                                        + ",'AliasesQuantity':1,"
                                        + " 'RejectReasonCode':[{"
                                        + "'RejectReasonCode':" + JSONObject.quote(mhtBillProduct.getSpecRequest())
                                        + "}]},"
                        );

                    }
                    //去掉末尾的逗号
                    StringBuilder pBuilder = productsbuilder.length() > 0
                            ? productsbuilder.delete(productsbuilder.length() - 1, productsbuilder.length())
                            : productsbuilder;
                    //判断是否为整个位置
                    if (allAreasShown) {
                        // The note comes from the MHTBill whose id equals the chosen table's
                        // tableid, and stays empty when there is none.
                        String mBillNote = "";
                        if (ModelBase.db.findById(allAreaTables.get(tablePosition).getTableid(), MHTBill.class) != null) {
                            mBillNote =
                                    ModelBase.db.findById(allAreaTables.get(tablePosition).getTableid(), MHTBill.class).getBillNote();
                        }

                        // Persons is taken as the counter text, and the product list is the
                        // builder with its last comma removed, or [] when the bill has no
                        // products.
                        String productsStr =
                                "{'CMD':'DC'," +
                                        "'CONTENT':{" +
                                        "'DeviceCode':'" + MyApplication.macId + "'," +
                                        "'MhtTableCode':'" + allAreaTables.get(tablePosition).getCode() + "'," +
                                        "'Persons':" + selecttable_select_sumtv.getText().toString() + "," +
                                        "'UserName':'" + MyApplication.mUserName + "'," +
                                        "'BillNote':" + JSONObject.quote(mBillNote) + "," +
                                        "'MhtBillProduct':[" + pBuilder.toString() + "]}}";

                        // The reply is expected on stHandler with what equal to URIL.DC, which
                        // routes it to STCallBack.
                        MyApplication.CallServer(productsStr, stHandler);
                        Log.i("TAG:AA", "==" + productsStr.toString());
                    } else {
                        // Same lookup as above, but indexing the single-area list.
                        String mBillNote = "";
                        if (ModelBase.db.findById(mMHTTables.get(tablePosition).getTableid(), MHTBill.class) != null) {
                            mBillNote =
                                    ModelBase.db.findById(mMHTTables.get(tablePosition).getTableid(), MHTBill.class).getBillNote();
                        }

                        // Same command as the all-areas branch, with the table code taken from
                        // mMHTTables.
                        String productsStr =
                                "{'CMD':'DC'," +
                                        "'CONTENT':{" +
                                        "'DeviceCode':'" + MyApplication.macId + "'," +
                                        "'MhtTableCode':'" + mMHTTables.get(tablePosition).getCode() + "'," +
                                        "'Persons':" + selecttable_select_sumtv.getText().toString() + "," +
                                        "'UserName':'" + MyApplication.mUserName + "'," +
                                        "'BillNote':" + JSONObject.quote(mBillNote) + "," +
                                        "'MhtBillProduct':[" + pBuilder.toString() + "]}}";

                        MyApplication.CallServer(productsStr, stHandler);
                        Log.i("TAG:AA", "==" + productsStr.toString());
                    }
                } else {
                    // Reached while tablePosition is -1, before any table has been clicked.
                    Toast.makeText(SelectTableActivity.this, getResources().getString(R.string.mymenu_pleasechangecantaitv), Toast.LENGTH_SHORT).show();
                }
                break;
            //人数+
            case R.id.selecttable_select_plus:
                changeSumtv(true);
                break;
            //人数-
            case R.id.selecttable_select_sub:
                changeSumtv(false);
                break;
            default:
                break;
        }
    }


    /**
     * changeSumtv
     * 点击加减改变人数
     *
     * @param mTag
     */
    public void changeSumtv(Boolean mTag) {
        // Parses the counter's current text, so the count lives only in that TextView.
        int sumtv = Integer.valueOf(selecttable_select_sumtv.getText().toString().trim());

        if (mTag) {
            // No upper bound, e.g. 9 becomes 10.
            sumtv = ++sumtv;
            selecttable_select_sumtv.setText(String.valueOf(sumtv));
        } else {
            // The count stops at zero: 1 becomes 0, and 0 stays 0.
            if (sumtv > 0) {
                sumtv = --sumtv;
                selecttable_select_sumtv.setText(String.valueOf(sumtv));
            }
        }
    }


    private void STCallBack(Object obj) {
        try {
            // The reply is read as JSON; "state" equal to "SUCCESS" means done, and any other
            // state shows the "content" text.
            JSONObject jobj = new JSONObject(obj.toString());
            Log.i("TAG:TTT",obj.toString());
            if (jobj.get("state").equals("SUCCESS")) {
                //消除产品id表
                for (int i = 0; i < mhtBillProducts.size(); i++) {
                    // Removes the rows loaded when the confirm button was pressed, one delete per
                    // row.
                    ModelBase.db.delete(mhtBillProducts.get(i));
                }

                // Without keep-login the stored user name and password are cleared after a
                // successful order.
                if (!MyApplication.mIsKeepLogin) {
                    MyApplication.mUserName = "";
                    MyApplication.mUserPwd = "";
                }

                //Toast显示
                Toast.makeText(SelectTableActivity.this, getResources().getString(R.string.mymenu_checkoutbillok), Toast.LENGTH_SHORT).show();

                //确定成功后保存消单成功标记
                new SpUtil(SelectTableActivity.this).setXDOK(true);


                // Closing here ends the flow; on failure the window stays open for another try.
                finish();
            } else {
                Toast.makeText(SelectTableActivity.this, jobj.get("content").toString(), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON, or lacks a key, is only logged, with no toast.
            e.printStackTrace();
        }
    }

    /**
     * getInfo
     * 获取桌台信息
     *
     * @param allAreas
     */
    public void getInfo(Boolean allAreas) {
        // A table picked in the other mode indexes the other list, so it is dropped.
        if (!allAreas.equals(allAreasShown)) tablePosition = -1;
        // For example a table picked at position 4 in single-area mode is cleared when
        // getInfo(true) runs, since position 4 would point elsewhere in allAreaTables.
        allAreasShown = allAreas;
        if (allAreas) {
            // Cleared first so repeated calls do not append the same tables twice.
            allAreaTables.clear();
            selecttable_allleft_tv.setChecked(true);
            // A fresh area adapter replaces the one whose changeState marked a chosen area.
            adapter = new MainLeftView_Adapter(SelectTableActivity.this, areaNames, SelectTableActivity.this);
            selecttable_arealv.setAdapter(adapter);
            for (MHTTableArea area : mHtTableAreas) {
                // Tables are joined in area order, so with areas of 3 and 4 tables, grid position
                // 4 is the second table of the second area.
                allAreaTables.addAll(ModelBase.db.findAllByWhere(MHTTable.class, " mhtTableAreaId='" + area.getTableAreaId() + "' "));
            }
            mAdapter = new Item_MainTable_Adapter(SelectTableActivity.this, allAreaTables, SelectTableActivity.this);
            selecttable_gridview.setAdapter(mAdapter);
        } else {
            selecttable_allleft_tv.setChecked(false);
            // currentArea is set only in singleCheck, just before this branch is reached. The
            // handler's reload with allAreasShown false also comes after such a selection.
            mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class, " mhtTableAreaId='" + currentArea.getTableAreaId() + "' ");
            mAdapter = new Item_MainTable_Adapter(SelectTableActivity.this, mMHTTables, SelectTableActivity.this);
            selecttable_gridview.setAdapter(mAdapter);
        }
    }

    @Override
    public void singleCheck(int position) {
        // The grid is about to be rebuilt for the new area, so any earlier table pick no longer
        // applies.
        areaPosition = position;
        tablePosition = -1;
        adapter.changeState(position);
        //赋值当前区域的ID
        currentArea = mHtTableAreas.get(areaPosition);
        getInfo(false);
    }

    @Override
    public void ItemClick(MHTTable mMHTTable, Boolean tag, int position, Boolean mIsDouble, Boolean isTake) {
        // The position indexes allAreaTables or mMHTTables, depending on allAreasShown.
        tablePosition = position;
        mAdapter.changeState(position);
        if (allAreasShown) {
            selecttable_tablenametv.setText(allAreaTables.get(tablePosition).getName());
            // Status 1 shows the table's own people count. Otherwise the persons of the first bill
            // for that tableId are shown, and the table count is the fallback when the query gives
            // null.
            if (allAreaTables.get(tablePosition).getTableStatus() == 1) {
                selecttable_select_sumtv.setText(String.valueOf(allAreaTables.get(tablePosition).getPeopleCount()));
            } else if (ModelBase.db.findAllByWhere(MHTBill.class, " tableId='" + allAreaTables.get(tablePosition).getTableid() + "' ") != null) {
                selecttable_select_sumtv.setText(String.valueOf(ModelBase.db.findAllByWhere(MHTBill.class, " tableId='" + allAreaTables.get(tablePosition).getTableid() + "' ").get(0).getPersons()));
            } else {
                selecttable_select_sumtv.setText(String.valueOf(allAreaTables.get(tablePosition).getPeopleCount()));
            }
        } else {
            selecttable_tablenametv.setText(mMHTTables.get(tablePosition).getName());

            // Same choice of person count as the all-areas branch, read from mMHTTables.
            if (mMHTTables.get(tablePosition).getTableStatus() == 1) {
                selecttable_select_sumtv.setText(String.valueOf(mMHTTables.get(tablePosition).getPeopleCount()));
            } else if (ModelBase.db.findAllByWhere(MHTBill.class, " tableId='" + mMHTTables.get(tablePosition).getTableid() + "' ") != null) {
                selecttable_select_sumtv.setText(String.valueOf(ModelBase.db.findAllByWhere(MHTBill.class, " tableId='" + mMHTTables.get(tablePosition).getTableid() + "' ").get(0).getPersons()));
            } else {
                selecttable_select_sumtv.setText(String.valueOf(mMHTTables.get(tablePosition).getPeopleCount()));
            }
        }
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window dialogWindow = getWindow();
        View decorView = dialogWindow.getDecorView();
        // Resizes the already attached window, so it runs here rather than in onCreate.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        // Integer math: a 1920 pixel height gives 1920 / 5 * 4 = 1536, and a 1080 pixel width
        // gives 1080 / 7 * 6 = 924.
        lp.height = getScreenHeight(SelectTableActivity.this) / 5 * 4;
        lp.width = getScreenWidth(SelectTableActivity.this) / 7 * 6;
        getWindowManager().updateViewLayout(decorView, lp);
    }

    /**
     * 获取屏幕高度
     */
    public int getScreenHeight(Context context) {
        // Reads the metrics of the default display through the WindowManager service.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * 获取屏幕宽度
     */
    public int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    private String getTime() {
        // The same pattern as AddCheckDate values read from the database.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }


    /**
     * Built by a field initializer while the activity is constructed, so its no-argument
     * constructor binds it to that thread's looper, and STCallBack can show toasts and call
     * finish.
     */
    public class SelectTableHandler extends Handler {
        public SelectTableHandler() {
            super();
        }

        public SelectTableHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // Only DC is handled; the mainhandler codes are not seen here.
            switch (msg.what) {
                // Only DC is handled here. Every other message is ignored.
                case URIL.DC:
                    STCallBack(msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

}
