/*
 * Binds the native zbar library on first use; the static initializer throws unless the library
 * reports version 3.4, so a mismatched library fails before decode can run.
 */
package com.dorsatec.sdk.security.pgsbar;

public class PayegisBarcode {
	
	private static final String TAG = "PayegisBarcode";
	
	/** 目前支持的 zbar.so 的版本 **/
	private static final String ZBAR_SO_VERSION = "3.4";
	
	static {

		System.loadLibrary("zbar");
		if (!ZBAR_SO_VERSION.equals(getZbarSoVersion())) {
			throw new RuntimeException("please use version "+ ZBAR_SO_VERSION +" libzbar.so");
		}
	}

	public native static String decode(int width, int height, byte[] bytes);

	/**
	 * 获取zbar c代码的版本号
	 */
	public native static String getZbarSoVersion();
}
