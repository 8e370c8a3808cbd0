/*
 * Collects an account and password and hands them to WsViewHelper, which reports back through the
 * OnLoginCompleteListener callbacks. Those callbacks turn the result into a message code for
 * mhandler. On a failure code the handler shows a toast and re-enables the inputs; on success it
 * calls goIn. goIn saves the credentials in the local User table with status 1, publishes the row
 * id through OPlayerApplication and opens MainActivity. The trial button fills in fixed
 * credentials and starts the same request.
 */
package com.nordarex.yzvideo.yzvideo.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordarex.wfsimope.net.ConnectionDetector;
import com.nordarex.wsviewhelpersdk.core.Configuration;
import com.nordarex.wsviewhelpersdk.core.WsViewHelper;
import com.nordarex.wsviewhelpersdk.listener.OnLoginCompleteListener;
import com.nordarex.yzvideo.yzvideo.MainActivity;
import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.act.BaseUpdateAct;
import com.nordarex.yzvideo.yzvideo.application.OPlayerApplication;

import dao.nordarex.wsview.DaoSession;
import dao.nordarex.wsview.User;
import dao.nordarex.wsview.UserDao;

public class Login extends BaseUpdateAct implements OnLoginCompleteListener{

	private Button mLogin;
	private EditText mUser, mPassword;
	/**
	 * 作用：标记是否通过试用账号登录
	 */
	private boolean isTest = false;
	private TextView login_showDescrip;
	private Handler mhandler;
	private static final String CHARSET = "UTF-8";
	private ProgressBar mProgressBar;
	/**
	 * Message codes that the login callbacks post to mhandler; each one selects a branch in
	 * handleMessage.
	 */
	public static final int LOGIN_SUCCESS = 1, LOGIN_FAILED = 2, LOGIN_ERROR = 3, LOGIN_FAILED_NO_USER = 4;
	private Toast toast;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// The handler belongs to the thread running onCreate, so toasts and goIn run there no
		// matter which thread delivers the login callbacks.
		mhandler =  new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOGIN_FAILED:
					dismissProgressDialog();
					toast.setText("密码错误");
					toast.show();
					break;
				case LOGIN_ERROR:
					dismissProgressDialog();
					toast.setText("登陆服务器超时");
					toast.show();
					break;
				case LOGIN_FAILED_NO_USER:
					dismissProgressDialog();
					toast.setText("账号不存在");
					toast.show();
					break;
				case LOGIN_SUCCESS:
					goIn();
					break;
				default:
					break;
				}
			};
		};
		
		// A single Toast is reused, so a new message replaces the text already showing instead of
		// queueing another toast.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		mUser = (EditText) findViewById(R.id.login_user_edit);
		mPassword = (EditText) findViewById(R.id.login_passwd_edit);
		
		mProgressBar = (ProgressBar) findViewById(R.id.login_prossgbar);
		final Button try_account_btn = (Button) findViewById(R.id.try_account_btn);
		/**
		 * 作用：完成用户按钮选择事件的响应
		 */
		mLogin = (Button) findViewById(R.id.login);
		mLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login(v);
			}
		});
		try_account_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ConnectionDetector.getConnectionDetector(Login.this).isConnectingToInternet()){
					toast.setText("没有网络");
					toast.show();
				}else{
					// The fields are filled before showProgressDialog because it builds the
					// Configuration from the current text of mUser and mPassword.
					isTest = true;
					mUser.setText("123");
					mPassword.setText("TRY_ACCOUNT_PASSWORD");
					showProgressDialog();
				}
			}
		});
		// Starts with no logged-in user, so a getUserID() > 0 check fails until goIn stores a real
		// id.
		OPlayerApplication.setUserID(-1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * 按返回键退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// This acts only on ACTION_DOWN. Pending result codes are removed so that goIn cannot
		// start MainActivity after this screen has been closed.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction()==KeyEvent.ACTION_DOWN)) {
			mhandler.removeMessages(LOGIN_SUCCESS);
			mhandler.removeMessages(LOGIN_FAILED);
			mhandler.removeMessages(LOGIN_ERROR);
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 功能：完成登陆，启动主界面
	 */
	protected void goIn() {
		DaoSession daoSession = OPlayerApplication.getDaoSession(getApplicationContext());
		UserDao userDao = daoSession.getUserDao();
		// The user is looked up by the typed account name: an unknown name gets a new row, and an
		// existing row has its password overwritten. Either way the row gets status 1.
		User u =	userDao.getUser(mUser.getText().toString());
		if(u == null){
			u = new User();
			u.setUsername(mUser.getText().toString());
			u.setPassword(mPassword.getText().toString());
			// Status 1 is what WelCome queries to decide that someone is already logged in.
			u.setStatus(1);
			userDao.insert(u);
		}else{
			u.setPassword(mPassword.getText().toString());
			u.setStatus(1);
			userDao.update(u);
		}
		
		
		// u.getId() must be non-null here, so a newly created user depends on insert having filled
		// in its id.
		OPlayerApplication.setUserID(u.getId().intValue());
		
		dismissProgressDialog();
		Intent intent =new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}
	
	public void login(View v){
		// Checks run in order and stop at the first failure. For example, with a connection and an
		// empty account field, only "请输入账号" is shown and no request is sent.
		if(!ConnectionDetector.getConnectionDetector(this).isConnectingToInternet()){
			toast.setText("没有网络");
			toast.show();
		}else if("".equals(mUser.getText().toString())){
			toast.setText("请输入账号");
			toast.show();
		}else if("".equals(mPassword.getText().toString())){
			toast.setText("请输入密码");
			toast.show();
		}else{
			isTest = false;
			showProgressDialog();
		}
	}

	/**
	 * 作用：显示登录等待进度并发起登录
	 */
	private void showProgressDialog() {
		// The inputs are locked while the request runs so the text cannot change after it has been
		// copied into the Configuration. init must precede login so that WsViewHelper holds these
		// credentials; this activity is passed in as the listener for the result.
		mProgressBar.setVisibility(View.VISIBLE);
		mUser.setEnabled(false);
		mPassword.setEnabled(false);
		WsViewHelper wsViewHelper = WsViewHelper.getInstance();
		Configuration config = new Configuration.Builder()
				.userName(mUser.getText().toString())
				.password(mPassword.getText().toString())
				.build();
		wsViewHelper.init(config);
		wsViewHelper.login(this);
	}
	
	/**
	 * 作用：完成隐藏登录等待提示框及恢复用户名、密码等输入状态
	 */
	private void dismissProgressDialog() {
		mUser.setEnabled(true);
		mPassword.setEnabled(true);
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void onLoginSuccess() {
		dismissProgressDialog();
		// The success code reaches goIn through the handler instead of being acted on directly in
		// the callback.
		mhandler.sendEmptyMessage(LOGIN_SUCCESS);
	}

	@Override
	public void onLoginFail(int errorNo, String errorMsg) {
		dismissProgressDialog();
		// Known error numbers map to their own toasts; any other number, such as a timeout, falls
		// back to the generic server-error message.
		if(errorNo == WsViewHelper.ERROR_NO_USER){
			mhandler.sendEmptyMessage(LOGIN_FAILED_NO_USER);
		}else if(errorNo == WsViewHelper.ERROR_PASSWORD){
			mhandler.sendEmptyMessage(LOGIN_FAILED);
		}else{
			mhandler.sendEmptyMessage(LOGIN_ERROR);
		}
	}
}
