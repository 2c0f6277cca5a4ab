package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the JPush SDK's JPushInterface. There is no push service to connect to: setTags
 * keeps the tags (getTags(), the stand-in's own, reads them) and reports code 0 at once; init and
 * onResume/onPause (statistics in the real SDK) are only logged in debug mode.
 */
public class JPushInterface {
	private static final String TAG = "JPush";
	private static boolean debug;
	private static Set<String> tags = Collections.emptySet();

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void init(Context context) {
		if (debug)
			Log.d(TAG, "init " + context.getPackageName());
	}

	public static void setTags(Context c, Set<String> newTags, TagAliasCallback callback) {
		Set<String> kept = Collections.unmodifiableSet(new LinkedHashSet<String>(newTags));
		synchronized (JPushInterface.class) {
			tags = kept;
		}
		if (debug)
			Log.d(TAG, "tags " + kept);
		if (callback != null)
			callback.gotResult(0, null, kept);
	}

	public static synchronized Set<String> getTags() {
		return tags;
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
