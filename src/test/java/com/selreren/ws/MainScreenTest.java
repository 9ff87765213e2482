package com.selreren.ws;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selreren.ws.service.ConnectedServiceShadow;
import com.selreren.ws.service.SelreRenService;
import com.selreren.ws.utils.PermissionUtil;
import com.selreren.ws.utils.SelreRenConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ConnectedServiceShadow.class)
public class MainScreenTest extends AppTestBase {

    private static final String MOBILE = "13800000010";
    private static final String OUR_SERVICE = "com.selreren.ws/com.selreren.ws.service.SelreRenService";

    private ServiceController<SelreRenService> service;

    @Before
    public void loggedIn() {
        SelreRenConfig.setUsername(MOBILE);
        SelreRenConfig.setToken(server.signUp(MOBILE, "pw"));
    }

    @After
    public void stopService() {
        if (service != null && SelreRenService.service != null) service.destroy();
    }

    private MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    private void enableInSettings(int enabled, String services) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, enabled);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
    }

    /** The system starts and connects the service. */
    private SelreRenService runService() {
        service = Robolectric.buildService(SelreRenService.class).create();
        ReflectionHelpers.callInstanceMethod(service.get(), "onServiceConnected");
        return service.get();
    }

    private static void tap(View screen, int id) {
        tap(screen.findViewById(id));
    }

    private static int powerTint(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return ((ImageView) main.findViewById(R.id.ivPowerOn)).getImageTintList().getDefaultColor();
    }

    private List<Intent> packageBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "supportPackageName".equals(i.getStringExtra("protocol")))
                .filter(i -> "org.telegram.messenger".equals(i.getComponent().getPackageName())).collect(Collectors.toList());
    }

    @Test
    public void startAsksForAllFilesAccessAndToIgnoreBatteryOptimisation() {
        // the user has not given all-files access yet
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> asked = List.of(nextStartedActivity(), nextStartedActivity()).stream()
                .map(i -> i.getAction() + " " + i.getData()).sorted().collect(Collectors.toList());
        assertEquals(List.of(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION + " package:com.selreren.ws",
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:com.selreren.ws"), asked);

        // below Android 11 the storage permissions still missing are asked for
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] missing = PermissionUtil.checkPermissions(main);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, missing);
        PermissionUtil.requestPermissions(main, missing);
        assertArrayEquals(missing, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void powerButtonSwitchesTranslationWhileTheServiceRuns() {
        enableInSettings(1, OUR_SERVICE);
        SelreRenService running = runService();
        MainActivity main = launchMain();
        View panel = main.findViewById(R.id.sv_setting_panel);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(Color.RED, powerTint(main));

        tap(main.getWindow().getDecorView(), R.id.ivPowerOn);
        assertTrue(SelreRenConfig.onWork);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimaryEnd), powerTint(main));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertTrue(((TextView) tip.findViewById(android.R.id.message)).getText().toString().contains("不支持多应用"));
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals("关闭", notification.actions[0].title.toString());

        tap(main.getWindow().getDecorView(), R.id.ivPowerOn);
        assertFalse(SelreRenConfig.onWork);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(Color.RED, powerTint(main));
        assertTrue(shadowOf(running).isForegroundStopped());
    }

    @Test
    public void powerButtonOpensAccessibilitySettingsUnlessTheServiceIsEnabledAndRunning() {
        MainActivity main = launchMain();
        String[][] settings = {{"0", ""}, {"0", OUR_SERVICE}, {"1", "com.other/.Reader"}, {"1", "com.other/.Reader:" + OUR_SERVICE}};
        for (String[] setting : settings) {
            enableInSettings(Integer.parseInt(setting[0]), setting[1]);
            tap(main.getWindow().getDecorView(), R.id.ivPowerOn);
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStartedActivity().getAction());
        }
        // enabled and listed (any package's "...SelreRenService" counts), and now running
        enableInSettings(1, "com.other/.Reader:other.pkg/.SelreRenService");
        runService();
        tap(main.getWindow().getDecorView(), R.id.ivPowerOn);
        assertNull(nextStartedActivity());
        assertTrue(SelreRenConfig.onWork);
    }

    @Test
    public void notificationCloseStopsTheServiceAndTurnsTheScreenRed() throws Exception {
        enableInSettings(1, OUR_SERVICE);
        SelreRenService running = runService();
        MainActivity main = launchMain();
        tap(main.getWindow().getDecorView(), R.id.ivPowerOn);
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimaryEnd), powerTint(main));

        shadowOf(running).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SelreRenConfig.onWork);
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertNull(SelreRenService.service);
        assertEquals(View.GONE, main.findViewById(R.id.sv_setting_panel).getVisibility());
        assertEquals(Color.RED, powerTint(main));
    }

    @Test
    public void appButtonsOpenTheirAppRecordTheHostAndTellTheCompanion() {
        MainActivity main = launchMain();
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(new ComponentName("com.whatsapp", "com.whatsapp.Main"));
        packages.addActivityIfNotPresent(new ComponentName("org.telegram.messenger", "org.telegram.custom.ui.activity.SelreRenLoginActivity"));
        packages.addActivityIfNotPresent(new ComponentName("com.instagram.android", "com.instagram.mainactivity.LauncherActivity"));
        View screen = main.getWindow().getDecorView();

        tap(screen, R.id.ivWhatsapp);
        assertEquals("com.whatsapp", nextStartedActivity().getComponent().getPackageName());
        assertEquals("com.whatsapp", app.getSharedPreferences("SelreRenConfig", 0).getString("hostPackageName", null));
        assertEquals("com.whatsapp", packageBroadcasts().get(0).getStringExtra("packageName"));

        tap(screen, R.id.ivTelegram);
        Intent telegram = nextStartedActivity();
        assertEquals(MOBILE, telegram.getStringExtra("username"));
        assertEquals(SelreRenConfig.token, telegram.getStringExtra("token"));
        assertEquals("org.telegram.messenger", SelreRenConfig.hostPackageName);

        tap(screen, R.id.ivInstagram);
        assertEquals("com.instagram.android", nextStartedActivity().getComponent().getPackageName());
        assertEquals("com.instagram.android", SelreRenConfig.hostPackageName);

        tap(screen, R.id.ivLine);
        assertEquals("您尚未安装Line", ShadowToast.getTextOfLatestToast());
        assertEquals("com.instagram.android", SelreRenConfig.hostPackageName);
        assertEquals(3, packageBroadcasts().size());

        // an account with multi-app use records the choice but tells the companion nothing
        SelreRenConfig.setSupportMultiApp(true);
        tap(screen, R.id.ivWhatsapp);
        assertEquals("com.whatsapp", SelreRenConfig.hostPackageName);
        assertEquals(3, packageBroadcasts().size());
    }

    @Test
    public void logoutClearsTheTokenAndOpensLogin() {
        MainActivity main = launchMain();
        tap(main.getWindow().getDecorView(), R.id.tv_logout);
        assertEquals("", app.getSharedPreferences("SelreRenConfig", 0).getString("token", null));
        assertEquals(SelreRenLoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    private static void pickLanguage(View screen, int row, int position, int checkedPosition) {
        tap(screen, row);
        RecyclerView list = screen.findViewById(R.id.rv_Lang);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_panel).getVisibility());
        RadioButton checked = list.findViewHolderForAdapterPosition(checkedPosition).itemView.findViewById(R.id.rb);
        assertTrue(checked.isChecked());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertEquals(View.GONE, list.getVisibility());
    }

    private static void assertSettingsShown(View screen) {
        assertTrue(((SwitchCompat) screen.findViewById(R.id.sw_translate_group)).isChecked());
        assertFalse(((SwitchCompat) screen.findViewById(R.id.sw_translate_send)).isChecked());
        assertEquals("日文", ((TextView) screen.findViewById(R.id.tv_my_lang)).getText().toString());
        assertEquals("韩文", ((TextView) screen.findViewById(R.id.tv_friend_lang)).getText().toString());
        assertTrue(screen.findViewById(R.id.civ1).isSelected());
        assertFalse(screen.findViewById(R.id.civ4).isSelected());
    }

    @Test
    public void settingsPanelChangesAreSavedAndRestoredAtTheNextStart() {
        enableInSettings(1, OUR_SERVICE);
        runService();
        MainActivity main = launchMain();
        View screen = main.getWindow().getDecorView();
        tap(screen, R.id.ivPowerOn);
        assertTrue(screen.findViewById(R.id.civ4).isSelected());

        tap(screen, R.id.fl_translate_group);
        tap(screen, R.id.fl_translate_send);
        pickLanguage(screen, R.id.fl_my_lang, 2, 0);
        pickLanguage(screen, R.id.fl_friend_lang, 3, 1);
        tap(screen, R.id.civ1);
        assertEquals(SelreRenConfig.TEXT_COLORS[0], SelreRenConfig.textColor);
        assertSettingsShown(screen);

        SelreRenConfig.loadConfig(app);
        assertEquals("ja", SelreRenConfig.myLang);
        assertEquals("ko", SelreRenConfig.friendLang);
        View restored = launchMain().getWindow().getDecorView();
        assertEquals(View.VISIBLE, restored.findViewById(R.id.sv_setting_panel).getVisibility());
        assertSettingsShown(restored);
    }

    @Test
    public void providerAnswersTheMultiAppState() {
        SelreRenConfig.setHostPackageName("jp.naver.line.android");
        SelreRenConfig.setSupportMultiApp(true);
        SelreRenConfig.setMultiWindowsEndTime(1234L);
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.selreren.ws.catProvider/multiApp"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("jp.naver.line.android", cursor.getString(cursor.getColumnIndex("multiAppPackageName")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("multiAppState")));
            assertEquals(1234L, cursor.getLong(0));
        }
        assertNull(app.getContentResolver().query(Uri.parse("content://com.selreren.ws.catProvider/other"), null, null, null, null));
    }

    private void companionSends(String protocol, String username, String key, Object value) {
        Intent intent = new Intent("FanYiCat:Broadcast").putExtra("protocol", protocol).putExtra("username", username);
        if (value instanceof Long) intent.putExtra("supportMultiApp", true).putExtra(key, (Long) value);
        else intent.putExtra(key, (String) value);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void companionBroadcastsUpdateTheConfigForTheCurrentUserOnly() {
        companionSends("tokenChange", MOBILE, "token", "t2");
        companionSends("endTime", MOBILE, "endTime", 99L);
        companionSends("supportPackageName", MOBILE, "packageName", "jp.naver.line.android");
        assertEquals("t2", SelreRenConfig.token);
        assertTrue(SelreRenConfig.supportMultiApp);
        assertEquals(99L, app.getSharedPreferences("SelreRenConfig", 0).getLong("multiwindowsEndtime", 0));
        assertEquals("jp.naver.line.android", SelreRenConfig.hostPackageName);

        companionSends("tokenChange", "someone else", "token", "t3");
        companionSends("supportPackageName", "someone else", "packageName", "com.whatsapp");
        assertEquals("t2", SelreRenConfig.token);
        assertEquals("jp.naver.line.android", SelreRenConfig.hostPackageName);
    }

    @Test
    public void languageScreenOpensWithItsList() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        assertNotNull(language.<RecyclerView>findViewById(R.id.rv));
    }
}
