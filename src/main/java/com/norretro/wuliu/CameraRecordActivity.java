package com.norretro.wuliu;

import com.norretro.wuliu.account.DefaultActivity;

public class CameraRecordActivity  extends DefaultActivity{

}
