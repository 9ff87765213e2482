package com.selreren.ws.seacher.impl;

import com.selreren.ws.service.SelreRenService;

/**
 * Line's chat screen (ChatHistoryActivity).
 */
public class LineHelper extends ChatScreenHelper {
    public static final String TITLE_ID = "jp.naver.line.android:id/header_title";
    public static final String STATUS_ID = "jp.naver.line.android:id/header_subtitle";
    public static final String LIST_ID = "jp.naver.line.android:id/chat_ui_message_list";
    public static final String MSG_TEXT_ID = "jp.naver.line.android:id/chat_ui_message_text";
    public static final String MSG_TIME_ID = "jp.naver.line.android:id/chat_ui_row_timestamp";
    public static final String SELF_MARK_ID = "jp.naver.line.android:id/chat_ui_row_read_count";
    public static final String GROUP_MARK_ID = "jp.naver.line.android:id/chat_ui_row_sender";
    public static final String INPUT_ID = "jp.naver.line.android:id/chat_ui_message_edit";
    public static final String SEND_ID = "jp.naver.line.android:id/chat_ui_send_button_image";
    public static final String PHONE_ID = "jp.naver.line.android:id/chat_ui_call_button";
    public static final String VIDEO_ID = "jp.naver.line.android:id/chat_ui_video_call_button";

    public LineHelper(SelreRenService service, String packageName) {
        super(packageName, TITLE_ID, STATUS_ID, LIST_ID, MSG_TEXT_ID, MSG_TIME_ID, SELF_MARK_ID, GROUP_MARK_ID,
                INPUT_ID, SEND_ID, PHONE_ID, VIDEO_ID);
    }
}
