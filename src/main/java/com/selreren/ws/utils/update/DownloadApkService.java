/*
 * IntentService that reads the update URL under "apkUrl" and passes it to DownloadManager with a
 * NotificationListener attached, all on the service's worker thread.
 */
package com.selreren.ws.utils.update;

import android.app.IntentService;
import android.content.Intent;

import com.selreren.ws.utils.update.down.DownloadInfo;
import com.selreren.ws.utils.update.down.DownloadManager;
import com.selreren.ws.utils.update.down.NotificationListener;

public class DownloadApkService extends IntentService {

	public DownloadApkService() {
		super("DownloadApkService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String downloadUrl = intent.getStringExtra("apkUrl");

		// 下载相应url地址的apk
		DownloadInfo downloadInfo = new DownloadInfo(downloadUrl);
		// 给下载器设置监听器
		downloadInfo.setListener(new NotificationListener(getApplicationContext()));
		// The application context is used because it outlives this service once onHandleIntent
		// returns.
		DownloadManager.getInstance(getApplicationContext()).load(downloadInfo);
	}
}
