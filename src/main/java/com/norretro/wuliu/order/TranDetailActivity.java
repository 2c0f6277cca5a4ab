/*
 * Records a sign-for or transfer step for one or more waybills, or shows a past step read-only,
 * and posts the new step together with the current location and uploaded images. onCreate picks
 * one of three modes from the intent extras: batch when a bill list is passed, read-only when both
 * a history and an index are passed, and single editable otherwise, where the history is either
 * passed in or fetched by GetWallBillProcessTask. Location arrives through onLocation, and a
 * delayed handler message marks a 10-second timeout. The submit button checks the input in
 * onClick, then updateProgress uploads the images, and UpdateProcessTask posts the step and closes
 * the screen on success. The fields type, progress, index, select and listselect are shared by all
 * of these steps.
 */
package com.norretro.wuliu.order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.netbean.DriverBill;
import com.norretro.wuliu.netbean.WayBillProcess;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.LocationUtils;
import com.norretro.wuliu.utils.Utils;
import com.norretro.wuliu.views.ImageListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 签收
 * 中转
 */
public class TranDetailActivity extends DefaultActivity implements View.OnClickListener,
		LocationUtils.LocationListener {
	
	/**
	 * Optional intent extra; when it is non-empty, its text replaces the heading that onCreate
	 * sets from type.
	 */
	public static final String EXTRA_TITLE = "title";
	/**
	 * Waybill history that index points into. It comes from the intent or from
	 * GetWallBillProcessTask, and canSign reads its end place and its first entry.
	 */
	private WayBillProcess progress;

	private TextView pre_tran_location, tran_location, product_state,
			tran_no, remark, list_selectNos, tran_state;
	/**
	 * Last reverse-geocode fix passed to onLocation, which canSign compares with the end place;
	 * the submitted place is read from LocationUtils' static fields instead.
	 */
	private ReverseGeoCodeResult result;

	private EditText qianshouma;
	private ImageListView image_list;

	/**
	 * Non-null only in batch mode, and its presence is what selects that mode everywhere in the
	 * class; select and willsLable are parallel arrays of the same length.
	 */
	private List<DriverBill.Bill> listselect;

	private LocationUtils location;

	/**
	 * Must end up as "SIGN" or "TRAN", otherwise onCreate closes the screen. It also selects the
	 * Constant.options lists (keys type and type + "_v") and the endpoint that UpdateProcessTask
	 * posts to.
	 */
	private String type;

	private String[] willsLable;

	/**
	 * One flag per entry of listselect, all true at first; only the numbers whose flag is true are
	 * submitted.
	 */
	private boolean[] select;
	protected ProgressDialog progressDialog;
	

	private static final int MSG_LOCATION_TIMEOUT = 1;
	/**
	 * A timeout message is posted 10 s after each location start and is removed by onLocation.
	 * While it is pending, it also tells onClick that locating is still in progress.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOCATION_TIMEOUT:
				// The listener is still set only when no fix has been accepted yet, so the failure
				// text never overwrites a shown location.
				if (tran_location.hasOnClickListeners()) {
					tran_location.setText("定位失败，点击重新定位");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Position in the history of the entry shown; -1 from the intent means no index was given.
	 */
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.app_name);
		listselect = (List<DriverBill.Bill>) getIntent().getSerializableExtra("listselect");
		
		String no = getIntent().getStringExtra("nos");
		
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tran_detail);
		image_list = (ImageListView) findViewById(R.id.image_list);
		
		findViewById(R.id.cancel).setOnClickListener(this);
		
		qianshouma = (EditText) findViewById(R.id.qianshouma);
		tran_no = (TextView) findViewById(R.id.tran_no);
		remark = (TextView) findViewById(R.id.remark);
		product_state = (TextView) findViewById(R.id.product_state);
		pre_tran_location = (TextView) findViewById(R.id.pre_tran_location);
		tran_state = (TextView) findViewById(R.id.tran_state);
		tran_location = (TextView) findViewById(R.id.tran_location);
		tran_location.setOnClickListener(this);
		tran_no.setText(no);

		TextView process_des = (TextView) findViewById(R.id.process_des);
		TextView label_state = (TextView) findViewById(R.id.label_state);
		type = getIntent().getStringExtra("type");
		progress = (WayBillProcess) getIntent().getSerializableExtra("progress");
		index = getIntent().getIntExtra("index", -1);
		
		list_selectNos = (TextView) findViewById(R.id.list_selectNos);
		list_selectNos.setOnClickListener(this);
		// Batch mode: every passed bill starts selected, and each dialog label holds its number
		// and route.
		if (listselect != null) {
			list_selectNos.setText("已选择" + listselect.size() + "张运单");
			select = new boolean[listselect.size()];
			willsLable = new String[listselect.size()];
			for (int i = 0; i < select.length; i++) {
				select[i] = true;
				willsLable[i] = "运单编号:" + listselect.get(i).getWayBillNo()
						+ "\n" + listselect.get(i).getStartPlace() + " - "
						+ listselect.get(i).getEndPlace();
			}
			list_selectNos.setVisibility(View.VISIBLE);
			findViewById(R.id.one_tran_layout).setVisibility(View.GONE);
			
			tran_state.setOnClickListener(this);
			findViewById(R.id.submit).setOnClickListener(this);
			// Locating starts, and the timeout is scheduled 10 s out.
			location = new LocationUtils(this);
			location.listener = this;
			location.startService(true);
			handler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, 1000 * 10);
			
			// The first option is the default. The tag holds the matching entry of the "_v" array,
			// which is later sent as wayBillStatus.
			tran_state.setText(Constant.options.get(type)[0]);
			tran_state.setTag(Constant.options.get(type + "_v")[0]);
			
			findViewById(R.id.happendate).setVisibility(View.GONE);
			findViewById(R.id.happendate_split).setVisibility(View.GONE);
		} else {
			list_selectNos.setVisibility(View.GONE);
			WayBillProcess.BillProcess process = null;
			// Read-only view of a past entry; an index past the end closes the screen, for example
			// index 3 with 3 entries.
			if (index != -1 && progress != null) {
				if (index >= progress.getWayBillProcess().size()) {
					finish();
					return;
				}
				remark.setEnabled(false);
				remark.setBackgroundColor(Color.TRANSPARENT);
				findViewById(R.id.submit).setVisibility(View.GONE);
				process = progress.getWayBillProcess().get(index);
				// Event statuses "011" to "014" make the screen a transfer and any other status
				// makes it a sign-for, whatever type the intent gave.
				if (TextUtils.equals("011", process.getEventStatus()) || TextUtils.equals("012", process.getEventStatus()) || TextUtils.equals("013", process.getEventStatus()) || TextUtils.equals("014", process.getEventStatus())) {
					type = "TRAN";
				} else {
					type = "SIGN";
				}
				image_list.setReadOnly(true);
				findViewById(R.id.operator_more).setVisibility(View.GONE);
				initData();
			}  else {
				// Editable single mode shows the last history entry; without a history, a waybill
				// number is needed to fetch one, and an empty number closes the screen.
				if (progress != null) {
					index = progress.getWayBillProcess().size() - 1;
					initData();
				} else {
					if (TextUtils.isEmpty(no)) {
						finish();
						return;
					}
					Map<String, String> params = new HashMap<String, String>();
					params.put("wayBillNo", no);
					new GetWallBillProcessTask().execute(params);
				}
				
				tran_state.setOnClickListener(this);
				findViewById(R.id.submit).setOnClickListener(this);
				location = new LocationUtils(this);
				location.listener = this;
				location.startService(true);
				handler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, 1000 * 10);
				findViewById(R.id.happendate).setVisibility(View.GONE);
				findViewById(R.id.happendate_split).setVisibility(View.GONE);
			}
			// In read-only mode the label shows the entry's event name and no tag is set; the
			// submit button is hidden, so the tag is never read.
			if (process != null) {
				tran_state.setText(process.getEventName());
				
			} else {
				tran_state.setText(Constant.options.get(type)[0]);
				tran_state.setTag(Constant.options.get(type + "_v")[0]);
				
			}
		}
		
		if (TextUtils.equals(type, "SIGN")) {
			process_des.setText("签收详情");
			label_state.setText("签收:");
			findViewById(R.id.qianshouma_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.tran_layout).setVisibility(View.GONE);
		} else if (TextUtils.equals(type, "TRAN")) {
			process_des.setText("中转详情");
			label_state.setText("状态:");
		} else {
			finish();
			return;
		}
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (!TextUtils.isEmpty(title)) {
			process_des.setText(title);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		image_list.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requires progress to be non-null and index to be in range. A happen place with more than two
	 * space-separated parts is cut to the first two, so "A B C" becomes "A B". tran_location is
	 * only overwritten in read-only mode, because editable mode fills it from the live fix.
	 */
	private void initData() {
		WayBillProcess.BillProcess p = progress.getWayBillProcess().get(index);
		product_state.setText(Utils.getTranStatusDes(p.getEventStatus()));
		if (!TextUtils.isEmpty(p.getHappenPlace())) {
			String[] parts = p.getHappenPlace().split(" ");
			if (parts.length > 2) {
				pre_tran_location.setText(parts[0] + " " + parts[1]);
				if (image_list.isReadOnly())
					tran_location.setText(parts[0] + " " + parts[1]);
			} else {
				pre_tran_location.setText(p.getHappenPlace());
				if (image_list.isReadOnly())
					tran_location.setText(p.getHappenPlace());
			}
		}
		TextView tran_date = (TextView) findViewById(R.id.tran_date);
		tran_date.setText(p.getHappenTime());
		if (image_list.isReadOnly()) {
			if (!TextUtils.isEmpty(p.getAttachUrl())) {
				ArrayList<String> urls = new ArrayList<String>();
				ArrayList<String> tmurls = new ArrayList<String>();
				// Each comma-separated URL gets a thumbnail URL with "TM" inserted before its last
				// dot, so "x/a.jpg" becomes "x/aTM.jpg"; each URL must contain a dot.
				for (String s : p.getAttachUrl().split(",")) {
					urls.add(s);
					int last = s.lastIndexOf(".");
					tmurls.add(s.substring(0, last) + "TM" + s.substring(last));
				}
				image_list.setImages(tmurls, urls);
			}
			image_list.setVideoUrl(p.getVideoURL());
			remark.setText(p.getMemo());
		}
	}

	private void updateProgress() {
		// Submission needs the shared static fix, because the place and the coordinates below are
		// read from it.
		if (LocationUtils.reverseGeoCodeResult == null) {
			toast("尚未完成定位，请稍等");
			return;
		}
		progressDialog.setMessage("正在上传图片...");
		progressDialog.show();
		// The listener is assigned before doUpload, so the result of the upload reaches it.
		image_list.listener = new ImageListView.OnUploadFinishListener() {

			public void onUploadFinish(boolean success, List<String> urls) {
				if (success) {
					progressDialog.setMessage("正在提交操作...");
					Map<String, String> params = new HashMap<String, String>();
					// Joins the selected numbers with ";" and drops the trailing one, so selected
					// "A" and "C" give "A;C"; with nothing selected, nothing is posted.
					if (listselect != null) {
						String no = "";
						for (int i = 0; i < listselect.size(); i++) {
							if (select[i]) {
								no += listselect.get(i).getWayBillNo() + ";";
							}
						}
						if (no.length() == 0) {
							return;
						}
						params.put("wayBillNo", no.substring(0, no.length() - 1));
					} else {
						params.put("wayBillNo", tran_no.getText().toString());
					}
					params.put("wayBillStatus", tran_state.getTag().toString());

					params.put(
							"reachcode",
							qianshouma
									.getEditableText().toString());
					params.put("Memo", remark.getText()
								.toString());
					// Sends the place as "city district", latitude as X_code and longitude as
					// Y_code, all from LocationUtils' static fields.
					params.put(
							"PlaceCity",
							LocationUtils.reverseGeoCodeResult
									.getAddressDetail().city
									+ " "
									+ LocationUtils.reverseGeoCodeResult
											.getAddressDetail().district);
					params.put("X_code", LocationUtils.ptCenter.latitude + "");
					params.put("Y_code", LocationUtils.ptCenter.longitude + "");
					params.put("makerCell", MyApp.phone);
					params.put("detailCode", "000");
					
					if (!TextUtils.isEmpty(image_list.getVideoUrl())) {
						params.put("videoURL",
								image_list.getVideoUrl());
					}
					
					// Comma-joins the uploaded picture URLs without a trailing comma, so ["a","b"]
					// gives "a,b"; an empty list adds no PicURL.
					if (urls != null) {
						StringBuffer bb = new StringBuffer();
						for (String s : urls)
							bb.append(s).append(",");
						if (bb.length() > 0)
							params.put("PicURL",
								bb.substring(0, bb.length() - 1));
					}
					new UpdateProcessTask().execute(params);
				} else {
					// On a failed upload the dialog is only dismissed, and no message is shown.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		};
		image_list.doUpload();
	}

	/**
	 * Returns false and closes the screen only when signing, the current position is known, differs
	 * from the waybill's end place, and the first process entry has locaLimit "1"; otherwise the
	 * operation may continue.
	 */
	private boolean canSign() {
		if (TextUtils.equals(type, "SIGN") && result != null && progress != null
				&& !TextUtils.equals(
						result.getAddressDetail().city + " "
								+ result.getAddressDetail().district,
						progress.getEndPlace())
				&& TextUtils.equals(progress.getWayBillProcess().get(0).getLocaLimit(), "1")) {
			finish();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.list_selectNos) { // 列表勾选
			// The dialog edits select in place; on dismiss, the label is recounted from the flags
			// that are true.
			new AlertDialog.Builder(this)
					.setTitle("请选择运单号")
					.setMultiChoiceItems(willsLable, select,
							new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									select[which] = isChecked;
								}
							}).setPositiveButton(android.R.string.ok, null)
					.show().setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							int i = 0;
							for (boolean b : select) {
								if(b) i++;
							}
							list_selectNos.setText("已选择" + i + "张运单");
						}
					});
		} else if (v.getId() == R.id.tran_state) {
			// The dialog always preselects option 0. A pick sets the text and the tag from the
			// same position of the two parallel arrays.
			new AlertDialog.Builder(this).setTitle("请选择状态")
					.setSingleChoiceItems(Constant.options.get(type), 0, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							tran_state.setText(Constant.options.get(type)[which]);
							tran_state.setTag(Constant.options.get(type + "_v")[which]);
							dialog.dismiss();
						}
					})
					.show();
		} else if (v.getId() == R.id.submit) {
			// Batch mode needs at least one selected bill, and a sign-for needs a non-empty code,
			// before uploading starts.
			if (listselect != null) {
				boolean hasSlect = false;
				for (boolean b : select) {
					hasSlect |= b;
				}
				if (!hasSlect) {
					toast("请选择运单");
					return;
				}
			}
			if (TextUtils.equals(this.type, "SIGN")
					&& qianshouma.getText().length() == 0) {
				toast("请输入签收码");
				return;
			}
			updateProgress();
		} else if (v.getId() == R.id.tran_location) {
			// A pending timeout means locating is still running, so extra taps are ignored. Once a
			// fix is accepted, onLocation removes this listener altogether.
			if (handler.hasMessages(MSG_LOCATION_TIMEOUT)) {
				return;
			}
			if (location != null)
				location.restart(true);
			Log.d("ddd", "------------------------");
			handler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, 1000 * 10);
			tran_location.setText("正在定位中");
		}
	}

	/**
	 * The endpoint is fixed at construction from type, and only a result code of 1 counts as
	 * success.
	 */
	class UpdateProcessTask extends HttpAsyncTask<DefaultBean> {

		public UpdateProcessTask() {
			super(
					TextUtils.equals(TranDetailActivity.this.type,
							"SIGN") ? Constant.SignforWayBill
							: Constant.TransitWayBill, true, DefaultBean.class);
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null && result.getResult() == 1) {
				toast("操作成功");
				setResult(RESULT_OK);
				finish();
			} else {
				toast("操作失败");
			}
		}
	}

	@Override
	public void onLocation(ReverseGeoCodeResult result, LatLng location) {
		// A null result keeps the click listener, so the user can tap to locate again. An accepted
		// fix removes it, which freezes the shown place and enables submit.
		handler.removeMessages(MSG_LOCATION_TIMEOUT);
		if (result == null) {
			tran_location.setText("定位失败，点击重新定位");
			return;
		}
		this.result = result;
		// canSign may already have closed the screen, so the view is not updated.
		if (!canSign()) {
			return;
		}
		tran_location.setOnClickListener(null);
		findViewById(R.id.submit).setEnabled(true);
		tran_location.setText(result.getAddressDetail().city + " "
				+ result.getAddressDetail().district);
		tran_location.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.location_head, 0, 0, 0);
	}

	
	
	/**
	 * Fetches the history for the single waybill number. An empty or failed reply closes the
	 * screen, and so does eventDist "2", with a message.
	 */
	class GetWallBillProcessTask extends HttpAsyncTask<WayBillProcess> {
		
		public GetWallBillProcessTask() {
			super(Constant.SearchWayBillProcess, true, WayBillProcess.class, TranDetailActivity.this);
		}
		
		@Override
		protected void onPostExecute(WayBillProcess result) {
			super.onPostExecute(result);
			if (result == null || result.getWayBillProcess() == null || result.getWayBillProcess().size() == 0) {
				toast("很抱歉，加载运单详情失败!");
				finish();
			} else {
				if (TextUtils.equals(result.getEventDist(), "2")) {
					toast((TextUtils.equals(type, "SIGN") ? "签收" : "中转") + "无法继续操作");
					finish();
					return;
				}
				// progress is assigned before canSign runs, so a fix that came before the history
				// is checked against it here.
				TranDetailActivity.this.progress = result;
				// initData only runs when canSign passes; otherwise canSign has already called
				// finish.
				if (canSign()) {
					index = result.getWayBillProcess().size() - 1;
					initData();
				}
			}
		}
	}
}
