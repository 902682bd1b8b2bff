/*
 * Shows a small centred login window, restores saved credentials and the two login checkboxes, and
 * sends a login command to the server in the background. A submit builds a JSON "DL" command and
 * hands it to MyApplication.CallServer together with the LoginHandler. The reply comes back
 * through that handler to loginCallBack. On "SUCCESS" the credentials are stored in MyApplication
 * statics and, when the auto-login flag is set, in the local database; then the activity finishes.
 */
package com.obmenia.mhtpad.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.base.SpUtil;
import com.obmenia.mhtpad.base.URIL;
import com.obmenia.mhtpad.main.SelectTableActivity;
import com.obmenia.model.LoginInfo;
import com.obmenia.model.ModelBase;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private TextView login_finishtv = null;
	private Button login_submitbtn = null;

	private EditText login_usernameet = null;
	private EditText login_userpwdet = null;

	/**
	 * Created during construction on the main thread, so the no-argument Handler binds to the main
	 * looper, and loginCallBack can touch views even though CallServer answers from a worker
	 * thread.
	 */
	LoginHandler handler = new LoginHandler();

	private CheckBox login_autologin_typecb = null;
	private CheckBox login_keep_login = null;

	/**
	 * Read from the "tag" intent extra; when true, a successful login also opens
	 * SelectTableActivity before this activity finishes.
	 */
	Boolean Tag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Intent intent = getIntent();
		if (intent != null) {
			Tag = intent.getBooleanExtra("tag", false);
		}

		// initView runs before setListen so the setChecked calls that restore saved state do not
		// fire the listeners and write the preferences back.
		initView();

		setListen();
	}

	/**
	 * 初始化控件
	 * */
	private void initView() {

		login_finishtv = (TextView) findViewById(R.id.login_finishtv);
		login_submitbtn = (Button) findViewById(R.id.login_submitbtn);

		login_usernameet = (EditText) findViewById(R.id.login_usernameet);
		login_userpwdet = (EditText) findViewById(R.id.login_userpwdet);

		login_autologin_typecb = (CheckBox) findViewById(R.id.login_autologin_typecb);
		login_keep_login = (CheckBox) findViewById(R.id.login_keep_login);

		// 判断账号是否已经登录过
		SpUtil spUtils = new SpUtil(this);
		// The auto-login flag doubles as "remember credentials": only then are the stored name and
		// password filled in.
		if (spUtils.isLogined()) {
			login_autologin_typecb.setChecked(true);
			// 自动登录状态下如果是设置了记住密码就显示密码
			LoginInfo logininfo = ModelBase.db.findById("1314",
					LoginInfo.class);
			if (logininfo != null) {
				login_usernameet.setText(logininfo.getLoginname());
				login_userpwdet.setText(logininfo.getLoginpwd());
			}
		} else {
			// 无登录
			login_autologin_typecb.setChecked(false);
		}
		// Keep-login is only restored when auto-login is also set, matching the rule the listeners
		// enforce.
		if (spUtils.isLogined()) {
			if (spUtils.getKeepLogin()) {
				// 已经登录
				login_keep_login.setChecked(true);
			}
		}
	}

	// 监听事件
	private void setListen() {
		login_finishtv.setOnClickListener(this);
		login_submitbtn.setOnClickListener(this);
		login_autologin_typecb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 将选中状态保存起来
						SpUtil spUtils = new SpUtil(LoginActivity.this);
						// Saved on every toggle, including toggles made by setChecked from the
						// keep-login listener below.
						spUtils.setLogined(isChecked);
						// 取消该选项时，同时取消保持登录
						if (!isChecked) {
							// Unchecking auto-login also clears keep-login, which in turn fires
							// that box's listener and saves false.
							if (login_keep_login.isChecked()) {
								login_keep_login.setChecked(false);
							}
						}
					}
				});
		login_keep_login
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 先判断是否进入自动登录选项
						if (isChecked) {
							// Keep-login requires auto-login, so checking it forces auto-login on,
							// and that listener then persists isLogined as true.
							if (!login_autologin_typecb.isChecked()) {
								login_autologin_typecb.setChecked(true);
							}
						}
						// 将选中状态保存起来
						SpUtil spUtils = new SpUtil(LoginActivity.this);
						spUtils.setKeepLogin(isChecked);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_finishtv:
			finish();
			break;
		case R.id.login_submitbtn:
				// mUserServer is cleared by WelcomeActivity when the startup connection check
				// fails, so an empty value blocks login with a "server not working" message.
				if (!TextUtils.isEmpty(MyApplication.mUserServer)) {
					if (!TextUtils.isEmpty(login_usernameet.getText().toString()
							.trim())) {

						// 连接服务器
						try {
							// Only the trimmed user name must be non-empty; an empty password is
							// sent as "". The request looks like
							// {"CMD":"DL","CONTENT":{DeviceCode, UserName, Password,
							// PosSiteDevType:3}}.
							JSONObject content = new JSONObject();
							content.put("DeviceCode", MyApplication.macId);
							content.put("UserName", login_usernameet.getText()
									.toString().trim());
							content.put("Password", login_userpwdet.getText()
									.toString().trim());
							content.put("PosSiteDevType", 3);
							JSONObject request = new JSONObject();
							request.put("CMD", "DL");
							request.put("CONTENT", content);
							// Returns at once; the reply arrives later as a message on handler.
							MyApplication.CallServer(request.toString(), handler);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(
								this,
								getResources().getString(
										R.string.start_login_usernameisnone),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.start_login_currentservernowork),
							Toast.LENGTH_SHORT).show();
				}
		default:
			break;
		}
	}

	private void loginCallBack(Object obj) {
		JSONObject json;
		try {

			// obj is the server reply; text that is not JSON, or a missing "state" or "content"
			// key, ends in the JSONException handler with only a stack trace.
			json = new JSONObject(obj.toString());

			Log.i("tag:TAG", json.toString());
			
			if (json.get("state").equals("SUCCESS")) {
				// 将用户名，密码，管理员的账号密码保存起来
				MyApplication.mUserName = login_usernameet.getText().toString()
						.trim();
				MyApplication.mUserPwd = login_userpwdet.getText().toString()
						.trim();

				SpUtil spUtils = new SpUtil(LoginActivity.this);
				// Credentials reach the database only when the auto-login flag is set: the
				// existing row is updated in place, otherwise a new one is saved under the same
				// fixed id.
				if (spUtils.isLogined()) {
					MyApplication.mIsKeepLogin = spUtils.getKeepLogin();
					if (ModelBase.db.findById("1314", LoginInfo.class) != null) {

						LoginInfo CurInfo = ModelBase.db
								.findById("1314", LoginInfo.class);
						CurInfo.setLoginname(login_usernameet.getText()
								.toString().trim());
						CurInfo.setLoginpwd(login_userpwdet.getText()
								.toString().trim());
						ModelBase.db.update(CurInfo);
					} else {
						LoginInfo info = new LoginInfo();
						info.setLogininfoId("1314");
						info.setLoginname(login_usernameet.getText().toString()
								.trim());
						info.setLoginpwd(login_userpwdet.getText().toString()
								.trim());
						ModelBase.db.save(info);
					}

				}
				// The statics set above are kept for the rest of the process, whether or not
				// SelectTableActivity is opened.
				if (Tag) {
					Intent intent = new Intent(LoginActivity.this,
							SelectTableActivity.class);
					startActivity(intent);
				}
				finish();
			} else {
				Toast.makeText(this, json.get("content").toString(),
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理登录请求的网络返回消息
	 * */
	public class LoginHandler extends Handler {
		public LoginHandler() {
			super();
		}

		public LoginHandler(Looper mLooper) {
			super(mLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages with any other what value are ignored.
			if (msg.what == URIL.DL) {
				loginCallBack(msg.obj);
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		View decoview = getWindow().getDecorView();
		WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decoview
				.getLayoutParams();
		layoutParams.gravity = Gravity.CENTER;
		// Keeps the login dialog at one third of the screen width plus 50 pixels; for a 1920-pixel
		// screen that is 640 + 50 = 690.
		layoutParams.width = (getScreenWidth(LoginActivity.this) / 3 + 50);
		getWindowManager().updateViewLayout(decoview, layoutParams);
	}

	/**
	 * @param ctx
	 *            the context
	 * @return Screen width(pixel).
	 */
	public int getScreenWidth(Context ctx) {
		WindowManager windowMgr = ((WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowMgr.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}
}
