/*
 * Home screen that shows the linked server address, the shop name and the login state, and sends
 * taps on to the server link, login, main and take-order screens. If an address was saved earlier,
 * onCreate starts a connection through MyApplication and counthandler checks SyncProcess progress
 * every 500 ms until it reaches 100 or the link drops. mainhandler is kept in a static field and
 * installed as MyApplication.mainHandler, so Error, DJXX and NetworkConnected messages sent from
 * elsewhere update these labels. Tag records that the link is usable and gates the take-order
 * entry. An empty shop-name label is what makes onResume and NetworkConnected send a new DJXX
 * request.
 */
package com.obmenia.mhtpad.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.base.SpUtil;
import com.obmenia.mhtpad.base.URIL;
import com.obmenia.mhtpad.main.MainActivity;
import com.obmenia.mhtpad.main.TakeOrderActivity;
import com.obmenia.network.CommandNetWork;
import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see 主界面
 * */
public class IndexActivity extends Activity implements View.OnClickListener {
	private LinearLayout index_jumptoserver_linear = null;
	private ImageView index_jumptologin_iv=null;
	private TextView index_jumptologin_tv = null, index_currentserverid = null,
			index_jumptozzdc = null, index_jumptozw = null, index_jumptohc = null,
			index_getnametv=null;
	/**
	 * True only after a sync reaches 100, a DJXX reply arrives, or onResume finds a live
	 * connection; the take-order entry checks it.
	 */
	private Boolean Tag = false;
	public static Handler mainhandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		new MyApplication().LoopConnectionState();
		setContentView(R.layout.activity_index);
		SpUtil mSpUtil = new SpUtil(this);
		Log.i("TAG:CREATE", mSpUtil.getLinkedId().toString());
		// A saved linked address is the only thing that starts an automatic connect. It goes into
		// both ipString and mUserServer, and the first progress check runs 500 ms later.
		if (!TextUtils.isEmpty(mSpUtil.getLinkedId())) {
			MyApplication.ipString=mSpUtil.getLinkedId();
			MyApplication.mUserServer = mSpUtil.getLinkedId();
			MyApplication.ConnectionMainThread();
			counthandler.sendEmptyMessageDelayed(0, 500);
		}
		mainhandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Error means the link failed. The server label is masked and Tag is cleared,
				// which disables take-order; the shop name is emptied, so that NetworkConnected after a
				// relink asks for it (DJXX) and its reply restores both.
				if(msg.what==URIL.Error){
					Toast.makeText(IndexActivity.this, getResources().getString(R.string.start_index_linkerror), Toast.LENGTH_LONG).show();
					Tag = false;
					index_currentserverid.setText("***.***.*.***");
					index_getnametv.setText("");
				}else if(msg.what==URIL.DJXX){
					Tag=true;
					MyApplication.mUserServer=MyApplication.ipString;
					index_currentserverid.setText(MyApplication.mUserServer);
					try {
						JSONObject mJObj=new JSONObject(msg.obj.toString());
						index_getnametv.setText(mJObj.getJSONObject("content").get("ShopName").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}else if(msg.what == URIL.NetworkConnected){
					// The request is sent only while no shop name is shown, so reconnecting after
					// a name has arrived sends nothing.
					if (TextUtils.isEmpty(index_getnametv.getText())){
						MyApplication.CallServer("{'CMD':'DJXX','CONTENT':''}", MyApplication.mainHandler);
					}
				}
				
			}
			
		};
		// Routes MyApplication's messages to this screen's handler; CallServer replies reach it
		// only after this assignment.
		MyApplication.mainHandler=IndexActivity.mainhandler;
		initView();
		setListen();
	}
	
	/**
	 * Opens a second CommandNetWork to the host and port of Network.socket. When Connection
	 * returns false it sends DJXX and reads the reply, but nothing is done with that reply. It
	 * then always sends DJXX through CallServer, and that reply reaches mainhandler, whose DJXX
	 * branch fills the shop name. It throws if Network.socket cannot be read, and both callers
	 * catch and log this.
	 */
	public void tbShopInfo() throws Exception{
		CommandNetWork commandnetwork=new CommandNetWork();
		if(!commandnetwork.Connection(Network.socket.getInetAddress().getHostAddress(), Network.socket.getPort(), null)){
			commandnetwork.Send("{'CMD':'DJXX','CONTENT':''}");
			try {
				commandnetwork.Receive();
			} catch (Exception e) {
				e.printStackTrace();			
			}
		}		
		MyApplication.CallServer("{'CMD':'DJXX','CONTENT':''}", IndexActivity.mainhandler);
	}
	/**
	 * Has three outcomes. Progress below 100 while connected polls again in 500 ms, so 40 is
	 * followed by another check. Exactly 100 while connected counts as success. Any other state,
	 * such as a dropped link at 40, counts as failure: mUserServer is cleared and the address
	 * label is masked.
	 */
	private Handler counthandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ((SyncProcess.getProcess() < 100) && Network.isConnected) {
				counthandler.sendEmptyMessageDelayed(0, 500);
			} else if ((SyncProcess.getProcess() == 100) && Network.isConnected) {
				Tag = true;
				MyApplication.mUserServer = MyApplication.ipString;
				index_currentserverid.setText(MyApplication.mUserServer);				
				Toast.makeText(IndexActivity.this, getResources().getString(R.string.start_serverlinkok), Toast.LENGTH_SHORT).show();
				try {
					// The shop name is requested only once the sync is complete.
					tbShopInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				MyApplication.mUserServer = "";
				index_currentserverid.setText("***.***.*.***");
				Toast.makeText(IndexActivity.this, getResources().getString(R.string.start_serverlinkerror), Toast.LENGTH_SHORT).show();
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(MyApplication.mUserServer) && Network.isConnected) {
			Tag = true;
			index_currentserverid.setText(MyApplication.mUserServer);
			// The shop name is fetched only when the label is empty, which avoids a DJXX round
			// trip on every resume.
			if(TextUtils.isEmpty(index_getnametv.getText().toString())){
				try {
					tbShopInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
 		} else {
			index_currentserverid.setText("***.***.*.***");
			index_getnametv.setText("");
		}
		// A non-empty mUserName shows the user as logged in; otherwise a waiting-for-login prompt
		// appears in orange.
		if(!TextUtils.isEmpty(MyApplication.mUserName)){
			index_jumptologin_tv.setText(MyApplication.mUserName);
			index_jumptologin_tv.setTextColor(getResources().getColor(R.color.White));
			index_jumptologin_iv.setBackgroundResource(R.drawable.indexlogined);
		}else{
			index_jumptologin_tv.setText(getResources().getString(R.string.start_index_waitlogin));	
			index_jumptologin_tv.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
		}
			
	}

	/**
	 * 初始化
	 * */
	private void initView() {
		index_jumptoserver_linear = (LinearLayout) findViewById(R.id.index_jumptoserver_linear);
		index_jumptologin_tv = (TextView) findViewById(R.id.index_jumptologin_tv);
		index_currentserverid = (TextView) findViewById(R.id.index_currentserverid);
		index_jumptozzdc = (TextView) findViewById(R.id.index_jumptozzdc);
		index_getnametv=(TextView) findViewById(R.id.index_getnametv);
		index_jumptozw = (TextView) findViewById(R.id.index_jumptozw);
		index_jumptohc = (TextView) findViewById(R.id.index_jumptohc);
		index_jumptologin_iv=(ImageView) findViewById(R.id.index_jumptologin_iv);
		// This entry is hidden, and its click handler only shows a toast.
		index_jumptohc.setVisibility(View.INVISIBLE);
	}

	/**
	 * 绑定事件
	 * */
	private void setListen() {
		index_jumptoserver_linear.setOnClickListener(this);
		index_jumptologin_tv.setOnClickListener(this);
		index_jumptologin_iv.setOnClickListener(this);
		index_jumptozw.setOnClickListener(this);
		index_jumptozzdc.setOnClickListener(this);
		index_jumptohc.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.index_jumptoserver_linear:
			Intent mIntentServer = new Intent(IndexActivity.this,
					LinkServerActivity.class);
			startActivity(mIntentServer);
			break;
		// Both login views open LoginActivity once an address is known. Only the text view adds
		// the extra tag=false; the image leaves it out.
		case R.id.index_jumptologin_iv:
		case R.id.index_jumptologin_tv:
			if (!TextUtils.isEmpty(MyApplication.mUserServer)) {
				Intent mIntent = new Intent(IndexActivity.this,
						LoginActivity.class);
				if(v.getId()==R.id.index_jumptologin_tv){
					mIntent.putExtra("tag", false);
				}
				startActivity(mIntent);
			} else {
				Toast.makeText(IndexActivity.this, getResources().getString(R.string.start_login_currentservernowork),
						Toast.LENGTH_SHORT).show();
			}
			break;
		// Needs a known address and a live connection, then a logged-in user. Each failed check
		// shows a dialog that closes on its own after 2 s.
		case R.id.index_jumptozw:
			if (!TextUtils.isEmpty(MyApplication.mUserServer)
					&& Network.isConnected) {
				if (!TextUtils.isEmpty(MyApplication.mUserName)) {
					Intent mIntent = new Intent(IndexActivity.this,
							MainActivity.class);					
					startActivity(mIntent);
				} else {
					AlertDialog.Builder builderupdate = new AlertDialog.Builder(IndexActivity.this);
					final View mDialog_View = LayoutInflater.from(
							IndexActivity.this).inflate(
							R.layout.item_menu_cuicaiok, null);
					ImageView mdialog_iv = (ImageView) mDialog_View
							.findViewById(R.id.item_menu_dialog_iv);
					TextView mdialog_tv = (TextView) mDialog_View
							.findViewById(R.id.item_menu_dialog_tv);
					mdialog_iv.setBackgroundResource(R.drawable.emicrodialogerror);
					mdialog_tv.setText(getResources().getString(R.string.start_index_pleaselogintocheck));
					builderupdate.setView(mDialog_View);
					builderupdate.setInverseBackgroundForced(true);
					zwdialog = builderupdate.create();
					zwdialog.show();
					// TimeCount(2000, 1000) does nothing on each tick and dismisses the dialog
					// when it finishes at 2000 ms.
					new TimeCount(2000, 1000).start();
				}
			} else {
				AlertDialog.Builder builderupdate = new AlertDialog.Builder(IndexActivity.this);
				final View mDialog_View = LayoutInflater.from(
						IndexActivity.this).inflate(R.layout.item_menu_cuicaiok,
						null);
				ImageView mdialog_iv = (ImageView) mDialog_View
						.findViewById(R.id.item_menu_dialog_iv);
				TextView mdialog_tv = (TextView) mDialog_View
						.findViewById(R.id.item_menu_dialog_tv);
				mdialog_iv.setBackgroundResource(R.drawable.emicrodialogerror);
				mdialog_tv.setText(getResources().getString(R.string.start_index_currentservernoworkpleaserelink));
				builderupdate.setView(mDialog_View);
				builderupdate.setInverseBackgroundForced(true);
				zwdialog = builderupdate.create();
				zwdialog.show();
				new TimeCount(2000, 1000).start();
			}
			break;
		// Besides an address and a live connection, this entry also needs Tag.
		case R.id.index_jumptozzdc:
			if (!TextUtils.isEmpty(MyApplication.mUserServer)
					&& Network.isConnected && Tag) {
				Intent mIntent = new Intent(IndexActivity.this,
						TakeOrderActivity.class);
				startActivity(mIntent);
			} else {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(IndexActivity.this);
				final View mDialog_View = LayoutInflater.from(
						IndexActivity.this).inflate(R.layout.item_menu_cuicaiok,
						null);
				ImageView mdialog_iv = (ImageView) mDialog_View
						.findViewById(R.id.item_menu_dialog_iv);
				TextView mdialog_tv = (TextView) mDialog_View
						.findViewById(R.id.item_menu_dialog_tv);
				mdialog_iv.setBackgroundResource(R.drawable.emicrodialogerror);
				mdialog_tv.setText(getResources().getString(R.string.start_index_currentservernoworkpleaserelink));
				mBuilder.setView(mDialog_View);
				mBuilder.setInverseBackgroundForced(true);
				zzdialog = mBuilder.create();
				zzdialog.show();
				new TimeCount(2000, 1000).start();
			}
			break;
		case R.id.index_jumptohc:
			Toast.makeText(IndexActivity.this, getResources().getString(R.string.start_index_waitopen),
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Each field holds the most recent dialog of its kind. A finishing TimeCount dismisses both
	 * when they are non-null, so the timer for one can also close the other if it is still
	 * showing.
	 */
	Dialog zwdialog = null, zzdialog = null;
	/* 定义一个倒计时的内部类 */
	public class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			if (zwdialog != null) {
				zwdialog.dismiss();
			}
			if(zzdialog!=null){
				zzdialog.dismiss();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
