package com.selreren.ws.seacher.impl;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.selreren.ws.bean.TextMsgInfo;
import com.selreren.ws.seacher.IHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a host's chat screen from its accessibility nodes. The hosts lay out a chat alike (a title
 * bar, a message list whose rows hold the text and the time, an input and a send button), so the
 * helpers differ only in the view ids they name.
 */
abstract class ChatScreenHelper implements IHelper {

    private final String packageName;
    private final String titleId;
    private final String statusId;
    private final String listId;
    private final String msgTextId;
    private final String msgTimeId;
    /** A view that only the user's own message rows hold (e.g. the delivery ticks). */
    private final String selfMarkId;
    /** A view that only group chats show (e.g. the sender's name above a message). */
    private final String groupMarkId;
    private final String inputId;
    private final String sendId;
    private final String phoneId;
    private final String videoId;
    private AccessibilityNodeInfo rootNode;

    ChatScreenHelper(String packageName, String titleId, String statusId, String listId, String msgTextId,
                     String msgTimeId, String selfMarkId, String groupMarkId, String inputId, String sendId,
                     String phoneId, String videoId) {
        this.packageName = packageName;
        this.titleId = titleId;
        this.statusId = statusId;
        this.listId = listId;
        this.msgTextId = msgTextId;
        this.msgTimeId = msgTimeId;
        this.selfMarkId = selfMarkId;
        this.groupMarkId = groupMarkId;
        this.inputId = inputId;
        this.sendId = sendId;
        this.phoneId = phoneId;
        this.videoId = videoId;
    }

    @Override
    public void setRootNode(AccessibilityNodeInfo rootNode) {
        this.rootNode = rootNode;
    }

    @Override
    public String getHostPackageName() {
        return packageName;
    }

    @Override
    public List<AccessibilityNodeInfo> findSendNode() {
        return findAll(rootNode, sendId);
    }

    @Override
    public AccessibilityNodeInfo findPhoneNode() {
        return findFirst(rootNode, phoneId);
    }

    @Override
    public AccessibilityNodeInfo findVideoNode() {
        return findFirst(rootNode, videoId);
    }

    @Override
    public AccessibilityNodeInfo findMsgInputNode() {
        return findFirst(rootNode, inputId);
    }

    @Override
    public boolean isGroupChat() {
        return findFirst(rootNode, groupMarkId) != null;
    }

    @Override
    public String findChatTitle() {
        return textOf(findFirst(rootNode, titleId));
    }

    @Override
    public String findChatStatus() {
        return textOf(findFirst(rootNode, statusId));
    }

    @Override
    public boolean isChatListScroll(AccessibilityEvent event) {
        for (AccessibilityNodeInfo node = event.getSource(); node != null; node = node.getParent()) {
            if (listId.equals(node.getViewIdResourceName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows without message text (date headers, media, notices) are left out.
     */
    @Override
    public List<TextMsgInfo> getAllMsgOnScreen() {
        List<TextMsgInfo> msgs = new ArrayList<>();
        AccessibilityNodeInfo list = findFirst(rootNode, listId);
        if (list == null) return msgs;
        for (int i = 0; i < list.getChildCount(); i++) {
            AccessibilityNodeInfo row = list.getChild(i);
            String text = textOf(findFirst(row, msgTextId));
            if (TextUtils.isEmpty(text)) continue;
            TextMsgInfo msg = new TextMsgInfo(text, findFirst(row, selfMarkId) != null);
            msg.time = textOf(findFirst(row, msgTimeId));
            msgs.add(msg);
        }
        return msgs;
    }

    private static String textOf(AccessibilityNodeInfo node) {
        return node == null || node.getText() == null ? "" : node.getText().toString();
    }

    private static AccessibilityNodeInfo findFirst(AccessibilityNodeInfo node, String viewId) {
        List<AccessibilityNodeInfo> found = findAll(node, viewId);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The nodes with that view id under node (itself included), in screen order. */
    private static List<AccessibilityNodeInfo> findAll(AccessibilityNodeInfo node, String viewId) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        if (node == null) return found;
        if (viewId.equals(node.getViewIdResourceName())) {
            found.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            found.addAll(findAll(node.getChild(i), viewId));
        }
        return found;
    }
}
