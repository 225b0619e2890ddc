package com.privonor.android.mobile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads of one billing client. They are daemon threads, so they never keep the app's
 * process alive.
 */
final class ThreadPool {
    private final ExecutorService executorService = Executors.newCachedThreadPool(runnable -> {
        final var thread = new Thread(runnable, "privonor-billing");
        thread.setDaemon(true);
        return thread;
    });

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
