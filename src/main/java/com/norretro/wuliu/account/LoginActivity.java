/*
 * Drives a phone-number login that uses a texted code. Editing the phone field turns the code
 * button on or off. Tapping it runs GetCodeTask, and on success the handler starts a 30-second
 * countdown. Tapping login runs LoginTask with the phone, the code and a device token. A
 * successful result is kept in MyApp and saved to preferences, then the driver or main screen
 * opens as the root of a new task.
 */
package com.norretro.wuliu.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MainActivity;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.driver.CurrentBillActivity;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.netbean.LoginUser;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.SPUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends DefaultActivity implements View.OnClickListener, TextWatcher {

	private EditText loginName, loginpw;
	private Button getCode;
	private static final int MSG_GETCODE =1;
	/**
	 * Each MSG_GETCODE shows the seconds in arg1 and posts itself again one second later with arg1
	 * one lower. At 0 it turns the button back on and restores its text. Starting at 30, the
	 * button reads 30s, 29s … 1s, then unlocks about 30 seconds later.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GETCODE:
				int left = msg.arg1;
				if(left == 0){
					getCode.setEnabled(true);
					getCode.setText("获取验证码");
				}else{
					getCode.setText(left + "s");
					left--;
					// This pending message is what makes hasMessages(MSG_GETCODE) true in
					// afterTextChanged, so the button stays off for the whole countdown.
					sendMessageDelayed(obtainMessage(MSG_GETCODE, left, 0), 1000);
				}
				break;

			default:
				break;
			}
		}
	};

	private void gotoMain(){
		//进入主页
		Intent in;
		// The same boolean resource also picks the registration screen in onClick.
		if(getResources().getBoolean(R.bool.is_driver)){
			in = new Intent(this, CurrentBillActivity.class);
		}else{
			in = new Intent(this, MainActivity.class);
		}
		// CLEAR_TASK works only together with NEW_TASK. Together they make the target the root of
		// a fresh task and drop this login screen from the back stack.
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(in);
	}

	private void login() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String name = loginName.getText().toString();
		String pw = loginpw.getText().toString();
		// An empty phone, or an empty code, only shows a toast and sends nothing.
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(pw)) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("stPhone", name);
			params.put("stVerCode", pw);
			// The token is the device id from TelephonyManager with "AD_" in front.
			params.put("stTokenCode", "AD_"+tm.getDeviceId());
			new LoginTask().execute(params);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		loginName = (EditText) findViewById(R.id.login_name);
		// Only the phone field is watched, so editing the code field never changes the button.
		loginName.addTextChangedListener(this);
		loginpw = (EditText) findViewById(R.id.login_pw);
		getCode = (Button) findViewById(R.id.get_code);


		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		getCode.setOnClickListener(this);
	}

	private void getCode(){
		String name = loginName.getText().toString();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
			return;
		} 

		Map<String , String> p = new HashMap<String, String>();
		p.put("stMyPhone", name);

		new GetCodeTask().execute(p);
	}

	class GetCodeTask extends HttpAsyncTask<DefaultBean>{
		public GetCodeTask() {
			super(Constant.GetVerificationCode, true,
					DefaultBean.class, LoginActivity.this);
			pdMsg = "正在获取验证码，请稍候...";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button is turned off before the request so repeated taps cannot send a second
			// one while the first is pending.
			getCode.setEnabled(false);
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			String alertMsg = null;
			// A null result or 0 means failure and -1 means the number is not registered. Both
			// turn the button back on. Any other value counts as sent, so the button stays off
			// until the handler's countdown reaches 0.
			if(result==null||result.getResult()==0){
				alertMsg ="获取验证码失败，请重试";
				getCode.setEnabled(true);
			}else{
				if(result.getResult()==-1){
					alertMsg ="号码未注册";
					getCode.setEnabled(true);
				}else{
					toast("验证码已发送");
					handler.obtainMessage(MSG_GETCODE, 30,0).sendToTarget();
				}
			}
			if(alertMsg!=null){
				showAlert(alertMsg);
			}
		}
	}

	class LoginTask extends HttpAsyncTask<LoginUser>{

		public LoginTask() {
			super(Constant.LoggIn, true, LoginUser.class, LoginActivity.this);
			pdMsg="正在登录，请稍候...";
		}

		@Override
		protected void onPostExecute(LoginUser result) {
			super.onPostExecute(result);
			// Result 0 means failure, 1 success and 2 an unknown number. A null result or any
			// other value shows nothing here.
			if(result!=null){
				switch (result.getResult()) {
				case 0:
					toast("登录失败，请重试");
					break;
				case 1:
					// On success the user and the phone are kept in MyApp's static fields. The
					// phone is saved under "login_phone" and the LoginUser, serialized to JSON,
					// under "account_info". If serializing fails, only the stack trace is printed
					// and login still goes ahead.
					MyApp.user = result;
					MyApp.phone = loginName.getText().toString();
					ObjectMapper objectMapper = new ObjectMapper(); 
					SPUtils.save(LoginActivity.this, "login_phone", MyApp.phone);
					try {
						String json = objectMapper.writeValueAsString(result);
						SPUtils.save(LoginActivity.this, "account_info", json);
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
					toast("登录成功");
					gotoMain();
					break;
				case 2:
					toast("手机号码不存在，请重试");
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.get_code) {
			getCode();
		} else if (v.getId() == R.id.login) {
			login();
		} else if (v.getId() == R.id.register) {
			if(getResources().getBoolean(R.bool.is_driver)){
				startActivity(new Intent(this, RegisterDriverActivity.class));
			}else{
				startActivity(new Intent(this, RegisterActivity.class));
			}
		}
	}

	/**
	 * This callback and onTextChanged are left empty; only afterTextChanged acts on edits.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Codes can only be requested once the phone field holds exactly 11 characters, and not
		// while the countdown runs.
		getCode.setEnabled(loginName.getText().length()==11 && !handler.hasMessages(MSG_GETCODE));
	}

}
