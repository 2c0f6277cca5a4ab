/*
 * Runs a three-page account registration form, which also serves as a personal info screen when
 * started with the "settings" extra, and submits it to the server. At start a non-cancelable
 * progress dialog waits for two async results, the role list and a reverse-geocoded location, and
 * step counts them down in netFinish; if either fails, the screen closes. pageStep picks which
 * layout refreshPage shows: page 0 holds role, contact and car or location fields, page 1 looks up
 * a company by its IoT identifier, and page 2 takes phone number and SMS code. The title buttons
 * move between pages once check passes for the current page, and on page 2 doRegister builds one
 * request from fields on all pages. An inner Handler runs the 30-second countdown before the SMS
 * code button can be pressed again.
 */
package com.norretro.wuliu.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MainActivity;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.netbean.CpInfo;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.netbean.RoleList;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.LocationUtils;
import com.norretro.wuliu.utils.SPUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own click, location and text listener; its TextWatcher methods are registered on the
 * contact name field only.
 */
public class RegisterActivity extends DefaultActivity implements View.OnClickListener, LocationUtils.LocationListener, TextWatcher {

    /**
     * Page containers for pageStep 0, 1 and 2; refreshPage makes exactly one of them visible.
     */
    private View              normal_layout, net_id_layout, phoneno_layout;

    private TextView          phone_no, login_pw, net_id, addres, accountType, accountName, carNo, carWeight, carLength, companyName, companyId;
    private TextView          location, netcompany_name, titleRight;

    /**
     * Rows inside page 0 that the account type dialog shows or hides according to the chosen role
     * code.
     */
    private View              address_layout, location_layout, car_no_layout, car_weight_layout, car_length_layout, company_123;

    /**
     * Stored by onLocation and read by netFinish once both startup loads have arrived.
     */
    private ReverseGeoCodeResult reverseGeoCodeResult;
    private ProgressDialog    progress;

    /**
     * Number of startup loads still outstanding: the role list and the location result. Each
     * success calls netFinish, which decrements it. Example: the role list arrives first, so step
     * goes from 2 to 1; the location arrives, 1 goes to 0, and the dialog closes and the location
     * text is filled.
     */
    private int               step = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.register);

        normal_layout = findViewById(R.id.normal_layout);
        net_id_layout = findViewById(R.id.net_id_layout);
        phoneno_layout = findViewById(R.id.phoneno_layout);
        phone_no = (TextView) findViewById(R.id.phone_no);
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
        login_pw = (TextView) findViewById(R.id.login_pw);
        net_id = (TextView) findViewById(R.id.net_id);
        getCode = (Button) findViewById(R.id.get_code);
        getCode.setOnClickListener(this);
        addres = (TextView) findViewById(R.id.addres);
        findViewById(R.id.get_company).setOnClickListener(this);
        netcompany_name = (TextView) findViewById(R.id.netcompany_name);
        findViewById(R.id.title_left).setOnClickListener(this);
        titleRight = (TextView) findViewById(R.id.title_right);
        titleRight.setOnClickListener(this);
        accountType = (TextView) findViewById(R.id.account_type);
        findViewById(R.id.company_layout).setOnClickListener(this);
        accountType.setOnClickListener(this);
        address_layout = findViewById(R.id.address_layout);
        accountName = (TextView) findViewById(R.id.account_name);
        // The activity's own watcher recomputes the code button from the phone field, so edits to
        // the contact name re-check the same condition.
        accountName.addTextChangedListener(this);
        location = (TextView) findViewById(R.id.location);
        location.setOnClickListener(this);
        carNo = (TextView) findViewById(R.id.car_no);
        carWeight = (TextView) findViewById(R.id.car_weight);
        carLength = (TextView) findViewById(R.id.car_length);
        companyName = (TextView) findViewById(R.id.company_name);
        companyId = (TextView) findViewById(R.id.company_id);
        location_layout = findViewById(R.id.location_layout);
        car_no_layout = findViewById(R.id.car_no_layout);
        car_weight_layout = findViewById(R.id.car_weight_layout);
        car_length_layout = findViewById(R.id.car_length_layout);
        company_123 = findViewById(R.id.company_123);

        findViewById(R.id.company_layout).setOnClickListener(this);

        // While this dialog is up nothing on the form can be pressed, so accountType's tag, which
        // check, doRegister and onClick unbox as an Integer, is set by getRoleList before any of
        // them runs.
        progress = ProgressDialog.show(this, getString(R.string.app_name), "正在加载数据，请稍候...");
        progress.setCancelable(false);
        new getRoleList().execute();

        // In settings mode the screen gains a logout button, loses the forward title button and is
        // titled "personal info".
        if (getIntent().getBooleanExtra("settings", false)) {
            findViewById(R.id.logout).setOnClickListener(this);
            findViewById(R.id.logout).setVisibility(View.VISIBLE);
            findViewById(R.id.title_right).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.title_value)).setText("个人信息");
        } else {
            findViewById(R.id.logout).setVisibility(View.GONE);
            findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        }

        // Results come back through onLocation, which either records the address or closes the
        // screen.
        LocationUtils locationUtils = new LocationUtils(RegisterActivity.this);
        locationUtils.listener = RegisterActivity.this;
        locationUtils.startService(true);

        findViewById(R.id.logout).setOnClickListener(this);
    }

    /**
     * Maps pageStep to the visible container and the forward label: "Next" on page 0, "Done" on
     * pages 1 and 2. Any other value leaves the views unchanged.
     */
    private void refreshPage() {
        switch (pageStep) {
        case 0:
            normal_layout.setVisibility(View.VISIBLE);
            net_id_layout.setVisibility(View.GONE);
            phoneno_layout.setVisibility(View.GONE);
            titleRight.setText("下一步");
            break;
        case 1:
            normal_layout.setVisibility(View.GONE);
            net_id_layout.setVisibility(View.VISIBLE);
            phoneno_layout.setVisibility(View.GONE);
            titleRight.setText("完成");
            break;
        case 2:
            normal_layout.setVisibility(View.GONE);
            net_id_layout.setVisibility(View.GONE);
            phoneno_layout.setVisibility(View.VISIBLE);
            titleRight.setText("完成");
            break;
        }
    }

    /**
     * Validates only the fields of the current page, shows a toast naming the first missing one
     * and returns false; true lets onClick move on or register.
     */
    private boolean check() {
        switch (pageStep) {
        case 0:
            // The tag is an index into roleList, set to 0 by getRoleList or to the dialog choice;
            // this local shadows the field of the same name.
            int accountTypeSelect = (Integer) accountType.getTag();
            if (TextUtils.isEmpty(accountName.getText())) {
                toast("请输入联系人");
                return false;
            } else {
                // Role code "3" is the role with car fields: plate, load and length must all be
                // filled.
                if (TextUtils.equals(roleList.getRoleList().get(accountTypeSelect).getRoleCode(), "3")) {
                    if (TextUtils.isEmpty(carNo.getText())) {
                        toast("请输入车牌号");
                        return false;
                    }
                    if (TextUtils.isEmpty(carWeight.getText())) {
                        toast("请输入载重量");
                        return false;
                    }
                    if (TextUtils.isEmpty(carLength.getText())) {
                        toast("请输入车长");
                        return false;
                    }
                } else {
                    // Any role other than "3" and "4" must have a company found by lookup, so
                    // cpInfo must be non-null; role "4" needs neither a car nor a company.
                    if (!TextUtils.equals(roleList.getRoleList().get(accountTypeSelect).getRoleCode(), "4")) {
                        if (cpInfo == null) {
                            toast("请输入企业物联网标志");
                            return false;
                        }
                    }
                }
            }
            break;
        case 1:
            // netcompany_name is filled only by a successful GetCPTask, so this checks that a
            // lookup succeeded, not just that an id was typed.
            if (TextUtils.isEmpty(netcompany_name.getText())) {
                toast("请输入企业物联网标志");
                return false;
            }
            break;
        case 2:
            if (TextUtils.isEmpty(phone_no.getText())) {
                toast("请输入手机号码");
                return false;
            }
            if (TextUtils.isEmpty(login_pw.getText())) {
                toast("请输入验证码");
                return false;
            }
            break;

        }
        return true;
    }

    /**
     * Collects fields from all three pages into one parameter map and posts it with RegisterTask;
     * runs only after check passed on page 2.
     */
    private void doRegister() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("stPhone", phone_no.getText().toString());
        params.put("UserName", accountName.getText().toString());
        // CpCode is left out entirely when no company lookup succeeded, as for roles "3" and "4".
        if (cpInfo != null) {
            params.put("CpCode", cpInfo.getCpCode());
        }

        // The location text is city and county joined by one space, as both onActivityResult and
        // netFinish write it; for "X Y" CityCode becomes "X" and CountyCode "Y".
        String[] parts = location.getText().toString().split(" ");

        params.put("CityCode", parts[0]);
        params.put("CountyCode", parts[1]);

        int role = (Integer) accountType.getTag();
        // The tag index picks the role object, whose code, not its display name, is sent.
        params.put("Role", roleList.getRoleList().get(role).getRoleCode());

        params.put("CarNo", carNo.getText().toString());
        // Length and load are sent only for role code "3", the role with car fields. Every other
        // role sends "0" for both, and CarNo is sent whatever the role.
        if (TextUtils.equals("3", params.get("Role"))) {
            params.put("CarLen", carLength.getText().toString());
            params.put("CarLoad", carWeight.getText().toString());
        } else {
            params.put("CarLen", "0");
            params.put("CarLoad", "0");
        }
        // The login_pw field holds the SMS code, as check's prompt for it shows.
        params.put("smsCode", login_pw.getText().toString());

        new RegisterTask().execute(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // 101 is the request code used when the location field opens CitySelectActivity.
            case 101:
                AddressBean.City city = (AddressBean.City) data.getSerializableExtra("city");
                // The county arrives under the "country" key.
                AddressBean.County county = (AddressBean.County) data.getSerializableExtra("country");
                location.setText(city.getCityName() + " " + county.getCountyName());
                break;
            }
        }
    }

    /**
     * Message code for the countdown ticks; the text watchers test for a pending one to keep the
     * button disabled.
     */
    static final private int MSG_GETCODE    = 1;
    private Button           getCode;
    /**
     * Mirrors the tag of accountType; the tag is what the other methods read.
     */
    private int              accountTypeSelect;
    /**
     * Role display names in the same order as roleList, so one dialog index selects both name and
     * code.
     */
    private String[]         roleStringList;
    private RoleList         roleList;
    /**
     * Stays null until a company lookup succeeds.
     */
    private CpInfo           cpInfo;
    /**
     * Current page, 0 to 2; it drops to -1 only on the way to finish().
     */
    private int              pageStep       = 0;
    // counts the code button down once per second until it can be pressed again
    private Handler          handler        = new Handler() {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    switch (msg.what) {
                                                    case MSG_GETCODE:
                                                        // arg1 carries the seconds left.
                                                        int left = msg.arg1;
                                                        // At 0 no further message is posted, so hasMessages
                                                        // turns false and typing can enable the button
                                                        // again.
                                                        if (left == 0) {
                                                            getCode.setEnabled(true);
                                                            getCode.setText("获取验证码");
                                                        } else {
                                                            getCode.setText(left + "s");
                                                            // Example started at 30 by GetCodeTask: the label
                                                            // shows 30s, then one less each second down to 1s;
                                                            // the message carrying 0 arrives about 30 seconds
                                                            // after the start and restores the label.
                                                            left--;
                                                            sendMessageDelayed(
                                                                               obtainMessage(
                                                                                             MSG_GETCODE,
                                                                                             left,
                                                                                             0),
                                                                               1000);
                                                        }
                                                        break;
                                                    }
                                                }
                                            };

    @Override
    public void onClick(View v) {
        // Back from page 2 always returns to page 0, matching forward from page 0, which skips
        // page 1. Back from page 1 gives 0, and from page 0 gives -1, which closes the screen.
        if (v.getId() == R.id.title_left) {
            if (pageStep == 2) {
                pageStep = 0;
            } else {
                pageStep--;
            }
            if (pageStep < 0) {
                finish();
            } else {
                refreshPage();
            }
        } else if (v.getId() == R.id.location) {
            startActivityForResult(new Intent(this, CitySelectActivity.class),
                                   101);
        } else if (v.getId() == R.id.logout) {
            // Clears the stored account and phone, then starts LoginActivity; CLEAR_TASK together
            // with NEW_TASK leaves it as the only activity in a fresh task.
            SPUtils.delete(this, "account_info");
            SPUtils.delete(this, "login_phone");
            Intent in = new Intent(this, LoginActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
            return;
        } else if (v.getId() == R.id.title_right) {
            // Moves forward only when the current page is valid; on page 2 it registers instead of
            // changing page.
            if (check()) {
                if (pageStep == 2) {
                    doRegister();
                } else {
                    if (pageStep == 0) {
                        // Forward from page 0 skips the company page; page 1 is reached only
                        // through the company row.
                        pageStep = 2;
                    } else {
                        // From page 1 an empty contact name sends the user back to page 0 to fill
                        // it; otherwise it goes on to page 2.
                        if (TextUtils.isEmpty(accountName.getText())) {
                            pageStep--;
                        } else {
                            pageStep++;
                        }
                    }
                    refreshPage();
                }
            }
        } else if (v.getId() == R.id.get_code) {
            getCode();
        } else if (v.getId() == R.id.account_type) {
            // Opens the role dialog with the current choice preselected.
            int select = (Integer) accountType.getTag();
            new AlertDialog.Builder(this).setTitle("请选择身份")
                                         .setSingleChoiceItems(roleStringList,
                                                               select,
                                                               new DialogInterface.OnClickListener() {

                                                                   @Override
                                                                   public void onClick(
                                                                                       DialogInterface dialog,
                                                                                       int which) {
                                                                       accountTypeSelect = which;
                                                                       // Other methods read the choice from this tag as an
                                                                       // index.
                                                                       accountType.setTag(which);
                                                                       accountType.setText(roleStringList[accountTypeSelect]);
                                                                       // Resets the page 0 rows before the role-specific
                                                                       // branch: the address row is always hidden and the
                                                                       // company row shown by default.
                                                                       address_layout.setVisibility(View.GONE);
                                                                       company_123.setVisibility(View.VISIBLE);
                                                                       // Role "3" shows the car rows and hides location and
                                                                       // company, matching what check requires of it.
                                                                       if (TextUtils.equals(roleList.getRoleList()
                                                                                                    .get(accountTypeSelect)
                                                                                                    .getRoleCode(),
                                                                                            "3")) {
                                                                           location_layout.setVisibility(View.GONE);
                                                                           car_no_layout.setVisibility(View.VISIBLE);
                                                                           car_weight_layout.setVisibility(View.VISIBLE);
                                                                           car_length_layout.setVisibility(View.VISIBLE);
                                                                           company_123.setVisibility(View.GONE);
                                                                       } else {
                                                                           location_layout.setVisibility(View.VISIBLE);
                                                                           car_no_layout.setVisibility(View.GONE);
                                                                           car_weight_layout.setVisibility(View.GONE);
                                                                           car_length_layout.setVisibility(View.GONE);
                                                                           if (TextUtils.equals(roleList.getRoleList()
                                                                                                        .get(accountTypeSelect)
                                                                                                        .getRoleCode(),
                                                                                                "4")) {

                                                                               // Role "4" also hides the company row, since check
                                                                               // asks it for no company.
                                                                               company_123.setVisibility(View.GONE);
                                                                           }
                                                                       }
                                                                       dialog.dismiss();
                                                                   }
                                                               })

                                         .show();
        } else if (v.getId() == R.id.company_layout) {
            // The company row on page 0 opens the lookup page, page 1.
            pageStep++;
            refreshPage();
        } else if (v.getId() == R.id.get_company) {
            // The typed identifier is sent as CpCode; a match fills cpInfo in GetCPTask.
            String id = net_id.getText().toString();
            if (TextUtils.isEmpty(id)) {
                toast("请输入物联网标志");
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("CpCode", id);
                new GetCPTask().execute(params);
            }
        }
    }

    /**
     * Checks only that the phone field is not empty; the 11-character rule is kept by the watchers
     * through the button's enabled state.
     */
    private void getCode() {
        final String name = phone_no.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, String> p = new HashMap<String, String>();
        p.put("stMyPhone", name);
        new GetCodeTask().execute(p);

    }

    /**
     * Called once for each successful startup load; the last call closes the dialog and fills the
     * detected city and district as a default that the user can change through CitySelectActivity.
     */
    private void netFinish() {
        step--;

        if (step == 0) {
            progress.dismiss();
            // step reaches 0 only after onLocation has stored a result, so reverseGeoCodeResult is
            // set here.
            String city = reverseGeoCodeResult.getAddressDetail().city;
            String dist = reverseGeoCodeResult.getAddressDetail().district;
            location.setText(city + " " + dist);
        }
    }

    @Override
    public void onLocation(ReverseGeoCodeResult result, LatLng location) {
        // No address means no default location, so the dialog is closed and the screen finishes
        // instead of waiting.
        if (result == null
            || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Log.w("ddd", "onGetReverseGeoCodeResult failed");
            toast("定位失败，请打开网络");
            if (progress.isShowing()) {
                progress.dismiss();
            }
            finish();
            return;
        }
        reverseGeoCodeResult = result;
        netFinish();
    }

    /**
     * Loads the roles to choose from; success counts as one of the two startup loads.
     */
    class getRoleList extends HttpAsyncTask<RoleList> {

        public getRoleList() {
            super(Constant.GetUserRoleList, true, RoleList.class);
        }

        @Override
        protected void onPostExecute(RoleList result) {
            super.onPostExecute(result);
            // A result code other than 1 is a failure, and the screen cannot work without roles.
            if (result == null || result.getResult() != 1) {
                toast("很抱歉，数据加载失败...");
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                finish();
            } else {
                roleList = result;
                // Builds the dialog's name list in the same order as the role list.
                roleStringList = new String[result.getRoleList().size()];
                for (int i = 0; i < result.getRoleList().size(); i++) {
                    roleStringList[i] = result.getRoleList().get(i).getRoleName();
                }
                // Selects the first role by default so the tag is never empty once the form is
                // usable.
                accountType.setTag(0);
                accountType.setText(roleStringList[0]);
                netFinish();
            }
        }

    }

    /**
     * Looks up a company by the identifier typed on page 1.
     */
    class GetCPTask extends HttpAsyncTask<CpInfo> {

        public GetCPTask() {
            super(Constant.GetCpInfo, true, CpInfo.class, RegisterActivity.this);
        }

        @Override
        protected void onPostExecute(CpInfo result) {
            super.onPostExecute(result);
            // A reply with an empty company name counts as no match, and cpInfo keeps its previous
            // value.
            if (result == null || TextUtils.isEmpty(result.getCpName())) {
                toast("没有匹配到企业，请输入正确的企业物联网标志");
            } else {
                cpInfo = result;
                netcompany_name.setText(result.getCpName());
                // Fills both the lookup page and the company summary on page 0.
                companyName.setText(cpInfo.getCpName());
                companyId.setText("物联网标志:" + cpInfo.getCpCode());
            }
        }
    }

    /**
     * Asks the server to send an SMS code to the typed phone number.
     */
    class GetCodeTask extends HttpAsyncTask<DefaultBean> {

        public GetCodeTask() {
            super(Constant.GetRegCode, true, DefaultBean.class, RegisterActivity.this);
            pdMsg = "正在获取验证码，请稍候...";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled while the request runs so the code cannot be asked for twice.
            getCode.setEnabled(false);
        }

        @Override
        protected void onPostExecute(DefaultBean result) {
            super.onPostExecute(result);
            if (result == null || result.getResult() != 1) {
                // On failure no countdown starts, so the button is enabled again at once.
                getCode.setEnabled(true);
                toast("获取验证码失败，请重试");
            } else {
                toast("验证码已发送");
                // Sent without delay, so the first tick shows 30s at once.
                handler.obtainMessage(MSG_GETCODE, 30, 0).sendToTarget();
            }
        }
    }

    /**
     * Posts the registration; on success opens MainActivity with the returned string.
     */
    class RegisterTask extends HttpAsyncTask<DefaultBean> {

        public RegisterTask() {
            super(Constant.Register, true, DefaultBean.class, RegisterActivity.this);
        }

        @Override
        protected void onPostExecute(DefaultBean result) {
            super.onPostExecute(result);
            // The return string carries the outcome: null or "0" is a failure, "-1" means the
            // phone is already registered, and anything else is treated as the new GUID.
            if (result == null || TextUtils.equals(result.getReturnString(), "0")) {
                toast("很抱歉，注册失败");
            } else {
                if (TextUtils.equals(result.getReturnString(), "-1")) {
                    toast("手机号码已经被注册");
                } else {
                    toast("注册成功");
                    Intent intent = new Intent(RegisterActivity.this,
                                               MainActivity.class);
                    intent.putExtra("GUID", result.getReturnString());
                    intent.putExtra("phone", phone_no.getText().toString());
                    // Saved under the same key that logout deletes.
                    SPUtils.save(RegisterActivity.this, "login_phone", phone_no.getText().toString());
                    MyApp.phone = phone_no.getText().toString();
                    startActivity(intent);
                }
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Registered on the contact name field; it applies the same enable rule as the phone field's
     * watcher.
     */
    @Override
    public void afterTextChanged(Editable s) {
        getCode.setEnabled(phone_no.getText().length() == 11 && !handler.hasMessages(MSG_GETCODE));
    }

}
