/*
 * Shows the dining tables stored in the local database as a grid, next to a left list of table
 * areas. The grid shows either every area or one chosen area, narrowed by a status filter and a
 * seat-count filter. The two radio groups store their choice in tableStatus and peopleCount, and
 * each change reloads the grid through getInfo in the current mode. A tap on an area comes back
 * through singleCheck, which sets currentArea and switches to single-area mode; a tap on the
 * all-areas checkbox switches back. A tap on a grid cell comes back through ItemClick, which can
 * open MenuActivity for that table, while a static handler lets other code post a reload or close
 * request.
 */
package com.obmenia.mhtpad.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.base.URIL;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MHTTableArea;
import com.obmenia.model.ModelBase;
import com.obmenia.network.Network;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, MainLeftView_Adapter.SingleCheckCallBack, Item_MainTable_Adapter.ItemClickCallBack {
    private ListView main_arealv = null;//区域分布
    private List<MHTTableArea> mHtTableAreas = null;//餐桌区域
    /**
     * Names are added in the same order as mHtTableAreas, so a position from the area list indexes
     * both lists.
     */
    private List<String> areaNames = new ArrayList<String>();
    private MainLeftView_Adapter adapter = null;
    private GridView main_gridview = null;
    /**
     * Holds the tables of currentArea from the last single-area query; ItemClick reads it while
     * the checkbox is unchecked.
     */
    private List<MHTTable> mMHTTables = null;
    private MHTTableArea currentArea = null;
    private Item_MainTable_Adapter mAdapter = null;
    private RadioGroup main_deskstate_rg = null;
    private RadioGroup main_peoplesumstate_rg = null;
    private TextView main_goback = null;
    private CheckBox main_allleft_tv = null;
    /**
     * Current filters, where -1 means no filter. The radio groups set tableStatus to 1, 2 or 4 and
     * peopleCount to 2, 4, 6 or 8, where 8 matches eight or more seats.
     */
    private int tableStatus = -1, peopleCount = -1;
    /**
     * Holds the tables of every area from the last all-areas query, appended area by area in
     * mHtTableAreas order.
     */
    List<MHTTable> allAreaTables = new ArrayList<MHTTable>();
    /**
     * Remembers the last mode given to getInfo, so KTRefresh reloads the same mode.
     */
    private  Boolean allAreasShown=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display from dimming or locking while this activity is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // KTRefresh reloads the grid with the current mode and filters. Error closes this
        // screen.
        mainhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == URIL.KTRefresh) {
                    getInfo(allAreasShown, tableStatus, peopleCount);
                }else if (msg.what==URIL.Error){
                    MainActivity.this.finish();
                }

            }
        };
        initView();
        setListen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Network.isConnected is read on each resume; when it is false the screen shows the link
        // error toast and closes.
        if (!Network.isConnected) {
            Toast.makeText(this, getResources().getString(R.string.start_index_linkerror), Toast.LENGTH_LONG).show();
            finish();
        }
        // A missing user name also closes the screen, without a message.
        if (TextUtils.isEmpty(MyApplication.mUserName)){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static handler is cleared, so any other class that posts to mainhandler after this
        // finds null.
        if (null != mainhandler) {
            mainhandler.removeCallbacksAndMessages(null);
            mainhandler = null;
        }
        if (null != mAdapter) {
            mAdapter.clear();
            mAdapter=null;
        }
        System.gc();
    }

    /**
     * Static so other classes can post KTRefresh or Error to this screen; it is replaced in each
     * onCreate and cleared in onDestroy.
     */
    public static Handler mainhandler;
    private void initView() {
        main_arealv = (ListView) findViewById(R.id.main_arealv);
        main_gridview = (GridView) findViewById(R.id.main_gridview);
        main_goback = (TextView) findViewById(R.id.main_goback);
        main_allleft_tv = (CheckBox) findViewById(R.id.main_allleft_tv);
        main_deskstate_rg = (RadioGroup) findViewById(R.id.main_deskstate_rg);
        main_peoplesumstate_rg = (RadioGroup) findViewById(R.id.main_peoplesumstate_rg);
        // These first buttons are checked before setListen adds the listeners, so no query runs
        // here.
        main_deskstate_rg.check(R.id.main_deskstate_rb1);
        main_peoplesumstate_rg.check(R.id.main_peoplesumstate_rb1);
        // Every area is loaded once, and this order fixes the positions used by the area list,
        // singleCheck and the all-areas loop.
        mHtTableAreas = ModelBase.db.findAll(MHTTableArea.class);
        for (MHTTableArea area : mHtTableAreas) {
            areaNames.add(area.getName());
        }
        adapter = new MainLeftView_Adapter(MainActivity.this, areaNames, this);
        main_arealv.setAdapter(adapter);
    }

    private void setListen() {
        main_goback.setOnClickListener(this);
        main_allleft_tv.setOnClickListener(this);
        main_deskstate_rg
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup,
                                                 int checkedId) {
                        switch (checkedId) {
                            case R.id.main_deskstate_rb1:
                                tableStatus = -1;
                                getInfo(main_allleft_tv.isChecked(), tableStatus, peopleCount);
                                break;
                            case R.id.main_deskstate_rb2:
                                tableStatus = 1;
                                getInfo(main_allleft_tv.isChecked(), tableStatus, peopleCount);
                                break;
                            case R.id.main_deskstate_rb3:
                                tableStatus = 2;
                                getInfo(main_allleft_tv.isChecked(), tableStatus, peopleCount);
                                break;
                            case R.id.main_deskstate_rb4:
                                tableStatus = 4;
                                getInfo(main_allleft_tv.isChecked(), tableStatus, peopleCount);
                                break;

                            default:
                                break;

                        }
                    }
                });
        main_peoplesumstate_rg
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {
                        switch (checkedId) {
                            case R.id.main_peoplesumstate_rb1:
                                peopleCount = -1;
                                getInfo(main_allleft_tv.isChecked(), tableStatus, peopleCount);
                                break;
                            case R.id.main_peoplesumstate_rb2:
                                peopleCount = 2;
                                getInfo(main_allleft_tv.isChecked(), tableStatus, peopleCount);
                                break;
                            case R.id.main_peoplesumstate_rb3:
                                peopleCount = 4;
                                getInfo(main_allleft_tv.isChecked(), tableStatus, peopleCount);
                                break;
                            case R.id.main_peoplesumstate_rb4:
                                peopleCount = 6;
                                getInfo(main_allleft_tv.isChecked(), tableStatus, peopleCount);
                                break;
                            case R.id.main_peoplesumstate_rb5:
                                peopleCount = 8;
                                getInfo(main_allleft_tv.isChecked(), tableStatus, peopleCount);
                                break;

                            default:
                                break;

                        }
                    }
                });
        // Both buttons were already checked in initView, and RadioGroup ignores a check of the
        // button already checked, so no listener fires. The getInfo call at the end therefore does
        // the first load, in all-areas mode.
        main_deskstate_rg.check(R.id.main_deskstate_rb1);
        main_peoplesumstate_rg.check(R.id.main_peoplesumstate_rb1);
        main_allleft_tv.setChecked(true);
        adapter = new MainLeftView_Adapter(MainActivity.this, areaNames, this);
        main_arealv.setAdapter(adapter);
        getInfo(true, tableStatus, peopleCount);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_allleft_tv:
                // A click always reloads all areas, even when it unchecks the box; getInfo then
                // sets the box checked again.
                getInfo(true, tableStatus, peopleCount);
                break;
            case R.id.main_goback:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * With allAreas true, it queries every area and joins the results, and the area highlight is
     * cleared. With allAreas false, it queries only currentArea. A filter above zero adds its
     * condition; for example, status 2 with people 8 gives "peopleCount >=8 and tableStatus =2"
     * for the area.
     */
    public void getInfo(Boolean allAreas, int tableStatus, int peopleCount) {
        allAreasShown=allAreas;
        if (allAreas) {
            // The list is cleared first because each area's query below appends to it.
            allAreaTables.clear();
            main_allleft_tv.setChecked(true);
            // A new area adapter starts with every flag false, which is how the area highlight is
            // cleared.
            adapter = new MainLeftView_Adapter(MainActivity.this, areaNames, this);
            main_arealv.setAdapter(adapter);
            for (MHTTableArea area : mHtTableAreas) {
                // The four branches cover status only, seats only, both filters, or neither. Each
                // test is only above or below zero, so a 0 would fall to the unfiltered case; the
                // radio groups give only -1 or positive values.
                if (tableStatus > 0 && peopleCount < 0) {
                    allAreaTables.addAll(ModelBase.db
                            .findAllByWhere(
                                    MHTTable.class,
                                    " tableStatus ="
                                            + tableStatus
                                            + " and mhtTableAreaId='"
                                            + area.getTableAreaId()
                                            + "' "));
                } else if (tableStatus < 0 && peopleCount > 0) {
                    // 8 is the top seat button and means eight or more, so it uses >= while the
                    // other counts match exactly. For example, peopleCount 6 with no status gives
                    // "peopleCount =6 and mhtTableAreaId='…'" for each area.
                    if (peopleCount == 8) {
                        allAreaTables.addAll(ModelBase.db
                                .findAllByWhere(
                                        MHTTable.class,
                                        " peopleCount >=8 and mhtTableAreaId='"
                                                + area.getTableAreaId()
                                                + "' "));
                    } else {
                        allAreaTables.addAll(ModelBase.db
                                .findAllByWhere(
                                        MHTTable.class,
                                        " peopleCount ="
                                                + peopleCount
                                                + " and mhtTableAreaId='"
                                                + area.getTableAreaId()
                                                + "' "));
                    }
                } else if (tableStatus > 0 && peopleCount > 0) {
                    if (peopleCount == 8) {
                        allAreaTables.addAll(ModelBase.db
                                .findAllByWhere(
                                        MHTTable.class,
                                        " peopleCount >=8 and tableStatus ="
                                                + tableStatus
                                                + " and mhtTableAreaId='"
                                                + area.getTableAreaId()
                                                + "' "));
                    } else {
                        allAreaTables
                                .addAll(ModelBase.db
                                        .findAllByWhere(
                                                MHTTable.class,
                                                " peopleCount ="
                                                        + peopleCount
                                                        + " and tableStatus ="
                                                        + tableStatus
                                                        + " and mhtTableAreaId='"
                                                        + area.getTableAreaId()
                                                        + "' "));
                    }
                } else {
                    allAreaTables.addAll(ModelBase.db
                            .findAllByWhere(
                                    MHTTable.class,
                                    " mhtTableAreaId='" + area.getTableAreaId()
                                            + "' "));
                }
            }
            // The grid is rebuilt from the list just filled, so grid positions match allAreaTables.
            mAdapter = new Item_MainTable_Adapter(MainActivity.this,
                    allAreaTables, this);
            main_gridview.setAdapter(mAdapter);
        } else {
            // currentArea is set by singleCheck before any call reaches this branch. The checkbox
            // is unchecked only here, and allAreasShown becomes false only here.
            main_allleft_tv.setChecked(false);
            // These are the same four cases as the all-areas loop, but only against currentArea's
            // id, and the result replaces mMHTTables instead of being appended.
            if (tableStatus > 0 && peopleCount < 0) {
                mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class,
                        " tableStatus =" + tableStatus
                                + " and mhtTableAreaId='"
                                + currentArea.getTableAreaId() + "' ");
            } else if (tableStatus < 0 && peopleCount > 0) {
                if (peopleCount == 8) {
                    mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class,
                            " peopleCount >=8 and mhtTableAreaId='"
                                    + currentArea.getTableAreaId() + "' ");
                } else {
                    mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class,
                            " peopleCount =" + peopleCount
                                    + " and mhtTableAreaId='"
                                    + currentArea.getTableAreaId() + "' ");
                }
            } else if (tableStatus > 0 && peopleCount > 0) {
                if (peopleCount == 8) {
                    mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class,
                            " peopleCount >=8 and tableStatus=" + tableStatus
                                    + " and mhtTableAreaId='"
                                    + currentArea.getTableAreaId() + "' ");
                } else {
                    mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class,
                            " peopleCount =" + peopleCount + " and tableStatus="
                                    + tableStatus + " and mhtTableAreaId='"
                                    + currentArea.getTableAreaId() + "' ");
                }
            } else {
                mMHTTables = ModelBase.db.findAllByWhere(MHTTable.class,
                        " mhtTableAreaId='" + currentArea.getTableAreaId()
                                + "' ");
            }
            mAdapter = new Item_MainTable_Adapter(MainActivity.this,
                    mMHTTables, this);
            main_gridview.setAdapter(mAdapter);
        }

    }

    int areaPosition;

    @Override
    public void singleCheck(int position) {
        areaPosition = position;
        // changeState clears the previous highlight and then inverts this row's flag. A second tap
        // on the same area leaves it highlighted, because its flag is cleared before it is
        // inverted, and the grid reloads that area again.
        adapter.changeState(position);
        // mHtTableAreas and areaNames share their order, so the list position picks the matching
        // area.
        currentArea = mHtTableAreas.get(areaPosition);
        getInfo(false, tableStatus, peopleCount);
    }

    int tablePosition;
    boolean mTag=false;
    boolean mTakeTag=false;
    /**
     * mLastClick holds the grid position of the previous tap and is compared with positions, not
     * times.
     */
    private long mLasttime = 0, mNowtime = 0,mTakeLasttime = 0, mTakeNowtime = 0,mLastClick=0;


    @Override
    public void ItemClick(MHTTable mMHTTable, Boolean tag, int position, Boolean mIsDouble, Boolean isTake) {
        tablePosition = position;
        // The tapped cell is highlighted in the grid adapter before any mode-specific handling.
        mAdapter.changeState(position);
        // For isTake taps, a second tap on the same cell within 1000 ms sets mTakeTag and zeroes
        // mTakeNowtime, so the saved last time becomes 0 and a third quick tap does not count.
        // Example: taps at 5000 and 5600 give 600 < 1000, so mTakeTag is true and mTakeLasttime
        // becomes 0; a tap at 5900 then gives 5900, so mTakeTag turns false.
        if(isTake){
            mTakeNowtime= System.currentTimeMillis();
            if (mLastClick==position){
                if (mTakeNowtime-mTakeLasttime<1000){
                    mTakeTag=true;
                }else {
                    mTakeTag=false;
                }
                if (mTakeTag){
                    mTakeNowtime=0;
                }

            }
            mTakeLasttime=mTakeNowtime;
        }else {
            // Acts only when the adapter flags a double tap and the previous tap was on the same
            // position.
            if (mIsDouble) {
                if (mLastClick == position) {
                    mLastClick=-1;
                    // With tag true the table's menu opens; otherwise only the timing fields are
                    // updated.
                    if (tag) {
                        Intent menuIntent = new Intent(MainActivity.this, MenuActivity.class);
                        // Picks the list that mAdapter was built from in the current mode, so
                        // tablePosition points at the tapped table.
                        if (main_allleft_tv.isChecked()) {
                            menuIntent.putExtra("tableId", allAreaTables.get(tablePosition).getTableid());
                        } else {
                            menuIntent.putExtra("tableId", mMHTTables.get(tablePosition).getTableid());
                        }
                        startActivity(menuIntent);
                    } else {
                        if (!mTag) {
                            mNowtime = System.currentTimeMillis();
                            if (mNowtime - mLasttime < 1000) {
                                mTag = true;
                            } else {
                                mTag = false;
                            }
                            mNowtime=0;
                            mLasttime=0;
                        }
                    }
                }

            }
        }

        // Recorded after every branch, so the next call compares against this tap's position.
        mLastClick=position;

    }
}
