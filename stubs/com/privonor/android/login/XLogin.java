// Stand-in for the sign-in SDK's XLogin (the SDK and its sign-in service are not served). The
// token is there only after the app's own sign-in, which an example or test stands in for by one
// call to signIn; a token is expired once its expiry time has passed.
package com.privonor.android.login;

import android.content.Context;

public final class XLogin {
    private static LoginConfig config;
    private static String token;
    private static long expiresAtMillis;

    private XLogin() {
    }

    public static synchronized void init(Context context, LoginConfig loginConfig) {
        config = loginConfig;
    }

    /** Stands in for the app's own sign-in: stores the token that it got and when it expires. */
    public static synchronized void signIn(String newToken, long newExpiresAtMillis) {
        token = newToken;
        expiresAtMillis = newExpiresAtMillis;
    }

    /** The stored token, or null before init or sign-in. */
    public static synchronized String getToken() {
        return config == null ? null : token;
    }

    public static synchronized boolean isTokenExpired() {
        return getToken() == null || System.currentTimeMillis() >= expiresAtMillis;
    }
}
