/*
 * Bridges an activity to a page opened elsewhere by starting a placeholder activity tied to a
 * registered listener. open stores the listener in a static map under a fresh id and passes that
 * id as an extra. onCreate looks the listener up and reports the opening. A new intent delivered
 * to the running activity closes it with that intent, and a second resume closes it with null.
 * close removes the listener first, so each listener hears at most one close.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands between the app and a page opened outside it. The page's redirect back to this activity
 * closes it with that intent as data; coming back without one closes it with no result.
 */
public final class ProxyActivity extends Activity {
    private static final String EXTRA_LISTENER_ID = "com.privonor.android.mobile.PROXY_LISTENER_ID";
    /**
     * Ids start at 1, so the -1 default read in onCreate never matches a registered listener.
     */
    private static final AtomicInteger nextListenerId = new AtomicInteger();
    private static final Map<Integer, IListener> listeners = new ConcurrentHashMap<>();

    private int listenerId;
    private boolean resumedBefore;

    interface IListener {
        void onProxyActivityOpened(Activity activity);

        /**
         * @param result the redirect's result, or null when the user came back without one.
         */
        void onProxyActivityClosed(Result result);
    }

    static final class Result {
        private final int code;
        private final Intent data;

        Result(int code, Intent data) {
            this.code = code;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        public Intent getData() {
            return data;
        }
    }

    static void open(Activity activity, IListener listener) {
        final int id = nextListenerId.incrementAndGet();
        listeners.put(id, listener);
        activity.startActivity(new Intent(activity, ProxyActivity.class).putExtra(EXTRA_LISTENER_ID, id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listenerId = getIntent().getIntExtra(EXTRA_LISTENER_ID, -1);
        final var listener = listeners.get(listenerId);
        if (listener == null) {
            finish();
        } else if (savedInstanceState == null) {
            listener.onProxyActivityOpened(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        close(new Result(RESULT_OK, intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows creation. A later one means the user came back without a
        // redirect, so the result is null.
        if (resumedBefore) {
            close(null);
        }
        resumedBefore = true;
    }

    private void close(Result result) {
        final var listener = listeners.remove(listenerId);
        if (listener != null) {
            listener.onProxyActivityClosed(result);
        }
        finish();
    }
}
