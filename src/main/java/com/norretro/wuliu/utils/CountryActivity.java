package com.norretro.wuliu.utils;

import com.norretro.wuliu.account.DefaultActivity;

/**
 * 国家
 */
public class CountryActivity extends DefaultActivity {

}
