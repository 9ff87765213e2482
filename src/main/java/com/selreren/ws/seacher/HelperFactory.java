/*
 * Maps the foreground app's package to a per-package IHelper that reads that app's chat screen
 * through the accessibility service. getHelper creates at most one helper per supported package
 * and caches it in a static map. On every call it points that helper at the current active window
 * root, so callers get a helper bound to the latest UI tree. isHostChatActivity checks the exact
 * package and activity class pair, and getHostAppPackageNames lists the same three packages.
 */
package com.selreren.ws.seacher;

import android.view.accessibility.AccessibilityEvent;

import com.selreren.ws.seacher.impl.InstagramHelper;
import com.selreren.ws.seacher.impl.LineHelper;
import com.selreren.ws.seacher.impl.WsHelper;
import com.selreren.ws.service.SelreRenService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HelperFactory {
    public static final String WHATSAPP_PACKAGE = "com.whatsapp";
    public static final String WHATSAPP_CHAT_ACTIVITY = "com.whatsapp.Conversation";
    public static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    public static final String INSTAGRAM_CHAT_ACTIVITY = "com.instagram.modal.ModalActivity";
    public static final String LINE_PACKAGE = "jp.naver.line.android";
    public static final String LINE_CHAT_ACTIVITY = "jp.naver.line.android.activity.chathistory.ChatHistoryActivity";


    /**
     * Static cache shared across calls; only the three supported packages are ever stored, and
     * each entry keeps the service passed when it was first created.
     */
    private static Map<String, IHelper> map = new HashMap<>();

    public static IHelper getHelper(String packageName, SelreRenService mService) {
        // An unsupported package gets null from the map and matches no branch, so null is
        // returned.
        IHelper helper = map.get(packageName);
        if (WHATSAPP_PACKAGE.equals(packageName)) {
            // Whatsapp
            if (helper == null) {
                helper = new WsHelper(mService, packageName);
                map.put(packageName, helper);
            }
            // Refreshed on every lookup, so a cached helper never keeps working on a root from an
            // earlier window.
            helper.setRootNode(mService.getRootInActiveWindow());
        } else if (LINE_PACKAGE.equals(packageName)) {
            // Line
            if (helper == null) {
                helper = new LineHelper(mService, packageName);
                map.put(packageName, helper);
            }
            helper.setRootNode(mService.getRootInActiveWindow());
        } else if (INSTAGRAM_PACKAGE.equals(packageName)) {
            // Instagram
            if (helper == null) {
                helper = new InstagramHelper(mService, packageName);
                map.put(packageName, helper);
            }
            helper.setRootNode(mService.getRootInActiveWindow());
        }
        return helper;
    }

    public static boolean isHostChatActivity(AccessibilityEvent e) {
        // The event's package and class names must be non-null here, since toString is called on
        // both.
        return isHostChatActivity(e.getPackageName().toString(), e.getClassName().toString());
    }
    /**
     * 判断是否是宿主聊天界面
     */
    private static boolean isHostChatActivity(String pkgName, String clsName) {
        // Whatsapp
        if (WHATSAPP_PACKAGE.equals(pkgName) && WHATSAPP_CHAT_ACTIVITY.equals(clsName)) {
            return true;
        }
        // Line
        if (LINE_PACKAGE.equals(pkgName)&& LINE_CHAT_ACTIVITY.equals(clsName)) {
            return true;
        }
        // INSTAGRAM
        if (INSTAGRAM_PACKAGE.equals(pkgName) && INSTAGRAM_CHAT_ACTIVITY.equals(clsName)) {
            return true;
        }
        return false;
    }

    public static String[] getHostAppPackageNames() {
        ArrayList<String> pkgNames = new ArrayList<>();
        pkgNames.add(WHATSAPP_PACKAGE);
        pkgNames.add(LINE_PACKAGE);
        pkgNames.add(INSTAGRAM_PACKAGE);
        return pkgNames.toArray(new String[pkgNames.size()]);
    }
}
