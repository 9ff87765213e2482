package com.selreren.ws.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A named serial queue: work handed to it runs in order on its own thread, started on first use.
 */
public class DispatchQueue {

    private final ExecutorService executor;

    public DispatchQueue(String threadName) {
        executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, threadName));
    }
}
