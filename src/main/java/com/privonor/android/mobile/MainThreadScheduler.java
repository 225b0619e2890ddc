/*
 * Queues a runnable on the main thread's looper. It never runs inline, even when called from the
 * main thread.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

final class MainThreadScheduler {
    private MainThreadScheduler() {
    }

    public static void schedule(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
