/*
 * Hosts three fragments declared in the main layout behind a bottom radio tab bar and keeps one of
 * them visible. Each checked tab passes its id to updateFragment, which shows the matching
 * fragment and hides the other two in one transaction. The home tab is shown first. Resume and
 * pause are also forwarded to JPush.
 */
package com.norretro.wuliu;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.beldavik.wuliu.R;
import com.norretro.wuliu.order.MyTranFragment;
import com.norretro.wuliu.setting.SettingsFragment;

public class MainActivity extends FragmentActivity implements
        OnCheckedChangeListener {

    private SettingsFragment setFragment;

    private MyTranFragment tranFragment;

    private MainFragment mainFragment;

    private RadioGroup tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        ((RadioButton) findViewById(R.id.tab_my)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.index_page)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.settings)).setOnCheckedChangeListener(this);
        // The fragments are looked up from the inflated layout, and updateFragment uses all three
        // of them.
        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        setFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.setting_fragment);
        tranFragment = (MyTranFragment) getSupportFragmentManager().findFragmentById(R.id.tran_fragment);
        tabLayout = (RadioGroup) findViewById(R.id.bottom);
        // Shows the home fragment directly; no radio button's checked state is changed here.
        updateFragment(R.id.index_page);
    }

    private void updateFragment(int id) {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        if (id == R.id.tab_my) {
            tran.show(tranFragment);
            tran.hide(mainFragment);
            tran.hide(setFragment);
            // Reloads the transport list every time this tab is chosen.
            tranFragment.load();
        } else if (id == R.id.index_page) {
            tran.hide(tranFragment);
            tran.show(mainFragment);
            tran.hide(setFragment);
        } else if (id == R.id.settings) {
            tran.hide(tranFragment);
            tran.hide(mainFragment);
            tran.show(setFragment);
        }
        tran.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports resume and pause to JPush each time this screen comes to or leaves the front.
        JPushInterface.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The listener also fires for the button being unchecked; acting only on the checked one
        // gives one transaction per switch.
        if (isChecked) {
            updateFragment(buttonView.getId());
        }
    }

}
