/*
 * Main control screen of the app. It reads a shared on/off flag in SelreRenConfig together with
 * whether SelreRenService is running, and reflects both in the power button's tint and in the
 * settings panel's visibility. Tapping power does one of two things: if the service is not enabled
 * and running, it sends the user to the system accessibility settings; otherwise it flips the flag
 * and either promotes the running service to the foreground with a notification or removes it from
 * the foreground. Each chat icon launches a fixed component, records that package as the host, and
 * broadcasts the choice when the account lacks multi-app support. A receiver registered in
 * onCreate and unregistered in onDestroy refreshes the UI when a stop broadcast arrives.
 */
package com.selreren.ws;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.selreren.ws.receiver.CatBroadcastReceiver;
import com.selreren.ws.service.SelreRenService;
import com.selreren.ws.utils.SelreRenConfig;
import com.selreren.ws.utils.PermissionUtil;
import com.selreren.ws.utils.update.CheckVersionInfoTask;
import com.selreren.ws.view.TranslateSettingView;

/**
 * 入口Activity
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The same instance must be passed to registerReceiver in onCreate and to unregisterReceiver
     * in onDestroy.
     */
    private StopAsBroadCastReceiver stopAsBroadCastReceiver;

    private ImageView ivPowerOn;
    private ImageView ivWhatsapp;
    private ImageView ivLine;
    private TextView tvLogout;
    private ImageView ivTelegram;
    private View llUseTip;
    private TranslateSettingView tsv;
    private View svSettingPanel;
    private ImageView ivInstagram;

    /**
     * Used both as the builder's channel and as the NotificationChannel id, so the two stay
     * linked; changing it makes Android 8+ create a separate channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "翻译猫的通知";
    /**
     * Passed to startForeground; calling it again with the same id replaces the shown notification
     * instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 221;
    private static final int REQUEST_IGNORE_BATTERY_CODE = 1001;
    /**
     * Action carried by the PendingIntent behind the notification's close button.
     */
    public static final String ACTION_CANCEL = "ACTION_CANCEL";
    /**
     * Action this activity listens for so it can redraw its power button and panel when the
     * service is stopped.
     */
    public static final String STOP_ACCESSIBILITY_SERVICE = "stop_accessibility_service";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_setting);
        initView();
        // Each of these steps may open another screen on top of this one; the receiver is
        // registered last, after the UI exists.
        requestBatteryOptimization(this);
        // 检查更新
        new CheckVersionInfoTask(this, false, 1).execute();
        checkStoragePermission();
        // 广播接收
        stopAsBroadCastReceiver = new StopAsBroadCastReceiver();
        // Registered for the activity's whole lifetime, not just while resumed, so a stop
        // broadcast updates the UI even when the activity is in the background.
        registerReceiver(stopAsBroadCastReceiver, new IntentFilter(STOP_ACCESSIBILITY_SERVICE));
    }

    private void initView() {
        ivPowerOn = findViewById(R.id.ivPowerOn);
        ivWhatsapp = findViewById(R.id.ivWhatsapp);
        ivLine = findViewById(R.id.ivLine);
        ivTelegram = findViewById(R.id.ivTelegram);
        ivInstagram = findViewById(R.id.ivInstagram);
        tvLogout = findViewById(R.id.tv_logout);
        tsv = findViewById(R.id.tsv);
        llUseTip = findViewById(R.id.llUseTip);
        svSettingPanel = findViewById(R.id.sv_setting_panel);
        // The power button and the logout link use their own method references, so only the chat
        // icons reach onClick.
        ivPowerOn.setOnClickListener(this::startAS);
        ivWhatsapp.setOnClickListener(this);
        ivLine.setOnClickListener(this);
        ivTelegram.setOnClickListener(this);
        ivInstagram.setOnClickListener(this);
        tvLogout.setOnClickListener(this::logout);

        // If the flag says work is on but the service is not running, toggleAsRunning is called
        // once so the flag matches again before the UI below reads it.
        if (!SelreRenService.isStart() && SelreRenConfig.onWork) {
            // AS崩溃 需恢复状态
            SelreRenConfig.toggleAsRunning();
        }
        // Must run after the realignment above, because both calls read SelreRenConfig.onWork.
        showSettingPanel();
        setPowerState(false);

        // TextUtils.isEmpty treats null and "" the same, so a missing token also hides the logout
        // link.
        if (TextUtils.isEmpty(SelreRenConfig.token)) {
            tvLogout.setVisibility(View.GONE);
        } else {
            tvLogout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 判断是否拥有文件访问权限
     */
    private void checkStoragePermission() {
        // Android 11+ checks all-files access through a settings screen; older versions request
        // runtime permissions through PermissionUtil.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 及以上
            boolean hasAllFilesAccess = Environment.isExternalStorageManager();
            if (!hasAllFilesAccess) {
                // 进入设置页面请求权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // registerForActivityResult must be called before the activity reaches STARTED,
                // otherwise AndroidX throws; this works only because the method is reached from
                // onCreate.
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            System.out.println(123);
                        }
                    }
                }).launch(intent);
            }
        } else {
            // Android 11 以下
            String[] permission = PermissionUtil.checkPermissions(this);
            // A permission request is made only when checkPermissions returns a non-empty array.
            if (permission.length > 0) {
                PermissionUtil.requestPermissions(this, permission);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume because the user may be returning from the accessibility
        // settings, where the service could have been turned on or off.
        showSettingPanel();
        setPowerState(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would leak with the
        // destroyed activity.
        unregisterReceiver(stopAsBroadCastReceiver);
    }

    /**
     * 服务状态
     *
     * @param animate
     */
    private void setPowerState(Boolean animate) {
        // The button shows "on" only when the flag is set and the service is running; if either is
        // missing it is tinted red.
        if (SelreRenConfig.onWork && SelreRenService.isStart()) {
            // 服务on
            if (animate) {
                // Animates from red to colorPrimaryEnd; ArgbEvaluator blends each channel
                // separately, whereas the plain int interpolation of ofInt would pass through
                // unrelated colors.
                ValueAnimator colorAnim = ValueAnimator.ofInt(Color.RED, ContextCompat.getColor(this, R.color.colorPrimaryEnd));
                colorAnim.setEvaluator(new ArgbEvaluator());
                // Doubles the animator's default duration, e.g. a 300 ms default becomes 600 ms.
                colorAnim.setDuration(colorAnim.getDuration() * 2);
                colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int mCurrentColor = (int) animation.getAnimatedValue();
                        // A one-entry ColorStateList keyed on the enabled state carries this
                        // frame's color into the image tint.
                        int[][] states = {new int[]{android.R.attr.state_enabled}};
                        int[] colors = {mCurrentColor};
                        ivPowerOn.setImageTintList(new ColorStateList(states, colors));
                    }
                });
                colorAnim.start();
            } else {
                // Non-animated path used from onCreate, onResume and the receiver; it jumps
                // straight to the final color.
                int[][] states = {new int[]{android.R.attr.state_enabled}};
                int[] colors = {ContextCompat.getColor(this, R.color.colorPrimaryEnd)};
                ivPowerOn.setImageTintList(new ColorStateList(states, colors));
            }
        } else {
            // 服务off
            if (animate) {
                // Same animation as above, run in reverse, from colorPrimaryEnd to red.
                ValueAnimator colorAnim = ValueAnimator.ofInt(ContextCompat.getColor(this, R.color.colorPrimaryEnd), Color.RED);
                colorAnim.setEvaluator(new ArgbEvaluator());
                colorAnim.setDuration(colorAnim.getDuration() * 2);
                colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int mCurrentColor = (int) animation.getAnimatedValue();
                        int[][] states = {new int[]{android.R.attr.state_enabled}};
                        int[] colors = {mCurrentColor};
                        ivPowerOn.setImageTintList(new ColorStateList(states, colors));
                    }
                });
                colorAnim.start();
            } else {
                int[][] states = {new int[]{android.R.attr.state_enabled}};
                int[] colors = {Color.RED};
                ivPowerOn.setImageTintList(new ColorStateList(states, colors));
            }
        }
    }

    /**
     * 显现设置面板
     */
    private void showSettingPanel() {
        // While the service is not running the panel stays hidden, whatever the flag says.
        if (!SelreRenService.isStart()) {
            // 服务未启动
            svSettingPanel.setVisibility(View.GONE);
            return;
        }
        if (SelreRenConfig.onWork) {
            // 服务on
            svSettingPanel.setVisibility(View.VISIBLE);
        } else {
            // 服务off
            svSettingPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Compared by identity against the views found in initView.
        if (v == ivWhatsapp) {
            startWs(v);
        } else if (v == ivLine) {
            startLine(v);
        } else if (v == ivTelegram) {
            startTelegram(v);
        } else if (v == ivInstagram) {
            startInstagram(v);
        }
    }

    /**
     * 打开AS设置
     */
    public void startAS(View view) {
        // Both checks are needed: isEnable reads the secure settings, while isStart reflects
        // whether the service itself is running, and either can be true without the other.
        if (!isEnable() || !SelreRenService.isStart()) {
            // 打开无障碍设置
            try {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // If the accessibility settings screen cannot be opened, general settings are
                // opened instead; an exception from that second call is not caught.
                startActivity(intent);
            } catch (Exception e) {
                // 无法打开无障碍设置时改为打开系统设置
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(settingsIntent);
            }
            // Returns without toggling, so the flag changes only once the service is enabled and
            // running.
            return;
        }
        // 设置服务状态
        SelreRenConfig.toggleAsRunning();
        // UI
        showSettingPanel();
        // This user-triggered toggle is the only caller that animates the tint.
        setPowerState(true);
        // 提示未支持多APP
        showNotMultiAppTip();

        // onWork already holds the new state here: on promotes the service to the foreground, off
        // calls stopForeground(true), which also removes the notification.
        if (SelreRenConfig.onWork) {
            // 前台服务
            showNotification(this);
        } else {
            // The static service reference may be null, so it is checked before use.
            if (SelreRenService.service != null) {
                SelreRenService.service.stopForeground(true);
            }
        }
    }

    private class StopAsBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redrawn without animation, because the stop did not come from this screen's button.
            setPowerState(false);
            showSettingPanel();
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void showNotification(Context context) {
        // With no service instance there is nothing to promote, so no notification is built.
        if (SelreRenService.service == null) {
            return;
        }
        // 取消通知的广播事件
        Intent cancel = new Intent(ACTION_CANCEL);
        PendingIntent mPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Broadcast PendingIntent for the close action; it is immutable on Android M and
            // above.
            mPendingIntent = PendingIntent.getBroadcast(context, 1, cancel, PendingIntent.FLAG_IMMUTABLE);
        } else {
            mPendingIntent = PendingIntent.getBroadcast(context, 1, cancel, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // 创建通知
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        // setPriority matters only before Android 8; from Android 8 on, the channel's
        // IMPORTANCE_LOW decides how prominently the notification is shown.
        mBuilder.setContentTitle(context.getString(R.string.app_name) + "正在运行")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_logo)
                .setTicker("待测试")
                .setPriority(Notification.PRIORITY_MAX) // 设置该通知优先级
                .addAction(R.drawable.ic_power_on, "关闭", mPendingIntent)
                .setWhen(System.currentTimeMillis());
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent;
        // Apps targeting Android 12 must state mutability explicitly, so FLAG_IMMUTABLE is added
        // there; tapping the notification reopens this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        mBuilder.setContentIntent(pendingIntent);
        // createNotificationChannel does nothing for an id that already exists, and it does not
        // change that channel's importance, so it can safely run on every toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 以上
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "正在运行", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("翻译猫运行通知");
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = mBuilder.build();
        // The notification is attached to the service instance, not to this activity, so it stays
        // while the service runs.
        SelreRenService.service.startForeground(NOTIFICATION_ID, notification);
    }



    /**
     * 提示未支持多APP
     */
    private void showNotMultiAppTip() {
        // Shown only right after the user turns work on with an account that lacks multi-app
        // support; the user must press the button to dismiss it.
        if (!SelreRenConfig.supportMultiApp && SelreRenConfig.onWork) {
            new AlertDialog.Builder(this)
                    .setTitle("使用提示")
                    .setMessage("你的账户不支持多应用同时翻译. " +
                            "如需翻译某应用聊天消息请选择相应的应用图标. 如不选择默认支持WhatsApp.")
                    .setCancelable(false)
                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * 选择app
     *
     * @param packageName
     */
    private void selectHostIfNotMultiApp(String packageName) {
        // Records the package as host in every case; only the callers check the multi-app
        // condition, and only before they broadcast.
        SelreRenConfig.setHostPackageName(packageName);
    }

    /**
     * 小猫的Whatsapp
     *
     * @param view
     */
    public void startWs(View view) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Explicit component; if the app is not installed, startActivity throws
        // ActivityNotFoundException, which is caught below to show a toast.
        intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Main"));
        try {
            startActivity(intent);
            // Reached only after a successful launch, so the host is never set to an app that is
            // not installed.
            selectHostIfNotMultiApp("com.whatsapp");
            if (!SelreRenConfig.supportMultiApp) {
                // 非多开, 通知所选应用
                CatBroadcastReceiver.sendSupportPackageName(this, SelreRenConfig.username, "com.whatsapp");
            }
        } catch (ActivityNotFoundException e) {
            // 应用没有安装到手机上
            Toast.makeText(this, "您尚未安装Whatsapp", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 小猫的Line
     *
     * @param view
     */
    public void startLine(View view) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.SplashActivity"));
        try {
            startActivity(intent);
            selectHostIfNotMultiApp("jp.naver.line.android");
            if (!SelreRenConfig.supportMultiApp) {
                // 非多开, 通知所选应用
                CatBroadcastReceiver.sendSupportPackageName(this, SelreRenConfig.username, "jp.naver.line.android");
            }
        } catch (ActivityNotFoundException e) {
            // 应用没有安装到手机上
            Toast.makeText(this, "您尚未安装Line", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 小猫的instagram
     *
     * @param v
     */
    private void startInstagram(View v) {
        // The package name comes from resources, while the launcher activity class is fixed.
        String instagramPackName = getString(R.string.instagram_package_name);
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(instagramPackName, "com.instagram.mainactivity.LauncherActivity"));
        try {
            startActivity(intent);
            selectHostIfNotMultiApp(instagramPackName);
            if (!SelreRenConfig.supportMultiApp) {
                // 非多开, 通知所选应用
                CatBroadcastReceiver.sendSupportPackageName(this, SelreRenConfig.username, instagramPackName);
            }
        } catch (ActivityNotFoundException e) {
            // 应用没有安装到手机上
            Toast.makeText(this, "您尚未安装Instagram", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 小猫的Telegram
     *
     * @param view
     */
    public void startTelegram(View view) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Launches a specific login activity and passes the current username and token as extras.
        intent.setComponent(new ComponentName("org.telegram.messenger",
                "org.telegram.custom.ui.activity.SelreRenLoginActivity"));
        intent.putExtra("username", SelreRenConfig.username);
        intent.putExtra("token", SelreRenConfig.token);
        try {
            startActivity(intent);
            selectHostIfNotMultiApp("org.telegram.messenger");
            if (!SelreRenConfig.supportMultiApp) {
                // 非多开, 通知所选应用
                CatBroadcastReceiver.sendSupportPackageName(this, SelreRenConfig.username, "org.telegram.messenger");
            }
        } catch (ActivityNotFoundException e) {
            // cat没有安装到手机上
            Toast.makeText(this, "您尚未安装Cat-Telegram", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 登出
     *
     * @param view
     */
    public void logout(View view) {
        // The token is cleared before the login screen opens, and finish() keeps Back from
        // returning to this screen.
        SelreRenConfig.setToken("");
        startActivity(new Intent(this, SelreRenLoginActivity.class));
        finish();
    }

    /**
     * 判断AS是否开启
     *
     * @return
     */
    private boolean isEnable() {
        // Defaults to 0, so a missing setting counts as disabled.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of "package/class" entries. Any
        // entry whose name ends in "SelreRenService" counts as enabled, whatever its package.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // The list of enabled services is read only when the global accessibility switch is 1.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    // For example, "a.b/c.D:x.y/z.SelreRenService" splits into two entries, and
                    // the second one returns true.
                    if (accessibilityService.endsWith("SelreRenService")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断是否忽略电池优化
     */
    public boolean batteryOptimizationIgnored(Context ctx) {
        // Before Android M, battery optimization exemption does not exist, so the app is treated
        // as already exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = ctx.getPackageName();
            PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return powerManager.isIgnoringBatteryOptimizations(packageName);
        } else {
            return true;
        }
    }

    /**
     * 请求忽略电池优化
     */
    public void requestBatteryOptimization(Activity act) {
        if (batteryOptimizationIgnored(this)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + act.getPackageName()));
            // Opens the system dialog that asks to exempt this package; its result comes back with
            // REQUEST_IGNORE_BATTERY_CODE.
            act.startActivityForResult(intent, REQUEST_IGNORE_BATTERY_CODE);
        }
    }
}
