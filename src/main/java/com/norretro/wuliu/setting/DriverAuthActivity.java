/*
 * Collects a driver's details and an ID photo, with an optional cropped avatar, uploads the
 * images, then submits the details to the server. Tapping do_auth runs uploadImg, which checks the
 * fields and starts an UploadIMGTask for each image still lacking a URL. Each task stores its
 * result and calls uploadFinish, which runs doAuth once every started upload is done and none
 * failed. Each URL field is null while pending, "" after a failure and the URL on success. Images
 * arrive in onActivityResult, where cameraMode, set by the tapped button, sends a picture to
 * cropping as the avatar or keeps it as the ID photo.
 */
package com.norretro.wuliu.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.MyApp;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.ImageUtils;
import com.norretro.wuliu.utils.NetUtils;
import com.norretro.wuliu.utils.Utils;
import com.norretro.wuliu.views.CameraHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverAuthActivity extends DefaultActivity implements
		View.OnClickListener {

	private EditText name, car_no, car_length;
	private TextView phone, province;
	private ImageView card_img, avater;
	private ProgressDialog progress;
	/**
	 * Local file of the ID photo and the URL the server returned for it; onActivityResult sets the
	 * URL back to null whenever a new photo is picked, so that photo is uploaded again.
	 */
	private String photoPath, photeUrlPath;
	private PopupWindow pop;
	private CameraHelper camer;
	/**
	 * Path of the cropped avatar PNG written in onActivityResult; while it is null, uploadFinish
	 * has no avatar to wait for.
	 */
	private String avaterPath;
	private String avaterUrlPath;
	/**
	 * Request code for the crop activity started for avatars; its result carries the cropped
	 * bitmap, not a Uri.
	 */
	private int REQUEST_CROP = 1000;
	private static final int MODE_AVATER = 1;
	private static final int MODE_PHOTO = 2;
	/**
	 * Set by the tapped button before the camera helper opens; it is 0 until then, and any value
	 * other than MODE_AVATER makes the result the ID photo.
	 */
	private int cameraMode = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_auth);

		TextView des = (TextView) findViewById(R.id.card_des);
		des.setText(Html.fromHtml("请将<font color='#FF9900'>驾驶证</font>和<font color='#FF9900'>行驶证</font>放在一起拍摄"));

		findViewById(R.id.cancel).setOnClickListener(this);
		name = (EditText) findViewById(R.id.name);
		phone = (TextView) findViewById(R.id.phone);
		phone.setText(MyApp.phone);
		province = (TextView) findViewById(R.id.province);
		province.setOnClickListener(this);
		car_no = (EditText) findViewById(R.id.car_no);
		car_length = (EditText) findViewById(R.id.car_length);
		card_img = (ImageView) findViewById(R.id.card_img);
		avater = (ImageView) findViewById(R.id.avater);
		findViewById(R.id.get_img).setOnClickListener(this);
		findViewById(R.id.do_auth).setOnClickListener(this);
		camer = new CameraHelper(this);
		findViewById(R.id.select_avater).setOnClickListener(this);
	}

	private void uploadImg() {
		// Checks run in field order and stop at the first empty one, so each tap shows at most one
		// toast.
		if (name.getEditableText().length() == 0) {
			toast("请输入姓名");
			return;
		}
		if (phone.getEditableText().length() == 0) {
			toast("请输入手机号码");
			return;
		}
		if (car_no.getEditableText().length() == 0) {
			toast("请输入车牌号");
			return;
		}
		if (car_length.getEditableText().length() == 0) {
			toast("请输入车长");
			return;
		}
		if (TextUtils.isEmpty(photoPath)) {
			toast("请拍摄证件照");
			return;
		}

		// An earlier dialog is closed first so repeated taps don't stack dialogs; the new one
		// can't be cancelled, and only uploadFinish or doAuth closes it.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		progress = ProgressDialog.show(this, getString(R.string.app_name),
				"正在上传图片，请稍候...");
		progress.setCancelable(false);

		boolean needUpload = false;
		// The avatar is optional: it is uploaded only when one was picked and has no URL yet,
		// which includes a failed earlier try that left "".
		if (!TextUtils.isEmpty(avaterPath) && TextUtils.isEmpty(avaterUrlPath)) {
			UploadIMGTask task = new UploadIMGTask();
			task.isAvater = true;
			avaterUrlPath = null;
			needUpload = true;
			task.execute();
		}
		// The ID photo is also uploaded again after a failed attempt, because a failure sets
		// photeUrlPath to ""; a retried upload's URL is cleared so it counts as pending again.
		if (TextUtils.isEmpty(photeUrlPath)) {
			UploadIMGTask task = new UploadIMGTask();
			task.isAvater = false;
			photeUrlPath = null;
			needUpload = true;
			task.execute();
		}
		// When every needed URL is already known, for example after a failed auth request, the
		// form goes straight to doAuth without uploading again.
		if (!needUpload) {
			doAuth();
		}
	}

	/**
	 * Called after each upload; it acts only once the photo URL and, if an avatar exists, the
	 * avatar URL are no longer null. Example: with an avatar, if the photo finishes first then
	 * avaterUrlPath is still null, so nothing happens until the avatar task calls back. Then the
	 * dialog closes, and doAuth runs only if neither field is "".
	 */
	private void uploadFinish() {
		if (photeUrlPath != null && (avaterPath == null || avaterUrlPath != null)) {
			progress.dismiss();
			if (TextUtils.equals("", photeUrlPath) || (avaterPath != null && TextUtils.equals("", avaterUrlPath))) {

			} else {
				doAuth();
			}
		}
	}

	/**
	 * Builds the verification form from the current views and the uploaded photo URL; carno joins
	 * the province text picked from the popup with the typed plate number. AuthTask sends it.
	 */
	private void doAuth() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("cell", phone.getText().toString());
		params.put("GUID", MyApp.user.getUserGUID());
		params.put("drivername", name.getText().toString());
		params.put("carno", province.getText().toString() + car_no.getText().toString());
		params.put("carlen", car_length.getText().toString());
		params.put("picurl", photeUrlPath);

		new AuthTask().execute(params);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled camera or crop, are ignored and leave
		// the current images in place.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CROP) {
				if (data != null) {
					// The crop activity returns the bitmap in the "data" extra; it is shown and
					// written as avatar.png in the app directory, replacing any earlier avatar
					// file.
					Bitmap bmp = data.getParcelableExtra("data");
					avater.setImageBitmap(bmp);
					File dir = NetUtils.getAppDir(this);
					File img = new File(dir, "avatar.png");
					try {
						FileOutputStream fos = new FileOutputStream(img);
						bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
						fos.flush();
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					avaterPath = img.getAbsolutePath();
				}
			} else {
				Uri mUri = null;
				try {
					// REQUEST_CAMERA is treated as a camera shot: the file at camer.realPath is
					// put into MediaStore so it has a content Uri. Otherwise the Uri comes from
					// the result intent.
					if (requestCode == CameraHelper.REQUEST_CAMERA) {
						try {
							mUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), camer.realPath, null, null));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					// A gallery pick, or a camera insert that threw, falls back to the Uri in the
					// result intent.
					if (mUri == null) {
						mUri = ImageUtils.getUri(this, data);
					}
					if (mUri != null) {

						// Avatar pictures go to the crop activity at 140 x 140 and come back here
						// under REQUEST_CROP.
						if (cameraMode == MODE_AVATER) {
							startActivityForResult(ImageUtils.getImageClipIntent(mUri, 140, 140), REQUEST_CROP);
						} else {
							// For the ID photo, the MediaStore row gives the file path to upload
							// and the row id used to load a micro thumbnail for the preview.
							Cursor cursor = getContentResolver().query(mUri, null, null, null, null);
							if (cursor != null) {
								String filePath;
								Bitmap bitmap;
								try {
									cursor.moveToFirst();
									filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
									long thumbNailsId = cursor.getLong(cursor.getColumnIndex("_ID"));
									bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), thumbNailsId,
											MediaStore.Images.Thumbnails.MICRO_KIND, null);
								} finally {
									cursor.close();
								}
								photoPath = filePath;
								card_img.setImageBitmap(bitmap);
								photeUrlPath = null;
							}
						}
					}
				} catch (Exception e) {
					// A failure while resolving or reading the picture is only logged; if it
					// happens before photoPath is set, the previous photo stays in use.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.get_img) {
			cameraMode = MODE_PHOTO;
			camer.show(false);
		} else if (v.getId() == R.id.do_auth) {
			uploadImg();
		} else if (v.getId() == R.id.select_avater) {
			cameraMode = MODE_AVATER;
			camer.show(false);
		} else if (v.getId() == R.id.province) {
			showProvince();
		} else if (v.getId() == -1) {
			TextView t = (TextView) v;
			province.setText(t.getText());
			pop.dismiss();
		}
	}

	@SuppressWarnings("deprecation")
	private void showProvince() {
		// The popup is built on the first tap and reused afterwards.
		if (pop == null) {
			LinearLayout provinceLayout = new LinearLayout(this);
			provinceLayout.setBackgroundColor(getResources().getColor(R.color.default_bg));
			provinceLayout.setOrientation(LinearLayout.VERTICAL);
			String[] ps = Constant.PROVINCE.split(",");
			LinearLayout row = null;
			LinearLayout temp;
			int padding5 = Utils.dip2px(this, 5);
			provinceLayout.setPadding(padding5, padding5, padding5, padding5);
			int padding8 = Utils.dip2px(this, 8);
			List<String> provinces = new ArrayList<String>();
			provinces.addAll(Arrays.asList(ps));
			// pad the list so that the last row is full (9 per row)
			int m = provinces.size() % 9;
			if (m != 0) {
				for (int i = 0; i < 9 - m; i++) {
					provinces.add("");
				}
			}
			TextView p;
			int padding40 = Utils.dip2px(this, 40);
			for (int i = 0; i < provinces.size(); i++) {
				// Every ninth cell starts a new horizontal row of fixed 40dp height.
				if (i % 9 == 0) {
					row = new LinearLayout(this);
					row.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, padding40);
					provinceLayout.addView(row, lp);
				}
				temp = new LinearLayout(this);
				temp.setGravity(Gravity.CENTER);
				// A blank padding cell still adds an empty weighted slot, which keeps the columns
				// of the last row lined up.
				if (!TextUtils.isEmpty(provinces.get(i))) {
					p = new TextView(this);
					p.setId(-1);
					p.setTextAppearance(this, R.style.value_text);
					p.setText(provinces.get(i));
					p.setPadding(padding8, padding5, padding8, padding5);
					p.setBackgroundResource(R.drawable.white_corner);
					p.setOnClickListener(this);
					temp.addView(p);
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
				lp.weight = 1;
				row.addView(temp, lp);
			}
			// One 40dp row per nine cells plus 5dp padding above and below; with 20 names the list
			// is padded to 27, giving 3 rows and a height of 3 × 40dp + 10dp.
			int height = (provinces.size() / 9) * padding40 + padding5 * 2;
			pop = new PopupWindow(provinceLayout, LinearLayout.LayoutParams.FILL_PARENT, height, true);
			// Gives the window a background so that, with outside touches enabled, a tap outside
			// the popup closes it.
			pop.setBackgroundDrawable(new BitmapDrawable());
			pop.setOutsideTouchable(true);
			pop.setFocusable(true);
		}
		pop.showAsDropDown(province);
		pop.update();
	}

	/**
	 * On a result of 1 it sets RESULT_OK and closes the screen; any other result, a null bean
	 * included, shows a failure toast and keeps the form for another try.
	 */
	class AuthTask extends HttpAsyncTask<DefaultBean> {

		public AuthTask() {
			super(Constant.VerifyDriverInfo, true, DefaultBean.class, DriverAuthActivity.this);
		}

		@Override
		protected void onPostExecute(DefaultBean result) {
			super.onPostExecute(result);
			if (result != null && result.getResult() == 1) {
				toast("申请成功");
				setResult(RESULT_OK);
				finish();
			} else {
				toast("很抱歉，操作失败");
			}
		}

	}

	class UploadIMGTask extends AsyncTask<String, Void, String> {

		/**
		 * Set before execute; it picks both the file to send and the URL field that the result is
		 * written to.
		 */
		boolean isAvater;

		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread and returns whatever NetUtils.uploadFile gives back; the
			// last argument is "0" for the avatar and "1" for the ID photo.
			return NetUtils.uploadFile(Constant.UploadPictureV2, isAvater ? avaterPath : photoPath, isAvater ? "0" : "1");
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result sets the URL to "" rather than null, so uploadFinish sees the
			// upload as finished and failed.
			if (TextUtils.isEmpty(result)) {
				if (isAvater) {
					toast("头像上传失败");
					avaterUrlPath = "";
				} else {
					toast("证件照上传失败");
					photeUrlPath = "";
				}
			} else if (isAvater) {
				avaterUrlPath = result;
			} else {
				photeUrlPath = result;
			}

			uploadFinish();
		}

	}
}
