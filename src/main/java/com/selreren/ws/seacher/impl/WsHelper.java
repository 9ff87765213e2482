package com.selreren.ws.seacher.impl;

import com.selreren.ws.service.SelreRenService;

/**
 * WhatsApp's chat screen (com.whatsapp.Conversation).
 */
public class WsHelper extends ChatScreenHelper {
    public static final String TITLE_ID = "com.whatsapp:id/conversation_contact_name";
    public static final String STATUS_ID = "com.whatsapp:id/conversation_contact_status";
    public static final String LIST_ID = "android:id/list";
    public static final String MSG_TEXT_ID = "com.whatsapp:id/message_text";
    public static final String MSG_TIME_ID = "com.whatsapp:id/date";
    public static final String SELF_MARK_ID = "com.whatsapp:id/status";
    public static final String GROUP_MARK_ID = "com.whatsapp:id/name_in_group";
    public static final String INPUT_ID = "com.whatsapp:id/entry";
    public static final String SEND_ID = "com.whatsapp:id/send";
    public static final String PHONE_ID = "com.whatsapp:id/menuitem_call";
    public static final String VIDEO_ID = "com.whatsapp:id/menuitem_video_call";

    public WsHelper(SelreRenService service, String packageName) {
        super(packageName, TITLE_ID, STATUS_ID, LIST_ID, MSG_TEXT_ID, MSG_TIME_ID, SELF_MARK_ID, GROUP_MARK_ID,
                INPUT_ID, SEND_ID, PHONE_ID, VIDEO_ID);
    }
}
