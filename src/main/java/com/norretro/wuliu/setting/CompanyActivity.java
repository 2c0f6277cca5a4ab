/*
 * Binds the user's account to a company code or removes that binding, keeping the shared
 * MyApp.user in step with the server. Binding takes two requests: VerifyUserCpTask checks the
 * code, then GetCPTask fetches the company name and address and writes them into MyApp.user.
 * Unbinding clears those fields after RemoveUserCpTask succeeds. Both paths end in updateInfo,
 * which refreshes the views and stores MyApp.user as JSON under "account_info".
 */
package com.norretro.wuliu.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.CpInfo;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.SPUtils;

import java.util.HashMap;
import java.util.Map;

public class CompanyActivity extends DefaultActivity implements View.OnClickListener {
	private TextView company_value, company_location;
	private EditText gln_value;
	private Button unbind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_setting);
		gln_value = (EditText) findViewById(R.id.gln_value);
		company_value = (TextView) findViewById(R.id.company_value);
		company_location = (TextView) findViewById(R.id.company_location);
		((TextView) findViewById(R.id.title_value)).setText("企业信息");
		unbind = (Button) findViewById(R.id.unbind);
		unbind.setOnClickListener(this);
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setOnClickListener(this);
		findViewById(R.id.unbind).setOnClickListener(this);
		// An empty code means unbound, so the code field is editable and the button offers
		// binding; otherwise the saved company is shown.
		if (TextUtils.isEmpty(MyApp.user.getCpCode())) {
			gln_value.setEnabled(true);
			unbind.setText("绑定");
		} else {
			gln_value.setText(MyApp.user.getCpCode());
			company_value.setText(MyApp.user.getCpName());
			company_location.setText(MyApp.user.getCpAddr());
			unbind.setText("解除绑定");
		}
	}

	// 刷新企业信息显示，并保存账号信息
	private void updateInfo() {
		company_value.setText(MyApp.user.getCpName());
		company_location.setText(MyApp.user.getCpAddr());
		gln_value.setText(MyApp.user.getCpCode());
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// Jackson writes the whole user object. If that fails the error is only printed and
			// nothing is saved, though the views are already refreshed.
			String json = objectMapper.writeValueAsString(MyApp.user);
			SPUtils.save(this, "account_info", json);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_left) {
			finish();
		} else if (v.getId() == R.id.unbind) {
			String no = gln_value.getText().toString();
			// The action comes from MyApp.user's code, not from the button label. While a bind's
			// GetCPTask has not returned, a tap still takes the bind path. Unbinding sends the
			// field's current text as the code.
			if (TextUtils.isEmpty(MyApp.user.getCpCode())) {// 绑定
				if (TextUtils.isEmpty(no)) {
					toast("请输入企业物联网标志");
					return;
				}
				Map<String, String> p = new HashMap<>();
				p.put("stMyPhone", MyApp.phone);
				p.put("CpCode", no);
				new VerifyUserCpTask().execute(p);
			} else {// 解除绑定
				Map<String, String> p = new HashMap<>();
				p.put("stMyPhone", MyApp.phone);
				p.put("CpCode", no);
				new RemoveUserCpTask().execute(p);
			}
		}

	}

	/**
	 * <p><b>stMyPhone</b> 手机号
	 * <p><b>CpCode</b> 企业物联网标识
	 */
	class VerifyUserCpTask extends HttpAsyncTask<DefaultBean> {

		public VerifyUserCpTask() {
			super(Constant.VerifyUserCp, true, DefaultBean.class, CompanyActivity.this);
			this.pdMsg = "正在绑定企业物联网标识，请稍候...";
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			// A successful verify is followed by fetching the company info. The label changes
			// right away, and back when GetCPTask finds no name, since MyApp.user is updated only
			// when it finds one.
			if (result != null && result.getResult() == 1) {
				Map<String, String> params = new HashMap<>();
				// GetCPTask gets the field's text as it stands when the verify reply arrives.
				params.put("CpCode", gln_value.getText().toString());
				new GetCPTask().execute(params);
				unbind.setText("解除绑定");
			} else {
				toast("很抱歉，绑定失败");
			}
		}

	}
	
	class GetCPTask extends HttpAsyncTask<CpInfo> {

		public GetCPTask() {
			super(Constant.GetCpInfo, true, CpInfo.class, CompanyActivity.this);
		}

		@Override
		protected void onPostExecute(CpInfo result) {
			super.onPostExecute(result);
			// A result without a company name counts as no match. MyApp.user is left unchanged and
			// the label is set back. On a match the code field is locked before updateInfo saves.
			if (result != null && !TextUtils.isEmpty(result.getCpName())) {
				MyApp.user.setCpCode(result.getCpCode());
				MyApp.user.setCpAddr(result.getCpAddr());
				MyApp.user.setCpName(result.getCpName());
				gln_value.setEnabled(false);
				updateInfo();
			} else {
				unbind.setText("绑定");
				toast("没有匹配到企业，请输入正确的企业物联网标志");
			}
		}

	}
	/**
	 * <p><b>stMyPhone</b> 手机号
	 * <p><b>CpCode</b> 企业物联网标识
	 */
	class RemoveUserCpTask extends HttpAsyncTask<DefaultBean> {

		public RemoveUserCpTask() {
			super(Constant.RemoveUserCp, true, DefaultBean.class, CompanyActivity.this);
			this.pdMsg = "正在解除绑定，请稍候...";
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			if (result != null && result.getResult() == 1) {
				// Null fields make TextUtils.isEmpty true again, so the next tap on the button
				// takes the bind path.
				MyApp.user.setCpCode(null);
				MyApp.user.setCpAddr(null);
				MyApp.user.setCpName(null);
				gln_value.setEnabled(true);
				updateInfo();
				unbind.setText("绑定");
			} else {
				toast("很抱歉，解除绑定失败");
			}
		}

	}
}
