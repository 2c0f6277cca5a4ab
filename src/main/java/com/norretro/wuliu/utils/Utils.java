/*
 * Shared helpers: converting dp to pixels, building a call intent chosen by the call permission,
 * mapping waybill status codes to labels, and producing pinyin spellings and initials of Chinese
 * text with pinyin4j.
 */
package com.norretro.wuliu.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class Utils {

	/**
	 * Parallel arrays: the code at index i maps to the label at the same index, so both must keep
	 * the same length and order.
	 */
	private static final String[] TRAN_STATUS_CODE = { "011", "012", "013", "014", "015", "016", "017" };
	private static final String[] TRAN_STATUS_DES = { "下单完成", "中转完成", "中转异常", "中转退回", "签收完成", "签收拒绝", "签收退回" };

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 11dp at density 1.5 is 16.5,
		// which gives 17.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 拨打电话: ACTION_CALL places the call at once and needs the call-phone permission at runtime;
	 * without that grant the dialer opens with the number.
	 */
	public static Intent getCallIntent(Context context, String phone) {
		String action = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
				? Intent.ACTION_CALL : Intent.ACTION_DIAL;
		return new Intent(action, Uri.parse("tel:" + phone));
	}

	/**
	 * 运单状态码 -> 状态描述, 未知的状态码原样返回
	 */
	public static String getTranStatusDes(String code) {
		// Linear search, so "012" gives "中转完成". A null code matches nothing and comes back as
		// null.
		for (int i = 0; i < TRAN_STATUS_CODE.length; i++) {
			if (TRAN_STATUS_CODE[i].equals(code)) {
				return TRAN_STATUS_DES[i];
			}
		}
		return code;
	}

	/**
	 * 汉字的拼音, 小写无声调; 非汉字原样保留
	 */
	private static String toPinyin(char c) {
		// Built for each character; together the settings give lowercase syllables with no tone
		// marks or numbers.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		try {
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (py != null && py.length > 0) {
				// A character with several readings yields only its first.
				return py[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return String.valueOf(c);
	}

	/**
	 * 全拼, 如 "上海市" -> "shanghaishi"
	 */
	public static String getPingYin(String src) {
		StringBuilder sb = new StringBuilder();
		// Null input gives an empty string.
		if (src == null)
			return "";
		for (char c : src.toCharArray()) {
			sb.append(toPinyin(c));
		}
		return sb.toString();
	}

	/**
	 * 每个字的拼音首字母(大写), 如 "上海市" -> "SHS"
	 */
	public static String getPinYinHeadChar(String src) {
		StringBuilder sb = new StringBuilder();
		if (src == null)
			return "";
		for (char c : src.toCharArray()) {
			// Non-Chinese characters pass through whole and contribute their own first letter, so
			// "上海A1" gives "SHA1".
			String py = toPinyin(c);
			if (py.length() > 0)
				sb.append(py.charAt(0));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * 第一个字的拼音首字母(大写), 如 "上海市" -> "S"
	 */
	public static String getHeadChar(String src) {
		String head = getPinYinHeadChar(src);
		// Empty or null input gives an empty string.
		return head.length() > 0 ? head.substring(0, 1) : "";
	}
}
