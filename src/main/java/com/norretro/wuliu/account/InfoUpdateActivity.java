/*
 * Lets the current user view and edit a profile (contact name, city and county, car details or
 * company) and send the changes to the server. onCreate fills the form from MyApp.user and the
 * stored login phone, starts a role-list request, and shows or hides rows by role code. The right
 * title button runs check() and then doRegister(), which builds the parameter map for
 * UpdateInfoTask. The role-list, company-lookup, verification-code and update tasks report back
 * through onPostExecute and write into this activity's fields. A successful update copies the form
 * back into MyApp.user and saves it as JSON.
 */
package com.norretro.wuliu.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.netbean.CpInfo;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.netbean.RoleList;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.SPUtils;

import java.util.HashMap;
import java.util.Map;

public class InfoUpdateActivity extends DefaultActivity implements
		View.OnClickListener {

	private View normal_layout;
	private View net_id_layout, phoneno_layout;
	private TextView phone_no, login_pw, phone_no_txt, net_id;
	private Button getCode;
	private static final int MSG_GETCODE = 1;
	private TextView netcompany_name;

	// ----------user info
	private TextView accountType, accountName, location;
	private TextView carNo, carWeight, carLength, companyName, companyId;
	private CpInfo cpInfo;
	private RoleList roleList;
	private String[] roleStringList;
	private ReverseGeoCodeResult reverseGeoCodeResult;
	private View location_layout, car_no_layout, car_weight_layout,
			car_length_layout, company_123;
	/**
	 * Drives the resend countdown: each MSG_GETCODE carries the seconds left in arg1, shows them
	 * on the button and posts itself again one second later with arg1 minus one. Started at 60 by
	 * GetCodeTask, the label runs from 60 down to 1, and the message holding 0 re-enables the
	 * button.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GETCODE:
				int count = msg.arg1;
				if (count == 0) {
					getCode.setEnabled(true);
					getCode.setText("获取验证码");
				} else {
					getCode.setText(count + "秒后重新获取");
					// Decremented only after the label is set, so the label shows the value the
					// message carried.
					count--;
					sendMessageDelayed(obtainMessage(MSG_GETCODE, count, 0),
							1000);
				}
				break;
			}
		}
	};
	private TextView title_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_update);
		normal_layout = findViewById(R.id.normal_layout);
		net_id_layout = findViewById(R.id.net_id_layout);
		phoneno_layout = findViewById(R.id.phoneno_layout);
		phone_no = (TextView) findViewById(R.id.phone_no);
		login_pw = (TextView) findViewById(R.id.login_pw);
		phone_no_txt = (TextView) findViewById(R.id.phone_no_txt);
		net_id = (TextView) findViewById(R.id.net_id);
		getCode = (Button) findViewById(R.id.get_code);
		getCode.setOnClickListener(this);
		findViewById(R.id.get_company).setOnClickListener(this);
		netcompany_name = (TextView) findViewById(R.id.netcompany_name);
		findViewById(R.id.title_left).setOnClickListener(this);
		title_right = (TextView) findViewById(R.id.title_right);
		title_right.setText("更新");
		title_right.setOnClickListener(this);

		// ----------user info
		accountType = (TextView) findViewById(R.id.account_type);
		accountName = (TextView) findViewById(R.id.account_name);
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

		// The role list comes back later; accountType's label is set in getRoleList.onPostExecute,
		// not here.
		new getRoleList().execute();

		findViewById(R.id.logout).setOnClickListener(this);
		findViewById(R.id.logout).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title_value)).setText("个人信息");
		accountName.setText(MyApp.user.getUserName());
		// City and county are joined by two spaces here; doRegister and UpdateInfoTask split this
		// text to recover them.
		location.setText(MyApp.user.getCityCode() + "  "
				+ MyApp.user.getCountyCode());
		carNo.setText(MyApp.user.getCarNo());
		carWeight.setText(MyApp.user.getCarLoad());
		carLength.setText(MyApp.user.getCarLen());
		accountName.setText(MyApp.user.getUserName());

		// The same stored phone fills the summary and the editable field, so doRegister sends the
		// stored number unless the user changes it.
		phone_no_txt.setText(SPUtils.get(this, "login_phone"));
		phone_no.setText(SPUtils.get(this, "login_phone"));

		// Role "3" shows the three car rows and hides the location and company rows. Role "4"
		// hides the company row. Any role other than "3" shows the location row and hides the car
		// rows.
		if (TextUtils.equals(MyApp.user.getRole(), "3")) {
			location_layout.setVisibility(View.GONE);
			car_no_layout.setVisibility(View.VISIBLE);
			car_weight_layout.setVisibility(View.VISIBLE);
			car_length_layout.setVisibility(View.VISIBLE);
			company_123.setVisibility(View.GONE);
		} else {
			if (TextUtils.equals(MyApp.user.getRole(), "4")) {
				company_123.setVisibility(View.GONE);
			}
			location_layout.setVisibility(View.VISIBLE);
			car_no_layout.setVisibility(View.GONE);
			car_weight_layout.setVisibility(View.GONE);
			car_length_layout.setVisibility(View.GONE);
		}

	}

	/**
	 * Selects which checks check() applies; it starts at 0 and only onClick raises it.
	 */
	private int pageStep = 0;

	/**
	 * Returns false at the first empty required field, after toasting which one. Step 0 needs the
	 * contact name and, for role "3", the car number, load and length in that order. Step 1 needs
	 * nothing, and step 2 needs the phone and the code.
	 */
	private boolean check() {
		switch (pageStep) {
		case 0:
			if (TextUtils.isEmpty(accountName.getText())) {
				toast("请输入联系人");
				return false;
			} else {
				if (TextUtils.equals(MyApp.user.getRole(), "3")) {
					if (TextUtils.isEmpty(carNo.getText())) {
						toast("请输入车牌号");
						return false;
					} else if (TextUtils.isEmpty(carWeight.getText())) {
						toast("请输入载重量");
						return false;
					} else if (TextUtils.isEmpty(carLength.getText())) {
						toast("请输入车长");
						return false;
					}
				}
			}
			break;
		case 1:
			break;
		case 2:
			if (TextUtils.isEmpty(phone_no.getText())) {
				toast("请输入手机号码");
				return false;
			} else if (TextUtils.isEmpty(login_pw.getText())) {
				toast("请输入验证码");
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * Builds the map that UpdateInfoTask sends. Roles other than "3" send "0" for all three car
	 * fields, whatever the hidden fields hold.
	 */
	private void doRegister() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("stMyPhone", phone_no.getText().toString());
		// the code sent to that phone (GetVerificationCode), as LoggIn takes it
		params.put("stVerCode", login_pw.getText().toString());
		params.put("UserName", accountName.getText().toString());
		// cpInfo is set only after GetCPTask finds a company with a non-empty name; until then the
		// user's current company code is sent.
		if (cpInfo == null) {
			params.put("CpCode", MyApp.user.getCpCode());
		} else {
			params.put("CpCode", cpInfo.getCpCode());
		}
		// location text is "city county", separated by one or two spaces
		String[] parts = location.getText().toString().split(" ");
		// With "A  B", split(" ") gives ["A", "", "B"], so parts[0] is "A" and the last element is
		// "B"; with a single space the same two indices work.
		params.put("CityCode", parts[0]);
		params.put("CountyCode", parts[parts.length - 1]);
		// StartTime and EndTime always get these fixed strings; no form field feeds them.
		params.put("StartTime", "2014-01-01 00:00:00.000");
		params.put("EndTime", "2014-01-01 00:00:00.000");
		params.put("Role", MyApp.user.getRole());
		if (TextUtils.equals("3", MyApp.user.getRole())) {
			params.put("CarLen", carLength.getText().toString());
			params.put("CarLoad", carWeight.getText().toString());
			params.put("CarNo", carNo.getText().toString());
		} else {
			params.put("CarLen", "0");
			params.put("CarLoad", "0");
			params.put("CarNo", "0");
		}

		new UpdateInfoTask().execute(params);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than RESULT_OK leaves the location text as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 101:// 获取地址
				// The extras are read under the keys "city" and "country". From then on the
				// location text holds these names, and doRegister sends them as CityCode and
				// CountyCode.
				AddressBean.City city = (AddressBean.City) data.getSerializableExtra("city");
				AddressBean.County county = (AddressBean.County) data.getSerializableExtra("country");
				location.setText(city.getCityName() + " "
						+ county.getCountyName());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left) {
			// Back closes the screen only from the main form; from the phone form it returns to
			// the main form without copying the typed number into the summary.
			if (normal_layout.getVisibility() == View.VISIBLE) {
				finish();
			} else {
				normal_layout.setVisibility(View.VISIBLE);
				phoneno_layout.setVisibility(View.GONE);
			}
		} else if (v.getId() == R.id.phone_no_txt) {
			normal_layout.setVisibility(View.GONE);
			phoneno_layout.setVisibility(View.VISIBLE);
			title_right.setText("完成");
			return;
		} else if (v.getId() == R.id.location) {
			startActivityForResult(new Intent(this,
					CitySelectActivity.class), 101);
		} else if (v.getId() == R.id.logout) {
			// Clears the user and the stored account before returning to login; the two flags start
			// login in a fresh task so Back cannot reach this screen.
			MyApp.user = null;
			SPUtils.delete(this, "account_info");
			Intent in = new Intent(this, LoginActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
			finish();
		} else if (v.getId() == R.id.title_right) {
			// The right title button submits from the main form; from the phone form it copies the
			// new number into the summary and turns back into the submit button.
			if (normal_layout.getVisibility() == View.VISIBLE) {
				if (check()) {
					doRegister();
				}
			} else {
				phone_no_txt.setText(phone_no.getText());
				title_right.setText("更新");
				normal_layout.setVisibility(View.VISIBLE);
				phoneno_layout.setVisibility(View.GONE);
			}
		} else if (v.getId() == R.id.get_code) {

			getCode();
		} else if (v.getId() == R.id.account_type) {
			// The dialog preselects the index stored in accountType's tag, and a choice writes its
			// index back to both the tag and accountTypeSelect.
			int select = (Integer) accountType.getTag();
			new AlertDialog.Builder(this)
					.setTitle("请选择身份")
					.setSingleChoiceItems(roleStringList, select,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									accountTypeSelect = which;
									accountType.setTag(which);
									accountType
											.setText(roleStringList[accountTypeSelect]);
									// The row layout follows the role code of the chosen entry:
									// "3" gives the car rows, and any other code shows the
									// location and company rows.
									if (TextUtils
											.equals(roleList.getRoleList()
													.get(accountTypeSelect)
													.getRoleCode(), "3")) {
										location_layout.setVisibility(View.GONE);
										car_no_layout
												.setVisibility(View.VISIBLE);
										car_weight_layout
												.setVisibility(View.VISIBLE);
										car_length_layout
												.setVisibility(View.VISIBLE);
										company_123.setVisibility(View.GONE);
									} else {
										location_layout
												.setVisibility(View.VISIBLE);
										car_no_layout.setVisibility(View.GONE);
										car_weight_layout
												.setVisibility(View.GONE);
										car_length_layout
												.setVisibility(View.GONE);
										company_123.setVisibility(View.VISIBLE);
									}
									dialog.dismiss();
								}
							}).show();
		} else if (v.getId() == R.id.company_layout) {
			pageStep++;
		} else if (v.getId() == R.id.get_company) {
			// The typed id is sent as CpCode; empty input only shows a toast and sends nothing.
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

	private int accountTypeSelect = 0;

	/**
	 * Empty input shows a long toast and sends no request; otherwise the number goes to
	 * GetCodeTask as stMyPhone.
	 */
	private void getCode() {
		String name = phone_no.getText().toString();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
			return;
		}
		Map<String, String> p = new HashMap<String, String>();
		p.put("stMyPhone", name);
		new GetCodeTask().execute(p);
	}

	private void netFinish() {
		String city = reverseGeoCodeResult.getAddressDetail().city;
		String dist = reverseGeoCodeResult.getAddressDetail().district;
		location.setText(city + " " + dist);

	}

	// ================= get check network id

	class GetCPTask extends HttpAsyncTask<CpInfo> {

		public GetCPTask() {
			super(Constant.GetCpInfo, true, CpInfo.class, InfoUpdateActivity.this);
		}

		@Override
		protected void onPostExecute(CpInfo result) {
			super.onPostExecute(result);
			// A lookup counts as a match only when the result is non-null and has a non-empty
			// name. Only then is cpInfo replaced, which changes the CpCode that doRegister sends.
			if (result != null && !TextUtils.isEmpty(result.getCpName())) {
				cpInfo = result;
				netcompany_name.setText(result.getCpName());
				companyName.setText(cpInfo.getCpName());
				companyId.setText("物联网标志:" + cpInfo.getCpCode());
			} else {
				toast("没有匹配到企业，请输入正确的企业物联网标志");
			}
		}
	}

	// =========================== get code

	class GetCodeTask extends HttpAsyncTask<DefaultBean> {

		public GetCodeTask() {
			super(Constant.GetVerificationCode, true, DefaultBean.class, InfoUpdateActivity.this);
			pdMsg = "正在获取验证码，请稍候...";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabled before the request goes out. Success hands the button to the countdown, and
			// failure re-enables it at once.
			getCode.setEnabled(false);
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			if (result != null && result.getResult() == 1) {
				toast("验证码已发送");
				// Starts the countdown at 60 seconds; the handler then reposts itself until it
				// reaches 0.
				handler.obtainMessage(MSG_GETCODE, 60, 0).sendToTarget();
			} else {
				getCode.setEnabled(true);
				toast("获取验证码失败，请重试");
			}

		}
	}

	// ============================ update information
	class UpdateInfoTask extends HttpAsyncTask<DefaultBean> {

		public UpdateInfoTask() {
			super(Constant.UpdateUserInfo, true, DefaultBean.class, InfoUpdateActivity.this);
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			// A null result or return string "0" is a failure, and "-1" gets the
			// already-registered message. Any other string, including an empty one, counts as
			// success.
			if (result == null
					|| TextUtils.equals(result.getReturnString(), "0")) {
				toast("很抱歉，更新失败");
			} else if (TextUtils.equals(result.getReturnString(), "-1")) {
				toast("手机号码已经被注册");
			} else {
				toast("信息更新成功");

				// On success the form is copied into MyApp.user, and the car fields are copied for
				// every role. The user is then serialized with Jackson into "account_info".
				MyApp.user.setUserName(accountName.getText().toString());
				String[] parts = location.getText().toString().split(" ");
				MyApp.user.setCityCode(parts[0]);
				MyApp.user.setCountyCode(parts[parts.length - 1]);
				MyApp.user.setCarNo(carNo.getText().toString());
				MyApp.user.setCarLen(carLength.getText().toString());
				MyApp.user.setCarLoad(carWeight.getText().toString());
				ObjectMapper objectMapper = new ObjectMapper();
				// "login_phone" is first saved with the old MyApp.phone and then overwritten below
				// with the form's number, so the form's number is what stays stored.
				SPUtils.save(InfoUpdateActivity.this, "login_phone", MyApp.phone);
				try {
					String json = objectMapper.writeValueAsString(MyApp.user);
					SPUtils.save(InfoUpdateActivity.this, "account_info", json);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
				SPUtils.save(InfoUpdateActivity.this, "login_phone",
						phone_no.getText().toString());
				// Updated last, after the preferences, so MyApp.phone and "login_phone" end up
				// with the same number.
				MyApp.phone = phone_no.getText().toString();
			}
		}
	}

	class getRoleList extends HttpAsyncTask<RoleList> {

		public getRoleList() {
			super(Constant.GetUserRoleList, true, RoleList.class, InfoUpdateActivity.this);
		}

		@Override
		protected void onPostExecute(RoleList result) {
			super.onPostExecute(result);
			// A result of 1 means success; any other outcome toasts and closes this screen.
			if (result != null && result.getResult() == 1) {
				roleList = result;
				for (int i = 0; i < result.getRoleList().size(); i++) {
					// If no role code matches, the label keeps its layout text; if several match,
					// the last match wins.
					if (result.getRoleList().get(i).getRoleCode().equals(MyApp.user.getRole())) {
						accountType.setText(result.getRoleList().get(i).getRoleName());
					}
				}
			} else {
				toast("很抱歉，数据加载失败...");
				finish();
			}
		}
	}
}
