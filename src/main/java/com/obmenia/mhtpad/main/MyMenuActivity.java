/*
 * Shows the not-yet-submitted dishes of one bill, lets staff change quantities and notes, and
 * sends them to the server as a DCTC order. onCreate picks the bill: the table's bill, or
 * MyApplication.mEmptyBill when no table id is passed. getView reads that bill's unbilled
 * MhtBillProduct rows and totals, and reGetData reruns it after every local edit to refresh the
 * adapter and the bottom totals. Submitting builds a JSON string from those rows and passes it to
 * MyApplication.CallServer with mymenuHandler, whose reply reaches DCTCCallBack. On success the
 * rows are deleted locally, counthandler polls SyncProcess every 500 ms, and TimeCount later
 * closes the dialogs and, after a sync result, the screen.
 */
package com.obmenia.mhtpad.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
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
import com.obmenia.mhtpad.base.SpUtil;
import com.obmenia.mhtpad.base.URIL;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.MhtBillProductPackage;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.network.SyncProcess;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMenuActivity extends Activity implements
        MyMenuAdapter.CmdMyTypeListenerCallBack,
        View.OnClickListener {

    private ListView menu_listview = null;
    private TextView item_menubottom_piecesumtv = null;
    private TextView item_menubottom_moneysumtv = null;
    private TextView mymenu_allcleartv = null, item_mymenubottom_allbilltiptv = null, item_mymenubottom_allbilltipedittv;
    private Button menu_goon_paybill = null;
    private ImageView menu_backiv = null;
    /**
     * Created with the activity, so the no-argument Handler constructor binds it to the main
     * thread's Looper, and DCTCCallBack runs on the UI thread.
     */
    MyMenuHandler mymenuHandler = new MyMenuHandler();
    private MyMenuAdapter menuAdapter = null;
    //数量小计
    private Double mSum = 0.0, mPrice = 0.0;

    /**
     * Unbilled rows of the current bill, newest first; getView replaces this list on every call,
     * and the clear-all, note and success paths act on whatever snapshot it holds.
     */
    private List<MhtBillProduct> mhtBillProducts = null;
    /**
     * Product names built in the same order as mhtBillProducts; only the adapter created in
     * setListen receives this list.
     */
    private List<String> mStrings = new ArrayList<String>();
    private MHTBill bill;
    /**
     * mXDTime is taken once in onCreate and becomes the AddCheckDate of any submitted row that has
     * none; tableId stays empty when no "tableId" extra arrives.
     */
    private String mXDTime = "", tableId = "";
    /**
     * Each dialog is assigned by the branch that shows it and read by TimeCount.onFinish;
     * xdokdialog being non-null is what makes TimeCount finish the screen.
     */
    Dialog loaddialog, xdokdialog, dctcerrordialog;
    private Boolean skipUnlock = false;
    Boolean mTag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the screen stays on while the order is built and while the
        // sync is polled.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymenu);

        // mEmptyBill is the fallback, and the submit handler compares against it by identity, so
        // it must stay this exact object when no table is given.
        bill = MyApplication.mEmptyBill;
        Intent intent = this.getIntent();
        if (intent != null) {
            tableId = intent.getStringExtra("tableId");
            if (!TextUtils.isEmpty(tableId)) {
                // Takes the first bill found for the table, so at least one MHTBill row with this
                // tableId must exist, or get(0) throws.
                bill = ModelBase.db.findAllByWhere(MHTBill.class,
                        " tableId='" + tableId + "' ").get(0);
            }
        }
        SpUtil sp = new SpUtil(this);
        // Clears the order-placed flag that onResume checks; if it is left true from an earlier
        // order, the screen would close on its first resume.
        sp.setXDOK(false);
        mXDTime = getTime();

        initView();
        getView();
        setListen();
    }

    /*绑定初始化view*/
    private void initView() {
        menu_listview = (ListView) findViewById(R.id.mymenu_listview);
        menu_goon_paybill = (Button) findViewById(R.id.mymenu_goon_paybill);
        menu_backiv = (ImageView) findViewById(R.id.mymenu_backiv);
        mymenu_allcleartv = (TextView) findViewById(R.id.mymenu_allcleartv);
        item_mymenubottom_allbilltiptv = (TextView) findViewById(R.id.item_mymenubottom_allbilltiptv);
        item_mymenubottom_allbilltipedittv = (TextView) findViewById(R.id.item_mymenubottom_allbilltipedittv);
        item_menubottom_piecesumtv = (TextView) findViewById(R.id.item_mymenubottom_piecesumtv);
        item_menubottom_moneysumtv = (TextView) findViewById(R.id.item_mymenubottom_moneysumtv);
        item_mymenubottom_allbilltipedittv.setText("");
    }

    /**
     * 获取本地内部存的所有点的菜品
     */
    private void getView() {
        // The totals are reset because reGetData calls this again after every edit. mStrings is
        // not reset here; it is only used for the first adapter.
        mSum = mPrice = 0.0;
        // Only rows with isBilled=0 count; rows already sent to the server stay in the table but
        // are neither listed nor totalled here.
        mhtBillProducts = ModelBase.db.findAllByWhere(
                MhtBillProduct.class,
                " billId ='" + bill.getBillId() + "' and isBilled=0", " addTime desc ");
        for (MhtBillProduct temp : mhtBillProducts) {
            mStrings.add(ModelBase.db.findById(temp.getProductId(),
                    Product.class).getName());
            // Rows with zero or negative quantity stay in the list but add nothing; for example
            // rows (qty 2, price 3.5) and (qty 1, price 10) give mSum 3.0 and mPrice 17.0.
            if (temp.getQuantity() > 0) {
                mSum += temp.getQuantity();
                mPrice += (temp.getPrice() * temp.getQuantity());
            }
        }
    }

    //适配器，把数据库查询出数据填充进listview
    public void reGetData() {
        getView();
        // Reads the same rows a second time for the adapter, while the names come from the field
        // getView just filled; both queries share the filter and the ordering, so the two lists
        // line up by index.
        List<MhtBillProduct> billProducts = ModelBase.db.findAllByWhere(
                MhtBillProduct.class,
                " billId ='" + bill.getBillId() + "' and isBilled=0", " addTime desc ");
        List<String> productNames = new ArrayList<String>();
        for (MhtBillProduct temp : mhtBillProducts) {
            productNames.add(ModelBase.db.findById(temp.getProductId(),
                    Product.class).getName());
        }
        // menuAdapter must exist here; onResume checks for null, but the click and result paths
        // call reGetData without that check.
        menuAdapter.addData(billProducts, productNames);

        // A zero total shows as "0" and not "0.0"; a non-zero mSum keeps Double's form, such as
        // "3.0".
        if (mSum == 0) {
            item_menubottom_piecesumtv.setText(String.valueOf(mSum.intValue()));

        } else {
            item_menubottom_piecesumtv.setText(String.valueOf(mSum));
        }
        if (mPrice == 0) {
            item_menubottom_moneysumtv.setText(String.valueOf(mPrice.intValue()));
        } else {
            // BigDecimal(double) keeps the exact binary value before rounding half up to two
            // places, so a total of 17.125 shows as 17.13.
            BigDecimal bigDecimal = new BigDecimal(mPrice);
            item_menubottom_moneysumtv.setText(String.valueOf(bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()));
        }

    }
    /*
     * 监听事件
     * */
    private void setListen() {
        menu_goon_paybill.setOnClickListener(this);
        mymenu_allcleartv.setOnClickListener(this);
        item_mymenubottom_allbilltipedittv.setOnClickListener(this);
        item_mymenubottom_allbilltiptv.setOnClickListener(this);
        menu_backiv.setOnClickListener(this);

        // menuAdapter stays null when the bill has no unbilled rows at start. onResume checks for
        // that before refreshing, and reGetData assumes it is set.
        if (mhtBillProducts.size() > 0) {
            menuAdapter = new MyMenuAdapter(this, mhtBillProducts, mStrings, this);
            menu_listview.setAdapter(menuAdapter);
        }
    }

    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mymenu_backiv:
                finish();
                break;
            case R.id.mymenu_allcleartv:
                // Deletes every unbilled row of the snapshot from the local db; rows already
                // billed are left alone.
                if (mhtBillProducts.size() > 0) {
                    for (MhtBillProduct temp : mhtBillProducts) {
                        ModelBase.db.delete(temp);
                    }
                    reGetData();
                } else {
                    Toast.makeText(MyMenuActivity.this, getResources().getString(R.string.mymenu_currentbillproductisnone), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.item_mymenubottom_allbilltiptv:
                if (mhtBillProducts.size() > 0) {
                    Intent intent = new Intent(this, Takeorder_OrjectRejectActivity.class);
                    // Request code 200 is the only one onActivityResult handles; the chosen note
                    // comes back under the "result" extra.
                    startActivityForResult(intent, 200);
                } else {
                    Toast.makeText(MyMenuActivity.this, getResources().getString(R.string.mymenu_currentbillproductisnone), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.item_mymenubottom_allbilltipedittv:
                if (mhtBillProducts.size() > 0) {
                    for (MhtBillProduct temp : mhtBillProducts) {
                        //没有备注
                        if (TextUtils.isEmpty(temp.getSpecRequest().trim())) {
                            temp.setSpecRequest(temp.getSpecRequest() + getResources().getString(R.string.mymenu_buyaoxiangcai));
                        } else {
                            temp.setSpecRequest(temp.getSpecRequest() + getResources().getString(R.string.mymenu_pointbuyaoxiangcai));
                        }
                        ModelBase.db.update(temp);
                    }
                    reGetData();
                } else {
                    Toast.makeText(MyMenuActivity.this, getResources().getString(R.string.mymenu_currentbillproductisnone), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.mymenu_goon_paybill:
                // mSum is the positive-quantity total from the last getView, so an empty or
                // all-zero order only shows a toast.
                if (mSum > 0) {
                    // No table was given, so the order cannot be sent yet; the waiter screen is
                    // opened and nothing is submitted from here.
                    if (bill == MyApplication.mEmptyBill) {
                        Intent intent = new Intent(MyMenuActivity.this, MyMenu_WaiterPort_Activity.class);
                        startActivity(intent);
                    } else {
                        // This local list hides the field and holds every row of the bill, billed
                        // or not. The loop below skips billed rows.
                        List<MhtBillProduct> mhtBillProducts = ModelBase.db.findAllByWhere(
                                MhtBillProduct.class,
                                " billId ='" + bill.getBillId() + "' ", " addTime desc ");
                        //有新加菜品就提交数据
                        List<MhtBillProduct> unbilledProducts = ModelBase.db.findAllByWhere(
                                MhtBillProduct.class,
                                " billId ='" + bill.getBillId() + "' and isBilled=0 ");
                        // Nothing is sent when the bill has no unbilled rows, and no dialog or
                        // toast appears in that case.
                        if (unbilledProducts.size() > 0) {
                            // Needs a table row with this tableId, since its code goes into
                            // MhtTableCode.
                            MHTTable table = ModelBase.db.findById(tableId,
                                    MHTTable.class);
                            // The body is built by hand with single-quoted keys, while free-text
                            // values (BillNote, notes, tastes) go through JSONObject.quote so
                            // quotes and backslashes inside them are escaped.
                            String datajson = "{'CMD':'DCTC','CONTENT':{'DeviceCode':'"
                                    + MyApplication.macId
                                    + "','MhtTableCode':'"
                                    + table.getCode()
                                    + "','Persons':"
                                    + bill.getPersons()
                                    + ",'UserName':'"
                                    + MyApplication.mUserName
                                    + "','BillNote':"
                                    + JSONObject.quote(bill.getBillNote())
                                    + ",'MhtBillProduct':[";
                            String productEntries = "";
                            for (int i = 0; i < mhtBillProducts.size(); i++) {
                                MhtBillProduct temp = mhtBillProducts.get(i);
                                if(temp.getIsBilled() == false) {
                                    Product product = ModelBase.db.findById(temp.getProductId(), Product.class);
                                    // Missing optional fields default to 0 or an empty string, so
                                    // the concatenation never writes "null" for them.
                                    Double aliasesQuantity = 0d;
                                    if (temp.getAliasesQuantity() != null) {
                                        aliasesQuantity = temp.getAliasesQuantity();
                                    }
                                    String specRequest = "";
                                    if (temp.getSpecRequest() != null) {
                                        specRequest = temp.getSpecRequest();
                                    }
                                    String tastes = "";
                                    if (temp.getTastes() != null) {
                                        tastes = temp.getTastes();
                                    }
                                    String addcheckdate = "";
                                    if (temp.getAddcheckdate() != null) {
                                        addcheckdate = temp.getAddcheckdate();
                                    } else {
                                        addcheckdate = mXDTime;
                                    }
                                    // The note text goes into RejectReasonCode as a single-element
                                    // list, and the price is sent as a quoted string while the
                                    // quantity is sent as a bare number.
                                    productEntries = productEntries + "{'ProductCode':'"
                                            + product.getCode()
                                            + "','UnitId':"
                                            + temp.getUnitId()
                                            + ",'Quantity':"
                                            + temp.getQuantity()
                                            + ",'AddCheckDate':"
                                            + "'" + addcheckdate + "'" + ","
                                            + "'BillProductStatus':"
                                            + temp.getBillProductStatus()
                                            + ",'AliasesQuantity':"
                                            + aliasesQuantity
                                            + ",'Price':"
                                            + "'" + temp.getPrice() + "'"
                                            + ",'RejectReasonCode':[{'RejectReasonCode':"
                                            + JSONObject.quote(specRequest) + "}]"
                                            + ",'Taste':"
                                            + JSONObject.quote(tastes)
                                            + ",'MhtBillProductPackage':[";
                                    // Package components of this row; each is sent with its
                                    // product code, package id and a fixed per-unit quantity of
                                    // '1'.
                                    List<MhtBillProductPackage> mhtBillProductPackages = ModelBase.db.findAllByWhere(MhtBillProductPackage.class, "billProductId = '" + temp.getBillProductId() + "'");
                                    String packageEntries = "";
                                    for (int j = 0; j < mhtBillProductPackages.size(); j++) {
                                        MhtBillProductPackage billProductPackage = mhtBillProductPackages.get(j);
                                        Product product1 = ModelBase.db.findById(billProductPackage.getProductId(), Product.class);
                                        packageEntries = packageEntries + "{'ProductCode':'" + product1.getCode()
                                                + "','ProductPackageId':" + billProductPackage.getProductPackageId()
                                                + ",'QuantifyForPerProductUnit':" + "'1'},";
                                    }
                                    // Each entry ends with a comma, so the last one is cut; two
                                    // entries "{a},{b}," become "{a},{b}", and no entries leave an
                                    // empty list.
                                    if (packageEntries.length() > 0) {
                                        packageEntries = packageEntries.substring(0, packageEntries.length() - 1);
                                    }
                                    productEntries += packageEntries;
                                    productEntries += "]},";
                                }
                            }
                            // Same trim for product entries. If every row was billed, productEntries stays
                            // empty and the list is sent as [].
                            if (productEntries.length() > 0) {
                                productEntries = productEntries.substring(0, productEntries.length() - 1);
                            }
                            datajson = datajson + productEntries;
                            datajson += "]}}";

                            Log.i("TAG:Y", datajson);
                            // The reply is delivered to mymenuHandler as a Message with what set
                            // to URIL.DCTC and lands in DCTCCallBack.
                            MyApplication.CallServer(datajson, mymenuHandler);
                        }
                    }
                } else {
                    Toast.makeText(MyMenuActivity.this, getResources().getString(R.string.mymenu_clickproductsumisnone), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /*
        接收备注界面返回的数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave the notes unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 200:
                    // data and its extras must be non-null when the result is RESULT_OK.
                    Bundle bundle = data.getExtras();
                    String result = bundle.getString("result");
                    item_mymenubottom_allbilltipedittv.setText(result);
                    for (MhtBillProduct temp : mhtBillProducts) {
                        //没有备注
                        if (TextUtils.isEmpty(temp.getSpecRequest().trim())) {
                            temp.setSpecRequest(temp.getSpecRequest() + result);
                        } else {
                            // Existing notes are joined to the new one with a full-width comma,
                            // and an empty note takes the text alone.
                            temp.setSpecRequest(temp.getSpecRequest() + "，" + result);
                        }
                        ModelBase.db.update(temp);
                    }
                    reGetData();
                    break;
            }
        }
    }

    //接收服务器返回的消息
    public class MyMenuHandler extends Handler {
        public MyMenuHandler() {
        }

        /**
         * Lets a caller bind the handler to another Looper; the field above uses the no-argument
         * form.
         */
        public MyMenuHandler(Looper L) {
            super(L);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only DCTC is routed; every other message is ignored.
            switch (msg.what) {
                case URIL.DCTC:
                    DCTCCallBack(msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /*
    *  点菜
    * */
    public void DCTCCallBack(Object obj) {
        try {
            // The reply must be a JSON object with a "state" key, and "content" is also needed on
            // failure; a parse error or missing key is only printed and no dialog appears.
            JSONObject dctCResultJsonObject = new JSONObject(obj.toString());
            if (dctCResultJsonObject.getString("state").equals("SUCCESS")) {
                //下单成功之后清空内部保存的未下单菜品
                for (MhtBillProduct mc : mhtBillProducts) {
                    ModelBase.db.delete(mc);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view_dialog = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
                builder.setView(view_dialog);
                builder.setInverseBackgroundForced(true);
                loaddialog = builder.create();
                loaddialog.show();
                // Starts polling the sync progress; the loading dialog stays up until counthandler
                // sees a value of 100 or more.
                counthandler.sendEmptyMessageDelayed(0, 500);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view_dialog = LayoutInflater.from(this).inflate(R.layout.item_menu_cuicaiok, null);
                ImageView item_menu_dialog_iv = (ImageView) view_dialog.findViewById(R.id.item_menu_dialog_iv);
                TextView item_menu_dialog_tv = (TextView) view_dialog.findViewById(R.id.item_menu_dialog_tv);
                item_menu_dialog_iv.setBackgroundResource(R.drawable.emicrodialogerror);
                item_menu_dialog_tv.setText(dctCResultJsonObject.get("content").toString());
                builder.setView(view_dialog);
                builder.setInverseBackgroundForced(true);
                dctcerrordialog = builder.create();
                dctcerrordialog.show();
                // Closes the error dialog after 2 s; xdokdialog is not set on this path, so the
                // screen stays open for another try.
                new TimeCount(2000, 1000).start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

/*
    回调
 */
    @Override
    public void mCmdType(int type, String mBillProductId) {
        // Type 0 opens the options screen for the row, 1 removes one unit, and 2 adds one unit;
        // any other value does nothing.
        switch (type) {
            case 0:
                //进入选配参数界面
                MhtBillProduct mhtBillProduct = ModelBase.db.findById(mBillProductId, MhtBillProduct.class);
                Product product = ModelBase.db.findById(mhtBillProduct.getProductId(), Product.class);
                Intent selectintent = new Intent(this, TakeOrder_Select_Activity.class);
                selectintent.putExtra("ttt", false);
                selectintent.putExtra("mBillProductId", mBillProductId);
                selectintent.putExtra("billid", bill.getBillId());
                selectintent.putExtra("productid", product.getProductId());
                selectintent.putExtra("price", product.getPrice());
                selectintent.putExtra("name", product.getName());
                selectintent.putExtra("tastes", product.getTastes());
                selectintent.putExtra("imagename", product.getImageName());
                startActivity(selectintent);
                break;
            case 1:
                MhtBillProduct minusBillProduct = ModelBase.db.findById(mBillProductId, MhtBillProduct.class);
                // A quantity of 3 becomes 2, while a quantity of 1 or less deletes the row, so the
                // minus button never leaves a zero row.
                if (minusBillProduct.getQuantity() > 1) {
                    minusBillProduct.setQuantity(minusBillProduct.getQuantity() - 1);
                    ModelBase.db.update(minusBillProduct);
                } else {
                    ModelBase.db.delete(minusBillProduct);
                }
                reGetData();
                break;
            case 2:
                MhtBillProduct plusBillProduct = ModelBase.db.findById(mBillProductId, MhtBillProduct.class);
                plusBillProduct.setQuantity(plusBillProduct.getQuantity() + 1);
                ModelBase.db.update(plusBillProduct);
                reGetData();
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // skipUnlock is reset on each resume; nothing else in this class reads it.
        skipUnlock = false;
        // Refreshes after returning from the options or waiter screens, which may have changed
        // rows; with no adapter the list stays as it was at start.
        if (menuAdapter != null) {
            reGetData();
        }
        SpUtil spUtil = new SpUtil(this);
        // The order-placed flag was cleared in onCreate; if it has been set true since then, this
        // screen closes on resume.
        if (spUtil.isXDOK()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages stops the 500 ms poll after the activity is gone; nulling the
        // field then makes the check skip a repeat call.
        if (counthandler != null) {
            counthandler.removeCallbacksAndMessages(null);
            counthandler = null;
        }
    }

    private String getTime() {
        // Local time with 24-hour clock and second precision; this string is sent as AddCheckDate.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return time.format(new java.util.Date(System.currentTimeMillis()));
    }

    private Handler counthandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Below 100 the poll repeats every 500 ms with no upper limit on the number of tries.
            if (SyncProcess.getProcess() < 100) {
                counthandler.sendEmptyMessageDelayed(0, 500);
            } else if (SyncProcess.getProcess() == 100) {
                if (loaddialog != null) {
                    loaddialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MyMenuActivity.this);
                View view_dialog = LayoutInflater.from(MyMenuActivity.this).inflate(R.layout.item_menu_cuicaiok, null);
                TextView item_menu_dialog_tv = (TextView) view_dialog.findViewById(R.id.item_menu_dialog_tv);
                item_menu_dialog_tv.setText(getResources().getString(R.string.mymenu_checkoutbillok));
                if (!MyApplication.mIsKeepLogin) {
                    MyApplication.mUserName = "";
                    MyApplication.mUserPwd = "";
                }
                builder.setView(view_dialog);
                builder.setInverseBackgroundForced(true);
                xdokdialog = builder.create();
                xdokdialog.show();
                new TimeCount(2000, 1000).start();
            } else {
                if (loaddialog != null) {
                    loaddialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MyMenuActivity.this);
                View view_dialog = LayoutInflater.from(MyMenuActivity.this).inflate(R.layout.item_menu_cuicaiok, null);
                ImageView item_menu_dialog_iv = (ImageView) view_dialog.findViewById(R.id.item_menu_dialog_iv);
                TextView item_menu_dialog_tv = (TextView) view_dialog.findViewById(R.id.item_menu_dialog_tv);
                item_menu_dialog_iv.setBackgroundResource(R.drawable.emicrodialogerror);
                item_menu_dialog_tv.setText(getResources().getString(R.string.mymenu_checkoutbillerror));
                builder.setView(view_dialog);
                builder.setInverseBackgroundForced(true);
                xdokdialog = builder.create();
                xdokdialog.show();
                new TimeCount(2000, 1000).start();
            }
        }
    };

    /**
     * Used only for its 2 s delay with 1 s ticks; onTick is empty, so the work happens in
     * onFinish.
     */
    public class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // the screen's dialogs went with it
            if (isDestroyed()) return;
            // Dismisses whichever dialogs are set, but only a set xdokdialog closes the screen
            // with RESULT_OK.
            if (loaddialog != null) {
                loaddialog.dismiss();
            }
            if (xdokdialog != null) {
                xdokdialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
            if (dctcerrordialog != null) {
                dctcerrordialog.dismiss();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

}
