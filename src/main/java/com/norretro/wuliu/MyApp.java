/*
 * Sets up process-wide libraries at startup, namely the image loader with its cache directory, the
 * Baidu map SDK, and JPush with a device tag, and then applies the stored debug setting to
 * Constant. The static user and phone fields are shared across screens, and MainFragment both
 * fills and reads them.
 */
package com.norretro.wuliu;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.norretro.wuliu.netbean.LoginUser;
import com.norretro.wuliu.utils.NetUtils;
import com.norretro.wuliu.utils.SPUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MyApp extends Application {

	/**
	 * The logged-in user; it stays null until MainFragment's GetUserInfo stores a result.
	 */
	public static LoginUser user;

	public static String phone;

	@Override
	public void onCreate() {
		super.onCreate();

		File dir = NetUtils.getAppDir(this);
		File imageDir = new File(dir, "imagecache");

		// The cache directory is created before the disc cache is built on it.
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}

		// Allows 5 * 1024 * 1024 bytes (5 MB) of memory cache and 100 MB or 1000 files on disc,
		// with file names hashed by MD5. LIFO order loads the most recent requests first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(5 * 1024 * 1024))
				.memoryCacheSize(5 * 1024 * 1024)
				.discCacheSize(100 * 1024 * 1024)
				.discCache(new UnlimitedDiscCache(imageDir))
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(1000).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);

		SDKInitializer.initialize(this);

		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		// Tagging runs on its own thread after a one-second pause. It tags this device with AD_
		// plus its device id, the same token MainFragment sends when fetching the user.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				Set<String> tags = new HashSet<String>();
				tags.add("AD_" + tm.getDeviceId());
				JPushInterface.setTags(MyApp.this, tags, new TagAliasCallback() {

					@Override
					public void gotResult(int responseCode, String arg1, Set<String> arg2) {
						// Any nonzero response code means the tag was not set; it is only logged.
						if (responseCode != 0) {
							Log.e("ddd", "jpush set tag failed");
						}
					}
				});
			}
		}.start();

		// The value saved under debug_mode overrides the built-in flag, which serves as the
		// default. It is set before refreshURL runs, so refreshURL sees the stored value.
		Constant.DEBUG = SPUtils.getBoolean(this, "debug_mode", Constant.DEBUG);
		Constant.refreshURL();

	}

	/**
	 * Reports whether the installed package carries FLAG_DEBUGGABLE; if the package cannot be
	 * found, it returns false.
	 */
	private boolean isDebug() {
		boolean debuggable = false;
		PackageManager packageManager = getPackageManager();
		try {
			ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), 0);
			if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
				debuggable = true;
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return debuggable;
	}
}
