/*
 * Opens the package installer on wuliu.apk in the public Downloads folder, but only if the
 * download id stored under updateapk equals the id carried by the received broadcast. Any stored
 * id is deleted after the check, match or not.
 */
package com.norretro.wuliu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.norretro.wuliu.utils.SPUtils;

public class DownloadReceiver extends BroadcastReceiver {

	/** 更新包下载完成后，打开安装界面 */
	@Override
	public void onReceive(Context context, Intent intent) { 
		String savedId = SPUtils.get(context, "updateapk");
		if(!TextUtils.isEmpty(savedId)){
			long id = Long.parseLong(savedId);
			// A broadcast without this extra reads as 0, which only a stored id of 0 would match.
			long downloadApkId = intent.getLongExtra("extra_download_id", 0);
			if (id == downloadApkId) {
				 Intent i = new Intent(Intent.ACTION_VIEW);
				    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/wuliu.apk";
				    i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
				    context.startActivity(i); 
			}
			SPUtils.delete(context, "updateapk");
		}

	}

}
