/*
 * Holds a chat message, which side sent it, and its translation state and text.
 */
package com.selreren.ws.bean;

public class TextMsgInfo {

    public static final int NO_NEED = 0;
    public static final int TRANSLATING = 1;
    public static final int FAIL = 2;
    public static final int SUCCESS = 3;

    public String msg;
    public String translatedMsg = "正在翻译中...";
    public boolean self;
    public int state = NO_NEED;
    public String time;

    /**
     * Starts every message as TRANSLATING, which overrides the NO_NEED field default.
     */
    public TextMsgInfo(String msg, boolean self) {
        this.msg = msg;
        this.self = self;
        this.state = TRANSLATING;
    }
}
