/*
 * Defines the per-app contract for reading a chat screen. Callers bind a window root first through
 * setRootNode, then query nodes, chat details and visible messages from that tree, as
 * HelperFactory does.
 */
package com.selreren.ws.seacher;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.selreren.ws.bean.TextMsgInfo;

import java.util.List;

public interface IHelper {

    void setRootNode(AccessibilityNodeInfo rootNode);

    String getHostPackageName();

    List<AccessibilityNodeInfo> findSendNode();

    AccessibilityNodeInfo findPhoneNode();

    AccessibilityNodeInfo findVideoNode();

    AccessibilityNodeInfo findMsgInputNode();

    boolean isGroupChat();

    String findChatTitle();

    String findChatStatus();

    /**
     * 检查当前聊天列表是否发生了变化
     *
     * @param event 无障碍事件
     * @return 是否发生了变化
     */
    boolean isChatListScroll(AccessibilityEvent event);

    /**
     * 获取屏幕上所有消息
     */
    List<TextMsgInfo> getAllMsgOnScreen();
}
