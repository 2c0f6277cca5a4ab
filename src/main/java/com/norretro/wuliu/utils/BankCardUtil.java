/*
 * Holds a fixed list of bank names and maps a bank name to a bundled drawable by hashing the name
 * into a resource name; the bank picker uses the list for its rows and the icon lookup for each
 * row's image.
 */
package com.norretro.wuliu.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BankCardUtil {
	/**
	 * Filled once in the static block below; the insertion order is the order the picker shows.
	 */
	private static List<String> banks = new ArrayList<String>();
	
	static{
		
		banks.add("建设银行");
		banks.add("广发银行");
		banks.add("光大银行");
		banks.add("工商银行");
		banks.add("北京银行");
		banks.add("中信银行");
		banks.add("中国银行");
		banks.add("招商银行");
		banks.add("邮储银行");
		banks.add("兴业银行");
		banks.add("浦发银行");
		banks.add("平安银行");
		banks.add("农业银行");
		banks.add("农村信用社");
		banks.add("民生银行");
	}
	
	public static List<String> getAllBanks(){
		// Returns the static list itself, not a copy, so every caller works on the same instance.
		return banks;
	}
	
	// Drawable names are "bank1" plus the bank name's hash code, with '-' turned into '_'
	public static Bitmap getBankIcon(Context context,String bank){
		Bitmap bitmap = null;
		if(context != null && !TextUtils.isEmpty(bank)){
			// The hash may be negative; for example, a hash of -123 gives bank1-123, which the
			// next line turns into bank1_123.
			String bankValue = "bank1" + bank.hashCode();
			bankValue = bankValue.replace("-", "_");
			// getIdentifier returns 0 when no drawable has that name.
			int resid = context.getResources().getIdentifier(bankValue, "drawable", context.getPackageName());
			bitmap = BitmapFactory.decodeResource(context.getResources(), resid);
		}
		// Stays null when context is null or the bank name is empty.
		return bitmap;
	}
}
