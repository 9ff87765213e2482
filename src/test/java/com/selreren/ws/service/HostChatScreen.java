package com.selreren.ws.service;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;

/**
 * The host app's part: its chat screen as the system hands it to an accessibility service, a node
 * tree with the host's view ids (the helper's constants), and the window events it sends.
 */
class HostChatScreen {
    final String packageName;
    final AccessibilityNodeInfo root;
    final AccessibilityNodeInfo list;
    final AccessibilityNodeInfo input;
    final AccessibilityNodeInfo send;
    final AccessibilityNodeInfo phone;
    final AccessibilityNodeInfo video;
    private final String[] ids;

    /** ids: title, status, list, message text, time, self mark, group mark, input, send, phone, video */
    HostChatScreen(String packageName, String title, String status, String... ids) {
        this.packageName = packageName;
        this.ids = ids;
        root = node(null, null);
        add(root, node(ids[0], title));
        add(root, node(ids[1], status));
        list = add(root, node(ids[2], null));
        input = add(root, node(ids[7], null));
        send = add(root, node(ids[8], null));
        phone = add(root, node(ids[9], null));
        video = add(root, node(ids[10], null));
    }

    /** A message row: its text, the time shown, and the mark that own messages or group chats carry. */
    HostChatScreen message(String text, String time, boolean self, boolean inGroup) {
        AccessibilityNodeInfo row = add(list, node(null, null));
        if (inGroup) add(row, node(ids[6], "Bob"));
        add(row, node(ids[3], text));
        add(row, node(ids[4], time));
        if (self) add(row, node(ids[5], null));
        return this;
    }

    AccessibilityEvent event(int type, String className, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        event.setClassName(className);
        if (source != null) ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        return event;
    }

    private AccessibilityNodeInfo node(String viewId, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(packageName);
        node.setViewIdResourceName(viewId);
        node.setText(text);
        return node;
    }

    private static AccessibilityNodeInfo add(AccessibilityNodeInfo parent, AccessibilityNodeInfo child) {
        ((ShadowAccessibilityNodeInfo) Shadow.extract(parent)).addChild(child);
        return child;
    }
}
