/*
 * Splash screen that gets the app ready before moving on to the login or main screen. onCreate
 * starts two requests at once: NewVersionTask stores the app-version reply in result, and
 * GetAddressVersionTask checks whether the cached address list is current. It then loads that list
 * from a private file or downloads it through GetAllCityTask. Once the list is ready, jump either
 * shows the upgrade prompt from onNewVersion or posts MAG_GOTO_MAIN, and goMain picks login or the
 * main screen from the saved account.
 */
package com.norretro.wuliu;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import cn.jpush.android.api.InstrumentedActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldavik.wuliu.R;
import com.norretro.wuliu.account.LoginActivity;
import com.norretro.wuliu.driver.CurrentBillActivity;
import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.netbean.AdressVersion;
import com.norretro.wuliu.netbean.AppVersion;
import com.norretro.wuliu.netbean.LoginUser;
import com.norretro.wuliu.utils.CitySelectActivity;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.NetUtils;
import com.norretro.wuliu.utils.SPUtils;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends InstrumentedActivity {
	private static final int MAG_GOTO_MAIN = 1;
	private long start;
	/**
	 * Runs goMain on the thread that created the activity, after the delay set in jump.
	 * onNewVersion removes any pending message so the upgrade prompt is not skipped.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MAG_GOTO_MAIN:
				goMain();
				break;
			}
		}
	};
	private BroadcastReceiver receiver;

	private void goMain() {
		// The saved account is JSON. A parse error is ignored, which leaves MyApp.user at whatever
		// value it already held.
		String accountInfo = SPUtils.get(this, "account_info");
		if (!TextUtils.isEmpty(accountInfo)) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				MyApp.user = mapper.readValue(accountInfo, LoginUser.class);
			} catch (Exception e) {
			}
			if (MyApp.user != null) {
				finish();
				gotoMain();
				return;
			}
		}
		Intent in = new Intent(this, LoginActivity.class);
		startActivity(in);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		start = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Map<String, String> params = new HashMap<String, String>();
		params.put("stAppName", "AD_VERSION");
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			// If the package info cannot be read, the request goes out without a version code.
			params.put("stVersionCode", pi.versionCode + "");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		new NewVersionTask().execute(params);
		new GetAddressVersionTask().execute();

	}

	private void jump() {
		// If the version reply has not arrived yet, result is still null and the splash moves on
		// without a prompt. Delay example: 400 ms after start gives 600 ms, and 1500 ms gives
		// -500, which is clamped to 0.
		if (result == null || !onNewVersion(result)) {

			// the splash stays at least one second
			long delay = 1000 - (System.currentTimeMillis() - start);
			if (delay < 0)
				delay = 0;
			handler.sendEmptyMessageDelayed(MAG_GOTO_MAIN, delay);
		}
	}

	private void noServer() {
		new AlertDialog.Builder(SplashActivity.this)
				.setTitle(R.string.app_name)
				.setMessage("很抱歉，无法连接服务器。")
				.setCancelable(false)
				.setPositiveButton("离开", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	class GetAddressVersionTask extends AsyncTask<String, Void, Void> {
		AdressVersion v;

		@Override
		protected Void doInBackground(String... params) {
			// The request runs on its own thread while this background thread waits on Lock. The
			// worker notifies whether it succeeds or not, and the 3-second cap lets onPostExecute
			// run even if the server has not answered.
			Object Lock = new Object();
			new Thread() {
				public void run() {
					Map<String, String> p = new HashMap<String, String>();
					p.put("stName", "City_VERSION");
					String res = NetUtils.doHttpRequest(
							Constant.GetVersionCode, p);
					Log.d("ddd", "======" + res);
					try {
						JSONObject json = new JSONObject(res);
						// Only a ReturnString of "1" creates v. Any other reply, or a response
						// that cannot be parsed, leaves v null, and onPostExecute reports that as
						// no server.
						if (TextUtils.equals(json.getString("ReturnString"), "1")) {
							v = new AdressVersion();
							v.stVersionCode = json.getString("stVersionCode");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					synchronized (Lock) {
						Lock.notifyAll();
					}
				}
			}.start();
			// wait up to 3 seconds for the version request
			synchronized (Lock) {
				try {
					Lock.wait(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (v == null)
				noServer();
			else {
				String version = SPUtils.get(SplashActivity.this,
						"address_version");
				// A matching stored version means the file "all_address" should hold the current
				// list, so it is read instead of downloaded.
				if (TextUtils.equals(version, v.stVersionCode)) {
					try (ObjectInputStream in = new ObjectInputStream(
								openFileInput("all_address"))) {
						CitySelectActivity.addressBean = (AddressBean) in
								.readObject();
					} catch (Exception e) {
						e.printStackTrace();
						// a missing or unreadable list is loaded again
						findViewById(R.id.loding).setVisibility(View.VISIBLE);
						new GetAllCityTask(v.stVersionCode).execute();
						return;
					}

					// Reached only after the cached list loaded, because the catch returns early.
					jump();
				} else {
					findViewById(R.id.loding).setVisibility(View.VISIBLE);
					new GetAllCityTask(v.stVersionCode)
							.execute();
				}
			}

		}

	}

	class GetAllCityTask extends HttpAsyncTask<AddressBean> {
		private String version;

		public GetAllCityTask(String version) {
			super(Constant.SearchAllCountyList, true, AddressBean.class);
			this.version = version;
		}

		@Override
		protected void onPostExecute(AddressBean result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					// The list is written before its version is saved. If the write fails, the old
					// version stays and the next launch downloads again instead of trusting the
					// file.
					ObjectOutputStream out = new ObjectOutputStream(
							openFileOutput("all_address", MODE_PRIVATE));
					out.writeObject(result);
					out.close();
					SPUtils.save(SplashActivity.this, "address_version",
							version);
					CitySelectActivity.addressBean = result;
					jump();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reached when the download returned nothing or saving it failed. The dialog cannot be
			// dismissed, so the only way on is to leave.
			new AlertDialog.Builder(SplashActivity.this)
					.setTitle(R.string.app_name)
					.setMessage("很抱歉，应用初始化失败")
					.setCancelable(false)
					.setPositiveButton("离开",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SplashActivity.this.finish();
								}
							}).show();

		}

	}

	protected void onDestroy() {
		if (receiver != null)
			unregisterReceiver(receiver);
		super.onDestroy();
	}

	class NewVersionTask extends HttpAsyncTask<AppVersion> {

		public NewVersionTask() {
			super(Constant.GetVersion, true, AppVersion.class);
		}

		@Override
		protected void onPostExecute(AppVersion result) {
			super.onPostExecute(result);
			// Only stores the reply; it is acted on when jump runs after the address list is
			// ready.
			SplashActivity.this.result = result;
		}

	}

	private AppVersion result;

	public String encodeGB(String string) {
		// 转换中文编码
		String split[] = string.split("/");
		for (int i = 1; i < split.length; i++) {
			try {
				split[i] = URLEncoder.encode(split[i], "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			split[0] = split[0] + "/" + split[i];
		}
		split[0] = split[0].replaceAll("\\+", "%20");// 处理空格
		return split[0];
	}

	private boolean onNewVersion(AppVersion result) {
		if (result != null) {
			// Cleared first so that the jump called from the prompt's buttons schedules the move
			// on instead of prompting again.
			this.result = null;
			// A result of 1 means an upgrade is offered; any other value removes the saved
			// download link.
			if (result.getResult() == 1) {

				SPUtils.save(this, "version_url", result.getAppURL());
				// When the activity is finishing, no dialog is shown and false is returned, so
				// jump still posts the move on.
				if (!isFinishing()) {
					handler.removeMessages(MAG_GOTO_MAIN);
					new AlertDialog.Builder(SplashActivity.this)
							.setTitle(R.string.app_name)
							.setMessage("发现新版本，是否升级")
							.setPositiveButton("升级",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											DownloadManager downloadManager = (DownloadManager) SplashActivity.this
													.getSystemService(DOWNLOAD_SERVICE);

											Uri resource = Uri.parse(result
													.getAppURL());
											DownloadManager.Request request = new DownloadManager.Request(
													resource);
											// 允许使用WIFI和移动网络下载
											request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
													| DownloadManager.Request.NETWORK_MOBILE);
											// 不允许漫游的时候下载
											request.setAllowedOverRoaming(false);
											File fapk = Environment
													.getExternalStoragePublicDirectory("Download");
											if (!fapk.exists())
												fapk.mkdirs();
											// 设置下载过程和下载完成后通知栏有通知消息
											request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
											// 设置指定下载的文件的MIME类型
											MimeTypeMap singleton = MimeTypeMap
													.getSingleton();
											String mimeString = singleton
													.getMimeTypeFromExtension("apk");
											request.setMimeType(mimeString);
											request.setVisibleInDownloadsUi(true);
											request.setDestinationInExternalPublicDir(
													"Download", "wuliu.apk");
											request.setTitle("下载安装文件");
											// 将下载请求加入下载队列，会给该下载请求分配一个下载ID
											long downloadId = downloadManager
													.enqueue(request);
											// 把当前下载返回的id存进配置文件
											SPUtils.save(SplashActivity.this,
													"updateapk",
													downloadId + "");
											// The download runs in the download manager, so the
											// app goes on to the next screen right away.
											jump();
										}
									}).setNeutralButton("忽略", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									jump();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {

									jump();
								}
							}).show();

					return true;
				}

			} else {
				SPUtils.delete(this, "version_url");
			}
		}
		return false;
	}

	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			Intent i = new Intent(Intent.ACTION_VIEW);
			// Opens Download/wuliu.apk, the file the upgrade download writes, with the
			// package-archive MIME type, whatever broadcast triggered this receiver.
			File fapk = Environment.getExternalStoragePublicDirectory("Download");
			String appname = fapk.getAbsolutePath() + "/wuliu.apk";
			i.setDataAndType(Uri.parse("file://" + appname),
					"application/vnd.android.package-archive");
			context.startActivity(i);

		}
	}

	private void gotoMain() {
		Intent in;
		// A boolean resource picks either the driver's current-bill screen or the main screen.
		if (getResources().getBoolean(R.bool.is_driver))
			in = new Intent(this, CurrentBillActivity.class);
		else
			in = new Intent(this, MainActivity.class);
		// CLEAR_TASK together with NEW_TASK replaces the whole task, so pressing back does not
		// return to the splash.
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(in);

	}

}
