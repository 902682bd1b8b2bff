/*
 * Lets the user pick a server by typing an IPv4 address or by scanning a code, then clears the
 * locally cached model data and connects to the new address while a progress dialog is shown. mTag
 * records the selected radio option and decides whether the button checks the typed text or opens
 * CaptureActivity with request code 50. Both paths then follow the same order: close the current
 * link, delete the model tables, set MyApplication.ipString, reset SyncProcess to 0, start
 * ConnectionMainThread and poll with counthandler. On success the address is saved as both the
 * linked id and the last server ip, and the activity finishes, so IndexActivity's onResume shows
 * the new server.
 */
package com.obmenia.mhtpad.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.base.SpUtil;
import com.obmenia.model.LoginInfo;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.MHTTableArea;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.MhtBillProductPackage;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductCategory;
import com.obmenia.model.ProductPackage;
import com.obmenia.model.ProductPackageGroup;
import com.obmenia.model.RejectReason;
import com.obmenia.model.Unit;
import com.obmenia.model.Users;
import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;
import com.zxing.activity.CaptureActivity;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see 连接服务器
 * */
public class LinkServerActivity extends Activity implements View.OnClickListener {
	private LinearLayout current_server_linear1 = null, current_server_linear2 = null;
	private RadioGroup current_server_radiogroup = null;
	private Button link_server_btn = null;
	private EditText link_serverid_searchet = null;
	/**
	 * false means scan mode, the default because the first radio button is checked at start; true
	 * means manual entry.
	 */
	private Boolean mTag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_server);
		initView();
		setListener();
	}

	/**
	 * 初始化控件
	 * */
	private void initView() {
		current_server_linear1 = (LinearLayout) findViewById(R.id.link_server_linear1);
		current_server_linear2 = (LinearLayout) findViewById(R.id.link_server_linear2);
		current_server_radiogroup = (RadioGroup) findViewById(R.id.link_server_radiogroup);
		link_server_btn = (Button) findViewById(R.id.link_server_btn);
		link_serverid_searchet = (EditText) findViewById(R.id.link_serverid_searchet);
		current_server_radiogroup.check(R.id.link_server_radiobutton1);
		current_server_linear1.setVisibility(View.VISIBLE);
		current_server_linear2.setVisibility(View.GONE);
		
		// Get Last Server IP
		SpUtil mSpUtil = new SpUtil(this);
		// Fills the field with the last address that synced successfully, so a manual relink can
		// reuse it.
		String mString = mSpUtil.getLastServerIp();
		if(!mString.isEmpty()){
			link_serverid_searchet.setText(mString);
		}
	}

	private void setListener() {
		link_server_btn.setOnClickListener(this);
		current_server_radiogroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup RadioGroup,
							int checkedId) {
						// Scan mode hides the keyboard; manual mode focuses the field and toggles
						// the keyboard open.
						if (checkedId == R.id.link_server_radiobutton1) {
							current_server_linear1.setVisibility(View.VISIBLE);
							current_server_linear2.setVisibility(View.GONE);
							link_server_btn.setText(getResources().getString(
									R.string.start_login_saomalinkserver));
							InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
							inputMethodManager.hideSoftInputFromWindow(link_serverid_searchet.getWindowToken(), 0);
							mTag = false;
						} else {
							current_server_linear1.setVisibility(View.GONE);
							current_server_linear2.setVisibility(View.VISIBLE);
							link_server_btn.setText(getResources().getString(
									R.string.makesure));
							link_serverid_searchet.requestFocus();
							InputMethodManager m = (InputMethodManager) link_serverid_searchet
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							m.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
							mTag = true;
						}
					}
				});
	}

	Dialog loaddialog = null;
	private TextView load_progresstv = null;
	/**
	 * Polls every 500 ms and shows the progress number in the dialog. On success, storing the
	 * address under both keys lets IndexActivity reconnect to it on its next start.
	 */
	private Handler counthandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ((SyncProcess.getProcess() < 100) && Network.isConnected) {
				load_progresstv.setText(String.valueOf(SyncProcess.getProcess()));
				counthandler.sendEmptyMessageDelayed(0, 500);
			} else if ((SyncProcess.getProcess() == 100) && Network.isConnected) {
				MyApplication.mUserServer = MyApplication.ipString;
				// Save the server id 
				SpUtil mSpUtil = new SpUtil(LinkServerActivity.this);
				mSpUtil.setLinkedId(MyApplication.mUserServer);
				mSpUtil.setLastServerIp(MyApplication.ipString);
				loaddialog.dismiss();
				finish();
				Toast.makeText(LinkServerActivity.this, getResources().getString(R.string.start_serverlinkok), Toast.LENGTH_SHORT).show();
			} else {
				// On failure mUserServer is cleared but ipString keeps the address that was tried.
				// The activity stays open so the user can try again.
				MyApplication.mUserServer = "";
				loaddialog.dismiss();
				Toast.makeText(LinkServerActivity.this, getResources().getString(R.string.start_serverlinkerror), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.link_server_btn) {
			if (mTag) {
				String mString = link_serverid_searchet.getText().toString()
						.trim();
				if (!TextUtils.isEmpty(mString)) {
					String ipregex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
					Pattern mPattern = Pattern.compile(ipregex);
					if (mPattern.matcher(mString).matches()) {
						// The old link is closed before the cached tables are deleted, and the new
						// address is set only afterwards.
						Network.closeConnected();
						ModelBase.db.deleteAll(ProductCategory.class);
						ModelBase.db.deleteAll(Product.class);
						ModelBase.db.deleteAll(MHTTableArea.class);
						ModelBase.db.deleteAll(MHTTable.class);
						ModelBase.db.deleteAll(Unit.class);
						ModelBase.db.deleteAll(RejectReason.class);
						ModelBase.db.deleteAll(MHTBill.class);
						ModelBase.db.deleteAll(MhtBillProduct.class);
						ModelBase.db.deleteAll(MhtBillProductPackage.class);
						ModelBase.db.deleteAll(ProductPackage.class);
						ModelBase.db.deleteAll(ProductPackageGroup.class);
						ModelBase.db.deleteAll(Users.class);
						MyApplication.ipString = mString;
						AlertDialog.Builder builderupdate = new AlertDialog.Builder(this);
						final View mDialog_View = LayoutInflater.from(this)
								.inflate(R.layout.dialog_loading, null);
						load_progresstv = (TextView) mDialog_View
								.findViewById(R.id.load_progresstv);
						builderupdate.setView(mDialog_View);
						builderupdate.setInverseBackgroundForced(true);
						loaddialog = builderupdate.create();
						loaddialog.show();
						// Reset to 0 so the first poll does not read progress left over from an
						// earlier sync.
						SyncProcess.setProcess(0);
						MyApplication.ConnectionMainThread();
						counthandler.sendEmptyMessageDelayed(0, 500);
					} else {
						Toast.makeText(this, getResources().getString(R.string.start_link_inputiperror), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(this, getResources().getString(R.string.start_link_inputipisnone), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Intent mIntent = new Intent(LinkServerActivity.this,
						CaptureActivity.class);
				mIntent.putExtra("link", 1);
				// Request code 50 is the value onActivityResult checks; the extra link=1 goes to
				// CaptureActivity.
				startActivityForResult(mIntent, 50);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancelled scan, changes nothing.
		if (resultCode == RESULT_OK && requestCode == 50) {
			// The scan result is JSON whose "ip" field holds either one address or a
			// comma-separated list. A single address is used exactly as given, without the regex
			// check.
			String resultstring = data.getExtras().getString("result");
			try {
				JSONObject mJObj = new JSONObject(resultstring);
				String mString = mJObj.getString("ip");
				Boolean found = false;
				if (mString.contains(",")) {
					String[] mArray = mString.split(",");
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
					int ipAddress = wifiInfo.getIpAddress();  
					String ip = intIP2StringIP(ipAddress);
					String mSubIp=ip.substring(0, ip.lastIndexOf(".")+1);
					for (int i = 0; i < mArray.length; i++) {
						if(mArray[i].indexOf(mSubIp)!=-1){
							mString = mArray[i];
							found = true;
							break;
						}
					}
					if(found==false){
						for (int i = 0; i < mArray.length; i++) {
							//ping ip
							if(pingIpAddress(mArray[i])){
								mString = mArray[i];
								found = true;
								break;
							}
						}
					}
					if(found==false){
						Toast.makeText(this, getResources().getString(R.string.start_link_theintenetisnoservice), Toast.LENGTH_SHORT).show();
						// no address of the list is reachable: the current link and data stay
						return;
					}
				}
				Network.closeConnected();
				ModelBase.db.deleteAll(ProductCategory.class);
				ModelBase.db.deleteAll(Product.class);
				ModelBase.db.deleteAll(MHTTableArea.class);
				ModelBase.db.deleteAll(MHTTable.class);
				ModelBase.db.deleteAll(Unit.class);
				ModelBase.db.deleteAll(RejectReason.class);
				ModelBase.db.deleteAll(MHTBill.class);
				ModelBase.db.deleteAll(MhtBillProduct.class);
				ModelBase.db.deleteAll(MhtBillProductPackage.class);
				ModelBase.db.deleteAll(ProductPackage.class);
				ModelBase.db.deleteAll(ProductPackageGroup.class);
				ModelBase.db.deleteAll(Users.class);
				// Unlike the typed-address path, this path also deletes LoginInfo.
				ModelBase.db.deleteAll(LoginInfo.class);
				MyApplication.ipString = mString;
				AlertDialog.Builder builderupdate = new AlertDialog.Builder(this);
				final View mDialog_View = LayoutInflater.from(this).inflate(
						R.layout.dialog_loading, null);
				load_progresstv = (TextView) mDialog_View
						.findViewById(R.id.load_progresstv);
				builderupdate.setView(mDialog_View);
				builderupdate.setInverseBackgroundForced(true);
				loaddialog = builderupdate.create();
				loaddialog.show();
				SyncProcess.setProcess(0);
				MyApplication.ConnectionMainThread();
				counthandler.sendEmptyMessageDelayed(0, 500);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getServerId(String mSs){
		return mSs;
	}
	
	public static String intIP2StringIP(int ip) {        
	      return (ip & 0xFF) + "." +           
	              ((ip >> 8) & 0xFF) + "." +           
	              ((ip >> 16) & 0xFF) + "." +           
	              (ip >> 24 & 0xFF);    
	}
	
	/**
	 * Runs one ping with a 1-second deadline and waits for it on the calling thread; exit status 0
	 * means a reply came back. An IOException or an interrupt returns false.
	 */
	private boolean pingIpAddress(String ipAddress) { 
	    try {   
	        Process process = Runtime.getRuntime().exec(     
	          new String[] { "/system/bin/ping", "-c", "1", "-w", "1", ipAddress });     
	        int status = process.waitFor();   
	   
	        if (status == 0) {     
	           return true;     
	        } else {     
	           return false;     
	        }   
	    } catch (IOException e) {
	        e.printStackTrace(); 
	    } catch (InterruptedException e) {
	        e.printStackTrace(); 
	    }   
	    return false; 
	} 
}
