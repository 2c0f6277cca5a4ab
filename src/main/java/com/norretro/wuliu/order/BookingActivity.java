/*
 * Collects a waybill booking and posts it to the server. Inputs are the transport number (typed or
 * scanned), the origin from a location fix, destination and date pickers, four party field maps
 * edited through BookingInfoDialog, and push flags per party. onCreate exits at once without a
 * logged-in user or without both "nos" and "json" extras; otherwise it prefills the map for the
 * user's role and either fills fields from the "json" bill or starts locating. Submitting runs
 * doInsertBill, which validates, uploads the attached images and, in the upload callback, builds
 * the request for InsertBillTask. Picker results come back through onActivityResult, and the
 * dialog's onFinish refreshes the row labels.
 */
package com.norretro.wuliu.order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.zxing.client.android.CaptureActivity;
import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.LocationUtils;
import com.norretro.wuliu.views.DateSelectHelp;
import com.norretro.wuliu.views.ImageListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BookingActivity extends DefaultActivity implements View.OnClickListener, LocationUtils.LocationListener,
		OnFinishListener
{
	/**
	 * Request code for the scanner; the city picker uses the literal 101, and both must differ
	 * from any code imageList claims, because onActivityResult offers each result to imageList
	 * first.
	 */
	private final static int RESULT_SCAN = 1;
	private TextView tran_no, origin_location, dest_location, arrive_intime;
	private LocationUtils location;
	/**
	 * Push flags share their index order with pusher and with the push dialog's items; in
	 * doInsertBill index 0 to 3 become ownerPush, ShipperPush, consigneePush and ConsignorPush, so
	 * reordering one array breaks the others.
	 */
	private boolean[] push =
	{ true, true, true, true };
	private TextView pushers, remarks;
	private String pusher[] =
	{ "客户", "承运方", "收货方", "托运方" };
	/**
	 * Each party map holds keys City, Contacts, Cpcode and Phone; chengyun has no Cpcode, and
	 * shouhu has no Cpcode but adds Company and Addr. The same map objects are passed to
	 * BookingInfoDialog.show and read again at submit time.
	 */
	private Map<String, String> kehu = new HashMap<String, String>();
	private Map<String, String> chengyun = new HashMap<String, String>();
	private Map<String, String> shouhu = new HashMap<String, String>();
	private Map<String, String> tuoyun = new HashMap<String, String>();
	/**
	 * Holds the pending city pick; selectCity replaces it on each call, and request 101 in
	 * onActivityResult delivers the result to it.
	 */
	private OnCitySlectListener onCitySlectListener;
	private ImageListView imageList;
	private ProgressDialog progress;
	private BookingInfoDialog bookingInfoDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// finish() does not end onCreate, so the else branches are what keep a null MyApp.user
		// from being dereferenced below.
		if (MyApp.user == null)
		{
			finish();
		} else
		{
			// Must run before setContentView, which is called only in the branch that keeps the
			// screen open.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			final String nos = getIntent().getStringExtra("nos");
			String json = getIntent().getStringExtra("json");
			if (TextUtils.isEmpty(nos) && TextUtils.isEmpty(json))
			{
				finish();
			} else
			{
				setContentView(R.layout.booking);
				progress = new ProgressDialog(this);
				progress.setTitle(R.string.app_name);
				bookingInfoDialog = new BookingInfoDialog(this);
				// The dialog reports back through onFinish, which redraws the set/unset labels of
				// all four rows.
				bookingInfoDialog.listener = this;

				findViewById(R.id.cancel1).setOnClickListener(this);
				findViewById(R.id.scan).setOnClickListener(this);
				findViewById(R.id.ok).setOnClickListener(this);
				tran_no = (TextView) findViewById(R.id.tran_no);
				tran_no.setText(nos);
				origin_location = (TextView) findViewById(R.id.origin_location);
				dest_location = (TextView) findViewById(R.id.dest_location);
				dest_location.setOnClickListener(this);
				imageList = (ImageListView) findViewById(R.id.image_list);
				pushers = (TextView) findViewById(R.id.pushers);
				findViewById(R.id.push_switch).setOnClickListener(this);
				remarks = (TextView) findViewById(R.id.remarks);
				arrive_intime = (TextView) findViewById(R.id.arrive_intime);
				arrive_intime.setOnClickListener(this);
				((TextView) findViewById(R.id.booking_no)).setText(nos);
				findViewById(R.id.kehu).setOnClickListener(this);
				findViewById(R.id.tuoyun).setOnClickListener(this);
				findViewById(R.id.chengyun).setOnClickListener(this);
				findViewById(R.id.shouhuo).setOnClickListener(this);
				// Seeding every key with "" keeps the keys present while counting as unset:
				// refreshHasSetting treats empty as unset, and the submit loops skip empty values.
				tuoyun.put("City", "");
				tuoyun.put("Contacts", "");
				tuoyun.put("Cpcode", "");
				tuoyun.put("Phone", "");
				kehu.put("City", "");
				kehu.put("Contacts", "");
				kehu.put("Cpcode", "");
				kehu.put("Phone", "");
				chengyun.put("City", "");
				chengyun.put("Contacts", "");
				chengyun.put("Phone", "");
				shouhu.put("Phone", "");
				shouhu.put("Contacts", "");
				shouhu.put("City", "");

				shouhu.put("Company", "");
				shouhu.put("Addr", "");

				// Only the map matching the user's role is prefilled. For example, role "1" gives
				// kehu City "cityCode countyCode", the user name, the CP code and MyApp.phone; any
				// other role leaves all four maps empty.
				if (TextUtils.equals(MyApp.user.getRole(), "4"))
				{
					shouhu.put("City", MyApp.user.getCityCode() + " " + MyApp.user.getCountyCode());
					shouhu.put("Contacts", MyApp.user.getUserName());
					shouhu.put("Phone", MyApp.phone);
				} else if (TextUtils.equals(MyApp.user.getRole(), "1"))
				{
					kehu.put("City", MyApp.user.getCityCode() + " " + MyApp.user.getCountyCode());
					kehu.put("Contacts", MyApp.user.getUserName());
					kehu.put("Cpcode", MyApp.user.getCpCode());
					kehu.put("Phone", MyApp.phone);
				} else if (TextUtils.equals(MyApp.user.getRole(), "2"))
				{
					tuoyun.put("City", MyApp.user.getCityCode() + " " + MyApp.user.getCountyCode());
					tuoyun.put("Contacts", MyApp.user.getUserName());
					tuoyun.put("Cpcode", MyApp.user.getCpCode());
					tuoyun.put("Phone", MyApp.phone);
				} else if (TextUtils.equals(MyApp.user.getRole(), "3"))
				{
					chengyun.put("City", MyApp.user.getCityCode() + " " + MyApp.user.getCountyCode());
					chengyun.put("Contacts", MyApp.user.getUserName());
					chengyun.put("Phone", MyApp.phone);
				}
				findViewById(R.id.booking).setOnClickListener(this);
				findViewById(R.id.cancel).setOnClickListener(this);
				// With a bill, optString returns "" for absent keys, so a bill without d_sfd_city
				// gives origin " " plus d_sfd. Location is not started in this branch. A parse
				// failure keeps whatever was set before the failing line.
				if (!TextUtils.isEmpty(json))
				{
					try
					{
						JSONObject bill = new JSONObject(json);
						((TextView) findViewById(R.id.booking_no)).setText(bill.optString("d_hdh"));
						origin_location.setText(bill.optString("d_sfd_city") + " " + bill.optString("d_sfd"));
						dest_location.setText(bill.optString("d_mdd_city") + " " + bill.optString("d_mdd"));
						arrive_intime.setText(bill.optString("d_bdrq"));
						kehu.put("Contacts", bill.optString("g_gsmc"));
						tuoyun.put("Phone", bill.optString("d_tylxdh"));
						tuoyun.put("Contacts", bill.optString("d_tylxr"));
						shouhu.put("Contacts", bill.optString("d_shflxr"));
						shouhu.put("Phone", bill.optString("d_shflxdh"));

						remarks.setText(bill.optString("d_hwjs") + " " + bill.optString("d_hwjs") + bill.optString("d_jsjldw")
								+ bill.optString("d_jssl") + "*" + bill.optString("d_jsdw"));
					} catch (Exception e)
					{
					}
				} else
				{
					// Without a bill, the origin comes from the location fix delivered to
					// onLocation.
					location = new LocationUtils(this);
					location.listener = this;
					location.startService(true);
				}

				// Runs after both the role prefill and the bill prefill, so the labels show their
				// combined result.
				refreshHasSetting(R.id.kehu, kehu);
				refreshHasSetting(R.id.tuoyun, tuoyun);
				refreshHasSetting(R.id.chengyun, chengyun);
				refreshHasSetting(R.id.shouhuo, shouhu);

				refreshPusher();
			}
		}

	}

	/**
	 * Joins the enabled party names with commas, e.g. flags {true,false,true,false} give
	 * "客户,收货方", with the trailing comma trimmed; all false gives "".
	 */
	private void refreshPusher()
	{
		StringBuffer bb = new StringBuffer();
		for (int i = 0; i < push.length; i++)
		{
			if (push[i])
			{
				bb.append(pusher[i]).append(",");
			}
		}
		if (bb.length() > 0)
		{
			pushers.setText(bb.subSequence(0, bb.length() - 1));
		} else
		{
			pushers.setText("");
		}

	}

	/**
	 * Checks run in order and stop at the first failure with a toast: transport number,
	 * destination, tuoyun Cpcode, tuoyun Phone. Only when all pass does the image upload start;
	 * the request itself is built in the upload callback.
	 */
	private void doInsertBill()
	{

		final String tran_no_txt = tran_no.getText().toString();
		if (TextUtils.isEmpty(tran_no_txt))
		{
			toast("运单号不能为空");
		} else
		{
			final String dest_location_txt = dest_location.getText().toString();
			if (TextUtils.isEmpty(dest_location_txt))
			{
				toast("运单目的地不能为空");
			} else if (TextUtils.isEmpty(tuoyun.get("Cpcode")))
			{
				toast("托运方企业物联网标志不能为空");
			} else if (TextUtils.isEmpty(tuoyun.get("Phone")))
			{
				toast("托运方电话不能为空");

			} else
			{
				progress.setMessage("正在上传图片...");
				progress.show();
				// The listener is replaced on every press. It captures the transport number and
				// destination as validated at press time, but reads the maps, remarks, date and
				// checkbox only when the upload finishes.
				imageList.listener = new ImageListView.OnUploadFinishListener()
				{

					@Override
					public void onUploadFinish(boolean success, List<String> urls)
					{
						if (success)
						{
							progress.setMessage("正在提交订单...");
							Map<String, String> params = new HashMap<String, String>();
							params.put("wayBillNo", tran_no_txt);
							// Coordinates come from the static LocationUtils.ptCenter; latitude is
							// sent as X_code and longitude as Y_code.
							params.put("X_code", String.valueOf(LocationUtils.ptCenter.latitude));
							params.put("Y_code", String.valueOf(LocationUtils.ptCenter.longitude));
							params.put("EndPlace", dest_location_txt);
							params.put("StartPlace", origin_location.getText().toString());
							// Non-empty tuoyun entries are sent with prefix Consignor_ and
							// chengyun entries with Shipper_, e.g. tuoyun Phone becomes
							// Consignor_Phone. kehu and shouhu are mapped field by field below to
							// owner* and consignee* names.
							for (Map.Entry<String, String> entry : tuoyun.entrySet())
							{
								if (!TextUtils.isEmpty(entry.getValue()))
								{
									params.put("Consignor_" + entry.getKey(), entry.getValue());
								}
							}

							for (Map.Entry<String, String> entry : chengyun.entrySet())
							{
								if (!TextUtils.isEmpty(entry.getValue()))
								{
									params.put("Shipper_" + entry.getKey(), entry.getValue());
								}
							}

							String temp = kehu.get("Contacts");
							if (!TextUtils.isEmpty(temp))
							{
								params.put("ownerName", temp);
							}
							temp = kehu.get("Phone");
							if (!TextUtils.isEmpty(temp))
							{
								params.put("ownerCell", temp);
							}
							temp = kehu.get("City");
							if (!TextUtils.isEmpty(temp))
							{
								params.put("ownerCity", temp);
							}
							temp = kehu.get("Cpcode");
							if (!TextUtils.isEmpty(temp))
							{
								params.put("ownerCpcode", temp);
							}
							// Each flag becomes "1" or "0", so all four push fields are always
							// sent.
							params.put("ownerPush", push[0] ? "1" : "0");
							params.put("ShipperPush", push[1] ? "1" : "0");
							params.put("consigneePush", push[2] ? "1" : "0");
							params.put("ConsignorPush", push[3] ? "1" : "0");

							temp = shouhu.get("Contacts");
							if (!TextUtils.isEmpty(temp))
							{
								params.put("consigneeName", temp);
							}
							temp = shouhu.get("Phone");
							if (!TextUtils.isEmpty(temp))
							{
								params.put("consigneeCell", temp);
							}
							temp = shouhu.get("City");
							if (!TextUtils.isEmpty(temp))
							{
								params.put("consigneeCity", temp);
							}
							temp = shouhu.get("Company");
							if (!TextUtils.isEmpty(temp))
							{
								params.put("consigneeCompany", temp);
							}
							temp = shouhu.get("Addr");
							if (!TextUtils.isEmpty(temp))
							{
								params.put("consigneeAddr", temp);
							}
							params.put("Memo", remarks.getText().toString());
							final String arrive_intime = ((TextView) findViewById(R.id.arrive_intime)).getText().toString();
							if (!TextUtils.isEmpty(arrive_intime))
							{
								params.put("Assign_Date", arrive_intime);
							}
							// Joins the uploaded URLs and trims the trailing comma, e.g. ["a.jpg",
							// "b.jpg"] gives "a.jpg,b.jpg"; a null or empty list sends no PicURL.
							StringBuffer bb = new StringBuffer();
							if (urls != null)
							{
								for (String s : urls)
								{
									bb.append(s).append(",");
								}
							}
							if (bb.length() > 0)
							{
								params.put("PicURL", bb.substring(0, bb.length() - 1));
							}

							// The mapping is inverted: a checked box sends "0" and an unchecked
							// one sends "1".
							params.put("locaLimit", ((CheckBox) findViewById(R.id.locaLimit)).isChecked() ? "0" : "1");

							if (!TextUtils.isEmpty(imageList.getVideoUrl()))
							{
								params.put("videoURL", imageList.getVideoUrl());
							}

							params.put("makerCell", MyApp.phone);
							// The progress dialog stays up here and is dismissed in
							// InsertBillTask.onPostExecute.
							new InsertBillTask().execute(params);
						} else
						{
							// On upload failure the dialog is only closed; no request is sent and
							// no message is shown here.
							if (progress.isShowing())
							{
								progress.dismiss();
							}
						}
					}

				};
				imageList.doUpload();

			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The result arrives in onActivityResult under request code 101, which then calls this
	 * listener.
	 */
	public void selectCity(OnCitySlectListener listener)
	{
		startActivityForResult(new Intent(this, CitySelectActivity.class), 101);
		onCitySlectListener = listener;

	}

	@Override
	public void onClick(final View v)
	{
		if (v.getId() == R.id.cancel || v.getId() == R.id.cancel1)
		{
			finish();
		} else if (v.getId() == R.id.scan)
		{
			startActivityForResult(new Intent(this, CaptureActivity.class), RESULT_SCAN);
		} else if (v.getId() == R.id.ok || v.getId() == R.id.booking)
		{
			doInsertBill();
		} else if (v.getId() == R.id.origin_location || v.getId() == R.id.dest_location)
		{

			// Captures the clicked view so the chosen "city county" text lands in whichever field
			// started the pick.
			selectCity(new OnCitySlectListener()
			{
				@Override
				public void onCitySelect(String location)
				{
					((TextView) v).setText(location);
				}
			});

		} else if (v.getId() == R.id.arrive_intime)
		{
			new DateSelectHelp().show(this, new DateSelectHelp.OnDateSelectListener()
			{
				@Override
				public void onDateSelect(String time)
				{
					arrive_intime.setText(time);
				}
			});
		} else if (v.getId() == R.id.push_switch)
		{

			// The dialog uses the push array directly as its checked state; each toggle writes the
			// flag and rebuilds the pushers text, and OK only closes it.
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMultiChoiceItems(new String[]
			{ "客户推送", "承运方推送", "收货方推送", "托运方推送" }, push,

			new DialogInterface.OnMultiChoiceClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					push[which] = isChecked;
					refreshPusher();
				}
			}).setPositiveButton(android.R.string.ok, null).show();
		} else if (v.getId() == R.id.kehu)
		{
			// Each row opens the same dialog with its own map and a title matching the pusher
			// label for that party.
			bookingInfoDialog.show(kehu, "客户");
		} else if (v.getId() == R.id.tuoyun)
		{
			bookingInfoDialog.show(tuoyun, "托运方");
		} else if (v.getId() == R.id.chengyun)
		{
			bookingInfoDialog.show(chengyun, "承运方");
		} else if (v.getId() == R.id.shouhuo)
		{
			bookingInfoDialog.show(shouhu, "收货方");
		}

	}

	/**
	 * A row counts as set when any value in its map is non-empty. The view id must be a
	 * LinearLayout whose child at index 1 is the TextView showing the label.
	 */
	private void refreshHasSetting(int id, Map<String, String> maps)
	{
		boolean isSet = false;
		for (Map.Entry<String, String> en : maps.entrySet())
		{
			if (!TextUtils.isEmpty(en.getValue()))
			{
				isSet = true;
				break;
			}
		}
		TextView text = (TextView) ((LinearLayout) findViewById(id)).getChildAt(1);

		if (isSet)
		{
			text.setText("已设置");
			text.setTextColor(getResources().getColor(android.R.color.black));
		} else
		{
			text.setText("未设置");
			text.setTextColor(getResources().getColor(R.color.hint_text_color));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When imageList consumes a result, the scanner and city cases are skipped.
		if (!imageList.handleActivityResult(requestCode, resultCode, data))
		{
			switch (requestCode)
			{
			case RESULT_SCAN:
				if (resultCode == RESULT_OK && data != null)
				{
					// The scanned text replaces the transport number, and is read again at submit
					// time.
					tran_no.setText(data.getStringExtra("resutl"));
				}
				break;
			case 101:
				if (resultCode == RESULT_OK)
				{
					AddressBean.City city = (AddressBean.City) data.getSerializableExtra("city");
					AddressBean.County coun = (AddressBean.County) data.getSerializableExtra("country");
					if (onCitySlectListener != null)
					{
						// Delivers the text as "cityName countyName" with one space.
						onCitySlectListener.onCitySelect(city.getCityName() + " " + coun.getCountyName());
					}
				}
				break;
			}
		}

	}

	public interface OnCitySlectListener
	{
		void onCitySelect(String location);
	}

	@Override
	public void onLocation(ReverseGeoCodeResult result, LatLng location)
	{
		// A null result means the fix failed. The origin field then becomes a retry button that
		// clears itself on click; a later success removes that listener and enables the booking
		// button.
		if (result != null)
		{
			origin_location.setText(result.getAddressDetail().city + " " + result.getAddressDetail().district);
			findViewById(R.id.booking).setEnabled(true);
			origin_location.setOnClickListener(null);
		} else
		{
			origin_location.setText("定位失败，点击重新定位.");
			origin_location.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					origin_location.setText("正在定位中");
					origin_location.setOnClickListener(null);
					// Uses the activity's LocationUtils field, because the LatLng parameter named
					// location shadows it inside onLocation.
					BookingActivity.this.location.startService(true);
				}
			});
		}

	}

	class InsertBillTask extends HttpAsyncTask<DefaultBean>
	{
		public InsertBillTask()
		{
			// Posts to Constant.InsertWayBill and parses the reply as DefaultBean.
			super(Constant.InsertWayBill, true, DefaultBean.class);
		}

		@Override
		protected void onPostExecute(DefaultBean result)
		{
			super.onPostExecute(result);
			// the screen's dialog: this task's own inherited progress is null (no context)
			if (BookingActivity.this.progress.isShowing())
			{
				BookingActivity.this.progress.dismiss();
			}
			// A null reply or result 0 is a failure and -1 is a duplicate transport number; both
			// keep the screen open. Any other value counts as success and closes it.
			if (result == null || result.getResult() == 0)
			{
				toast("很抱歉，提交运单失败");
			} else
			{
				if (result.getResult() == -1)
				{
					toast("很抱歉，运单编号重复");
				} else
				{
					toast("提交运单成功");
					finish();
				}
			}
		}
	}

	@Override
	public void onFinish()
	{
		// All four rows are refreshed because the callback does not say which map the dialog
		// edited.
		refreshHasSetting(R.id.kehu, kehu);
		refreshHasSetting(R.id.tuoyun, tuoyun);
		refreshHasSetting(R.id.chengyun, chengyun);
		refreshHasSetting(R.id.shouhuo, shouhu);
	}

}
