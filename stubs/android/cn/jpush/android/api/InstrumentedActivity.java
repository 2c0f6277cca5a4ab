package cn.jpush.android.api;

import android.app.Activity;

/**
 * Stand-in for the JPush SDK's InstrumentedActivity, a base Activity the real SDK counts in its
 * statistics. Here it is a plain Activity.
 */
public class InstrumentedActivity extends Activity {
}
