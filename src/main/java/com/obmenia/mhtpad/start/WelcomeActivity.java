/*
 * Shows a splash screen for 2.5 seconds. If a server address was saved, it reconnects and polls
 * every 500 ms until the connection attempt and the sync either finish or fail, then records or
 * clears the server. It always moves on to IndexActivity and finishes.
 */
package com.obmenia.mhtpad.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.base.SpUtil;
import com.obmenia.network.Network;
import com.obmenia.network.SyncProcess;

public class WelcomeActivity extends Activity {

	private Handler counthandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 连接线程还在连接时继续等待, 慢的服务器不算连接失败
			if (SyncProcess.getProcess() < 100 && (Network.isConnected || MyApplication.mainConnectThread.isAlive())) {
				// Keeps waiting while sync progress is below 100 and the connection is up or the
				// connect thread is still trying. For example, a thread that has ended without
				// connecting stops the wait and leads to the error toast.
				counthandler.sendEmptyMessageDelayed(0, 500);
			} else {
				// 判断是否连接到服务器
				if (SyncProcess.getProcess() == 100 && Network.isConnected) {
					MyApplication.mUserServer = MyApplication.ipString;
					// 记录当前已经连接到服务器
					new SpUtil(WelcomeActivity.this)
							.setLinkedId(MyApplication.mUserServer);
					Toast.makeText(
							WelcomeActivity.this,
							getResources().getString(
									R.string.start_serverlinkok),
							Toast.LENGTH_SHORT).show();
				} else {
					MyApplication.mUserServer = "";
					Toast.makeText(
							WelcomeActivity.this,
							getResources()
									.getString(R.string.start_serverlinkerror),
							Toast.LENGTH_SHORT).show();
				}
				startActivity(new Intent(WelcomeActivity.this,
						IndexActivity.class));
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				SpUtil spUtils = new SpUtil(WelcomeActivity.this);
				// The saved address is used both as the connect target and as the current server
				// before the connection is verified.
				if (!TextUtils.isEmpty(spUtils.getLinkedId())) {
					// 如果曾经连接过 服务器需要验证服务器是否可以再次连接
					MyApplication.ipString = spUtils.getLinkedId();
					MyApplication.mUserServer = spUtils.getLinkedId();
					MyApplication.ConnectionMainThread();
					counthandler.sendEmptyMessageDelayed(0, 500);
				} else {
					// 如果没有连接过，则先去设置服务器地址
					startActivity(new Intent(WelcomeActivity.this,
							IndexActivity.class));
					finish();
				}
			}
		}, 2500);
	}
}
