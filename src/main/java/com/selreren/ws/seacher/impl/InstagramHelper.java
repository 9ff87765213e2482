package com.selreren.ws.seacher.impl;

import com.selreren.ws.service.SelreRenService;

/**
 * Instagram's direct-message thread (ModalActivity).
 */
public class InstagramHelper extends ChatScreenHelper {
    public static final String TITLE_ID = "com.instagram.android:id/thread_title";
    public static final String STATUS_ID = "com.instagram.android:id/thread_subtitle";
    public static final String LIST_ID = "com.instagram.android:id/message_list";
    public static final String MSG_TEXT_ID = "com.instagram.android:id/direct_text_message_text_view";
    public static final String MSG_TIME_ID = "com.instagram.android:id/message_timestamp";
    public static final String SELF_MARK_ID = "com.instagram.android:id/direct_message_outgoing_status";
    public static final String GROUP_MARK_ID = "com.instagram.android:id/message_sender_name";
    public static final String INPUT_ID = "com.instagram.android:id/row_thread_composer_edittext";
    public static final String SEND_ID = "com.instagram.android:id/row_thread_composer_send_button_container";
    public static final String PHONE_ID = "com.instagram.android:id/header_audio_call_button";
    public static final String VIDEO_ID = "com.instagram.android:id/header_video_call_button";

    public InstagramHelper(SelreRenService service, String packageName) {
        super(packageName, TITLE_ID, STATUS_ID, LIST_ID, MSG_TEXT_ID, MSG_TIME_ID, SELF_MARK_ID, GROUP_MARK_ID,
                INPUT_ID, SEND_ID, PHONE_ID, VIDEO_ID);
    }
}
