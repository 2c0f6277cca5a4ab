package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Set;

/**
 * Stand-in for the JPush SDK's JPushInterface. There is no push service to connect to: setTags
 * reports code 0 at once; it, init and onResume/onPause (statistics in the real SDK) are only
 * logged in debug mode.
 */
public class JPushInterface {
	private static final String TAG = "JPush";
	private static boolean debug;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void init(Context context) {
		if (debug)
			Log.d(TAG, "init " + context.getPackageName());
	}

	public static void setTags(Context c, Set<String> tags, TagAliasCallback callback) {
		if (debug)
			Log.d(TAG, "tags " + tags);
		if (callback != null)
			callback.gotResult(0, null, tags);
	}

	public static void onResume(Activity activity) {
		if (debug)
			Log.d(TAG, "onResume " + activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		if (debug)
			Log.d(TAG, "onPause " + activity.getClass().getSimpleName());
	}
}
