/*
 * Carries account state over a shared broadcast action between this app and two fixed receiver
 * components in other packages. Each send method builds one explicit intent per target, tags it
 * with a protocol string and a username, and sends it. onReceive dispatches incoming intents on
 * that protocol to a matching parse method. Each parse method applies the payload to
 * SelreRenConfig only when the username equals the locally stored one, so updates meant for other
 * accounts are dropped.
 */
package com.selreren.ws.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.selreren.ws.utils.SelreRenConfig;

import java.util.ArrayList;
import java.util.List;

public class CatBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION = "FanYiCat:Broadcast";
    private static final String PROTOCOL_TOKEN = "tokenChange";
    private static final String PROTOCOL_END_TIME = "endTime";
    private static final String PROTOCOL_SUPPORT_PACKAGE_NAME = "supportPackageName";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(ACTION)) {
            return;
        }
        // An absent or unknown protocol matches none of the branches, so the intent is ignored.
        String protocol = intent.getStringExtra("protocol");
        if (PROTOCOL_TOKEN.equals(protocol)) {
            // 通知token变更
            parseTokenChangeBroadCast(intent);
        } else if (PROTOCOL_END_TIME.equals(protocol)) {
            // 通知授权结束时间
            parseEndTimeBroadCast(intent);
        } else if (PROTOCOL_SUPPORT_PACKAGE_NAME.equals(protocol)) {
            // 通知支持的宿主包名
            parseSupportPackageName(intent);
        }
    }

    /**
     * 返回会广播通知的列表
     */
    private static List<Intent> getBroadCostIntent() {
        // Builds fresh intents on every call, so extras added by one send never carry over into
        // another.
        List<Intent> intentList = new ArrayList<Intent>();
        Intent intent = new Intent(ACTION);
        intent.setComponent(new ComponentName("org.telegram.messenger", "org.telegram.custom.broadcast.CatBroadcastReceiver"));
        intentList.add(intent);
        Intent intent2 = new Intent(ACTION);
        intent2.setComponent(new ComponentName("org.telegram.messenger.beta", "org.telegram.custom.broadcast.CatBroadcastReceiver"));
        intentList.add(intent2);
        return intentList;
    }

    public static void sendTokenChangeBroadCast(Context context, String username, String token) {
        List<Intent> list = getBroadCostIntent();
        for (Intent intent: list) {
            intent.putExtra("protocol", PROTOCOL_TOKEN);
            intent.putExtra("username", username);
            intent.putExtra("token", token);
            context.sendBroadcast(intent);
        }
    }

    private static void parseTokenChangeBroadCast(Intent intent) {
        String username = intent.getStringExtra("username");
        String token = intent.getStringExtra("token");
        // Calls equals on the stored username, so the stored value must be non-null; a null extra
        // simply fails the match.
        if (SelreRenConfig.username.equals(username)) {
            SelreRenConfig.setToken(token);
        }
    }

    /**
     * Sends the end time and the multi-app flag together, because parseEndTimeBroadCast on the
     * receiving side reads and stores both.
     */
    public static void sendEndTimeBroadCast(Context context, String username, boolean supportMultiApp, long endTime) {
        List<Intent> list = getBroadCostIntent();
        for (Intent intent: list) {
            intent.putExtra("protocol", PROTOCOL_END_TIME);
            intent.putExtra("username", username);
            intent.putExtra("supportMultiApp", supportMultiApp);
            intent.putExtra("endTime", endTime);
            context.sendBroadcast(intent);
        }
    }

    private static void parseEndTimeBroadCast(Intent intent) {
        String username = intent.getStringExtra("username");
        // Missing extras fall back to endTime 0 and supportMultiApp false, and a matching user
        // gets those defaults stored as-is.
        long endTime = intent.getLongExtra("endTime", 0);
        boolean supportMultiApp = intent.getBooleanExtra("supportMultiApp", false);
        if (SelreRenConfig.username.equals(username)) {
            SelreRenConfig.setMultiWindowsEndTime(endTime);
            SelreRenConfig.setSupportMultiApp(supportMultiApp);
        }
    }

    public static void sendSupportPackageName(Context context, String username, String packageName) {
        List<Intent> list = getBroadCostIntent();
        for (Intent intent: list) {
            intent.putExtra("protocol", PROTOCOL_SUPPORT_PACKAGE_NAME);
            intent.putExtra("username", username);
            intent.putExtra("packageName", packageName);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the other parse methods this one is public; with the packageName extra absent, it
     * passes null on to setHostPackageName for a matching user.
     */
    public static void parseSupportPackageName(Intent intent) {
        String username = intent.getStringExtra("username");
        String pkgName = intent.getStringExtra("packageName");
        if (SelreRenConfig.username.equals(username)) {
            SelreRenConfig.setHostPackageName(pkgName);
        }
    }
}
