/*
 * Shows one system notification per download and keeps it updated from the download callbacks:
 * created at start with a 0–100 progress bar, updated with each percent, switched to error text on
 * failure, and on completion it opens the package installer for the file and makes the
 * notification open it again when tapped. The builder and manager set up in onStart are reused by
 * the later callbacks, so onStart must come first.
 */
package com.selreren.ws.utils.update.down;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.selreren.ws.SelreRenApp;

import java.io.File;

/**
 *
 * 显示一个通知栏，展示进度
 */

public class NotificationListener implements DownLoadListener {

    NotificationManagerCompat mNotificationManager;
    private Context mContext;

    private static final String DOWNLOAD_CHANNEL_ID = "download1";
    private NotificationCompat.Builder mBuilder;

    /**
     * Records whether the file name has already been put in the title, which happens on the first
     * progress update and decides how errors are shown.
     */
    private boolean isSetNotificationTitle;

    public NotificationListener(Context context) {
        mContext = context;
        createNotificationChannel();
    }

    /**
     * 显示通知栏
     * @param title 标题
     * @param content 内容
     */
    private void createNotification(int notificationId, String title,String content) {
        mNotificationManager = NotificationManagerCompat.from(mContext);
        mBuilder =
                new NotificationCompat.Builder(mContext,DOWNLOAD_CHANNEL_ID);
        mBuilder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true);

        // The progress bar has a maximum of 100 and starts empty, matching the percent values from
        // DownloadInfo.
        mBuilder.setProgress(100,0,false);
        mNotificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * 创建通知栏渠道
     */
    private void createNotificationChannel(){
        // Notification channels exist only from Android 8.0 on; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "下载";
            String description = "文件下载类通知";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onStart(DownloadInfo info) {
        String title;
        String content ;
        // Before the response arrives the file name may be unknown, so a waiting title is shown
        // until the first progress update sets the name.
        if (TextUtils.isEmpty(info.getFileName())){
            title = "等待下载";
            content = "";
        }else {
            title =  info.getFileName();
            content = "正在下载0%";
        }
        createNotification(info.getNotificationId(),title,content);

    }

    @Override
    public void onProgressChange(DownloadInfo info) {
        if (!isSetNotificationTitle){
            isSetNotificationTitle = true;
            mBuilder.setContentTitle(info.getFileName());
        }
        mBuilder.setContentText("正在下载"+info.getProgress()+"%")
                .setProgress(100, info.getProgress(),false);
        mNotificationManager.notify(info.getNotificationId(), mBuilder.build());
    }

    @Override
    public void onError(DownloadInfo info) {
        // Once the title holds the file name, the error goes in the text; otherwise it replaces
        // the title.
        if (isSetNotificationTitle){
            mBuilder.setContentText(info.getError());
        }else {
            mBuilder.setContentTitle(info.getError())
                    .setContentText("");
        }
        mNotificationManager.notify(info.getNotificationId(), mBuilder.build());
    }

    @Override
    public void onCompleted(DownloadInfo info) {
        // Completion starts the install screen at once and also attaches the same intent to the
        // notification so a tap reopens it.
        Uri uri = getUriByFile(new File(info.getDownLoadFilePath()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The MIME type marks the file as an Android package, so the system routes it to the
        // installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
        PendingIntent pIntent = PendingIntent.getActivity(mContext,
                0,intent,Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        mBuilder.setContentText("下载完成")
                .setProgress(100, 100,false)
                .setAutoCancel(true) //点击自动取消
                .setContentIntent(pIntent);
        mNotificationManager.notify(info.getNotificationId(), mBuilder.build());
    }

    /**
     * Returns a content URI from the FileProvider on Android 7.0 and later, builds one by hand if
     * the provider call throws, and falls back to a file URI on older versions.
     */
    private Uri getUriByFile(File file) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileProvider.getUriForFile(mContext, "com.selreren.ws.fileProvider", file);
            }catch (Exception e){
                uri = Uri.parse("content://"+SelreRenApp.appContext.getPackageName()+".fileProvider/downloadFile/"+ file.getName());
            }
        }
        if (uri == null){
            uri = Uri.fromFile(file);
        }
        return uri;
    }
}
