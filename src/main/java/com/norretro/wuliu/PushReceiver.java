/*
 * Catches push broadcasts so that opening a notification relaunches the app through its splash
 * screen; every other action goes to the parent receiver.
 */
package com.norretro.wuliu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class PushReceiver extends cn.jpush.android.service.PushReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ddd", "------onReceiveonReceive----------");
		if (TextUtils.equals(intent.getAction(),
				"cn.jpush.android.intent.NOTIFICATION_OPENED")) {
			Intent it = new Intent(Intent.ACTION_MAIN);
			it.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName classN = new ComponentName("com.beldavik.wuliu",
					"com.norretro.wuliu.SplashActivity");
			it.setComponent(classN);
			// NEW_TASK is needed to start an activity from a receiver's context, which has no task
			// of its own.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			context.startActivity(it);
		} else {
			super.onReceive(context, intent);
		}
	}

}
