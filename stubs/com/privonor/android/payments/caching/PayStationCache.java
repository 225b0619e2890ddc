// Stand-in for the payments SDK's PayStationCache (the SDK is not served). The real cache keeps a
// browser session warmed up for the paystation; none is warmed up here, so there is no cached
// session (null).
package com.privonor.android.payments.caching;

import android.content.Context;
import android.os.Bundle;

public final class PayStationCache {
    public static final Companion Companion = new Companion();
    private static PayStationCache instance;

    private PayStationCache() {
    }

    /** The extras of the warmed-up session to open a page in, or null when there is none. */
    public Bundle getCachedSession() {
        return null;
    }

    public static final class Companion {
        private Companion() {
        }

        public synchronized PayStationCache getInstance(Context context) {
            if (instance == null) instance = new PayStationCache();
            return instance;
        }
    }
}
