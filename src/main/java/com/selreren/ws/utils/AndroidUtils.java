/*
 * Posts Runnables to the handler in SelreRenApp.mainHandler, at once or after a delay in
 * milliseconds, and removes pending ones; while that handler is null, every call does nothing.
 */
package com.selreren.ws.utils;

import com.selreren.ws.SelreRenApp;

public class AndroidUtils {
    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // A skipped runnable is dropped, not kept for later.
        if (SelreRenApp.mainHandler == null) {
            return;
        }
        if (delay == 0) {
            SelreRenApp.mainHandler.post(runnable);
        } else {
            SelreRenApp.mainHandler.postDelayed(runnable, delay);
        }
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        if (SelreRenApp.mainHandler == null) {
            return;
        }
        SelreRenApp.mainHandler.removeCallbacks(runnable);
    }
}
