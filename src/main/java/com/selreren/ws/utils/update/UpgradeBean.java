package com.selreren.ws.utils.update;

/**
 * What CheckVersionInfoTask.OnVersionInfoListener hands on; nothing reads a field of it yet.
 */
public class UpgradeBean {
}
