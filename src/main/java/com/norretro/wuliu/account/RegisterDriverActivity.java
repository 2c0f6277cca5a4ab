/*
 * Driver sign-up screen. It reuses the register layout with only the phone page showing, sends the
 * phone number to ask for an SMS code, then sends phone and code to register. GetCodeTask disables
 * the code button while its request runs and, on success, starts a 30-step countdown in handler
 * that re-enables the button. The phone watcher keeps the button off unless exactly 11 characters
 * are typed and no countdown is pending. When registration succeeds, the phone is stored in
 * preferences and in MyApp.phone and the screen closes.
 */
package com.norretro.wuliu.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.SPUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 司机注册: 只有手机号和短信验证码, 用 register 布局的手机号页面.
 */
public class RegisterDriverActivity extends DefaultActivity implements View.OnClickListener {

    static final private int MSG_GETCODE = 1;
    /**
     * login_pw is the layout field that holds the SMS code on this page.
     */
    private TextView phone_no, login_pw;
    private Button   getCode;
    // counts the code button down once per second until it can be pressed again
    private Handler  handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_GETCODE:
                // arg1 carries the seconds left. Starting at 30, "30s" shows at once, each step
                // reposts itself one second later with one less, and the message holding 0,
                // arriving 30 seconds in, re-enables the button.
                int left = msg.arg1;
                if (left == 0) {
                    getCode.setEnabled(true);
                    getCode.setText("获取验证码");
                } else {
                    getCode.setText(left + "s");
                    left--;
                    // This pending delayed message is what afterTextChanged detects with
                    // hasMessages to tell that a countdown is running.
                    sendMessageDelayed(obtainMessage(MSG_GETCODE, left, 0), 1000);
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes after super.onCreate but before setContentView, since requestWindowFeature must
        // precede setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register);

        // A driver fills only the phone page.
        findViewById(R.id.normal_layout).setVisibility(View.GONE);
        findViewById(R.id.net_id_layout).setVisibility(View.GONE);
        findViewById(R.id.phoneno_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.logout).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title_value)).setText("司机注册");
        TextView titleRight = (TextView) findViewById(R.id.title_right);
        titleRight.setText("完成");
        titleRight.setVisibility(View.VISIBLE);
        // The title's right-hand text serves as the submit button.
        titleRight.setOnClickListener(this);
        findViewById(R.id.title_left).setOnClickListener(this);

        phone_no = (TextView) findViewById(R.id.phone_no);
        login_pw = (TextView) findViewById(R.id.login_pw);
        getCode = (Button) findViewById(R.id.get_code);
        getCode.setOnClickListener(this);
        phone_no.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The code button is enabled only when exactly 11 characters are entered, and not
                // while the resend countdown runs.
                getCode.setEnabled(phone_no.getText().length() == 11 && !handler.hasMessages(MSG_GETCODE));
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left) {
            finish();
        } else if (v.getId() == R.id.get_code) {
            getCode();
        } else if (v.getId() == R.id.title_right) {
            // Only emptiness is checked here; the 11-character rule applies only to enabling the
            // code button.
            if (TextUtils.isEmpty(phone_no.getText())) {
                toast("请输入手机号码");
            } else if (TextUtils.isEmpty(login_pw.getText())) {
                toast("请输入验证码");
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("stPhone", phone_no.getText().toString());
                params.put("smsCode", login_pw.getText().toString());
                // Sent with Constant.DRIVER_REGISTER under the keys stPhone and smsCode.
                new RegisterTask().execute(params);
            }
        }
    }

    private void getCode() {
        String name = phone_no.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, String> p = new HashMap<String, String>();
        // The code request uses the key stMyPhone, unlike stPhone in registration.
        p.put("stMyPhone", name);
        new GetCodeTask().execute(p);
    }

    class GetCodeTask extends HttpAsyncTask<DefaultBean> {

        public GetCodeTask() {
            super(Constant.GetRegCode, true, DefaultBean.class, RegisterDriverActivity.this);
            // Progress text for this request, set on the inherited pdMsg field.
            pdMsg = "正在获取验证码，请稍候...";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled before sending, so repeated taps can't fire a second request.
            getCode.setEnabled(false);
        }

        @Override
        protected void onPostExecute(DefaultBean result) {
            super.onPostExecute(result);
            // A result of 1 is the only success. A null result or any other code re-enables the
            // button at once, with no countdown.
            if (result == null || result.getResult() != 1) {
                getCode.setEnabled(true);
                toast("获取验证码失败，请重试");
            } else {
                toast("验证码已发送");
                // Starts the countdown at 30; sendToTarget posts with no delay, so "30s" appears
                // right away.
                handler.obtainMessage(MSG_GETCODE, 30, 0).sendToTarget();
            }
        }
    }

    class RegisterTask extends HttpAsyncTask<DefaultBean> {

        public RegisterTask() {
            super(Constant.DRIVER_REGISTER, true, DefaultBean.class, RegisterDriverActivity.this);
        }

        /**
         * null or "0" is a failure, "-1" a phone already registered; anything else is success
         * and the driver goes back to login with the phone saved.
         */
        @Override
        protected void onPostExecute(DefaultBean result) {
            super.onPostExecute(result);
            if (result == null || TextUtils.equals(result.getReturnString(), "0")) {
                toast("很抱歉，注册失败");
            } else if (TextUtils.equals(result.getReturnString(), "-1")) {
                toast("手机号码已经被注册");
            } else {
                toast("注册成功");
                // The phone number is stored under the login_phone key.
                SPUtils.save(RegisterDriverActivity.this, "login_phone", phone_no.getText().toString());
                MyApp.phone = phone_no.getText().toString();
                finish();
            }
        }
    }
}
