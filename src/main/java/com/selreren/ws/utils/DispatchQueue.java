package com.selreren.ws.utils;

/**
 * A named queue for background work. HttpUtil only creates one; nothing hands it work.
 */
public class DispatchQueue {

    public DispatchQueue(String threadName) {
    }
}
