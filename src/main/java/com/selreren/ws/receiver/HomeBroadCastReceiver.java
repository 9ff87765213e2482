/*
 * Reacts to system and notification broadcasts on behalf of a running SelreRenService, and can
 * post a status notification. Closing system dialogs removes the floating button, screen-off is
 * only logged, and the cancel action shuts the service down. The notification's close action fires
 * that same cancel broadcast back into this receiver, which ties the two halves together.
 */
package com.selreren.ws.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selreren.ws.MainActivity;
import com.selreren.ws.R;
import com.selreren.ws.service.SelreRenService;
import com.selreren.ws.utils.LogUtil;
import com.selreren.ws.utils.SelreRenConfig;

public class HomeBroadCastReceiver extends BroadcastReceiver {
    public final static String ACTION_CANCEL = "ACTION_CANCEL";
    public static final String NOTIFICATION_CHANNEL_ID = "翻译猫的通知";
    private final static int NOTIFICATION_ID = 221;
    private SelreRenService service;

    public HomeBroadCastReceiver(SelreRenService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            service.removeFab();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            LogUtil.i("屏幕已锁");
        } else if (ACTION_CANCEL.equals(intent.getAction())) {
            // Toggles only while working, so the cancel path always turns the running state off
            // and never flips it on.
            if (SelreRenConfig.onWork) {
                SelreRenConfig.toggleAsRunning();
            }
            if (service != null) {
                // Leaves the foreground state and removes its notification before stopping, then
                // clears the static service reference so later callers see no live instance.
                service.stopForeground(true);
                service.stopSelf();
                SelreRenService.service = null;
            }
            // Asks the accessibility side, through a separate broadcast, to stop as well.
            context.sendBroadcast(new Intent("stop_accessibility_service"));
        }
    }

    private void showNotification(Context context) {
        if (!SelreRenConfig.onWork) {
            return;
        }
        Intent intent1 = new Intent(ACTION_CANCEL);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.app_name) + "正在运行").setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_logo).setTicker("待测试").setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(R.drawable.ic_power_on, "关闭", pendingIntent)
                .setWhen(System.currentTimeMillis());
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent activity;
        // From API 31 every PendingIntent must declare its mutability, so FLAG_MUTABLE is added
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(activity);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on; creating a channel with an id that already
        // exists is allowed, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "锁屏通知", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("翻译猫运行通知");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setBypassDnd(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A fixed id means each call replaces the earlier notification instead of adding another
        // one.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

}
