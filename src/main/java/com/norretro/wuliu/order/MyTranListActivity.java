/*
 * Hosts one MyTranFragment in a plain LinearLayout and asks it to load shortly after creation.
 */
package com.norretro.wuliu.order;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.widget.LinearLayout;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.account.DefaultActivity;

public class MyTranListActivity extends DefaultActivity {
	private MyTranFragment tranFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout parent = new LinearLayout(this);
		FragmentManager fm = getSupportFragmentManager();
		// After a recreation the fragment manager has already restored the fragment; only a fresh
		// start adds one.
		tranFragment = (MyTranFragment) fm.findFragmentById(R.id.content);
		parent.setId(R.id.content);
		setContentView(parent);
		if (tranFragment == null) {
			tranFragment = new MyTranFragment();
			fm.beginTransaction().add(R.id.content, tranFragment).commit();
		}
		// commit() is applied asynchronously, so load is posted 100 ms later through the handler
		// rather than called right after add.
		handler.sendEmptyMessageDelayed(MSG_LOAD_TRAN, 100);
	}
	
	private final static int MSG_LOAD_TRAN = 1;
	/**
	 * Handles MSG_LOAD_TRAN on the main thread; other message codes are ignored.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_TRAN:
				tranFragment.load();
				break;
			}
		}
	};
}
