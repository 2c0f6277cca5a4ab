/*
 * Lets the user type feedback and sends it, with the phone number from app-wide state, to the
 * suggestion endpoint. The title bar's left button closes the screen and the right one submits. An
 * empty text only shows a toast and sends nothing, and the screen closes only when the server
 * answers with result 1.
 */
package com.norretro.wuliu.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.utils.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends DefaultActivity implements View.OnClickListener {

	private EditText content;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right).setOnClickListener(this);
		content = (EditText) findViewById(R.id.content);
	}

	private void dofeedback() {
		String con = content.getText().toString();
		if (TextUtils.isEmpty(con)) {
			toast("请输入您的反馈");
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("stPhone", MyApp.phone);
			params.put("stDetail", con);
			new InsertSuggestTask().execute(params);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left) {
			finish();
		} else if (id == R.id.title_right) {
			dofeedback();
		}
	}

	class InsertSuggestTask extends HttpAsyncTask<DefaultBean> {

		public InsertSuggestTask() {
			super(Constant.InsertSuggest, true, DefaultBean.class, FeedbackActivity.this);
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			// A null bean or any other result keeps the screen open with the text intact, so the
			// user can send again.
			if (result != null && result.getResult() == 1) {
				toast("提交成功,感谢您的反馈");
				finish();
			} else {
				toast("提交失败");
			}
		}

	}

}
