// Stand-in for the sign-in SDK's XLogin (the SDK and its sign-in service are not served). The
// token is there only after a sign-in: the login widget's, or the app's own, which an example or
// test stands in for by one call to signIn. A token is a JWT and expires at its `exp` claim; one
// without a readable `exp` counts as expired.
package com.privonor.android.login;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class XLogin {
    private static LoginConfig config;
    private static String token;
    private static long expiresAtMillis;

    private XLogin() {
    }

    public static synchronized void init(Context context, LoginConfig loginConfig) {
        config = loginConfig;
    }

    /** Stores the token of a sign-in and its expiry, read from the token. */
    public static synchronized void signIn(String newToken) {
        token = newToken;
        try {
            final var payload = new String(Base64.getUrlDecoder().decode(newToken.split("\\.")[1]), StandardCharsets.UTF_8);
            expiresAtMillis = new JSONObject(payload).getLong("exp") * 1000;
        } catch (Exception e) {
            expiresAtMillis = 0;
        }
    }

    /** The stored token, or null before init or sign-in. */
    public static synchronized String getToken() {
        return config == null ? null : token;
    }

    public static synchronized boolean isTokenExpired() {
        return getToken() == null || System.currentTimeMillis() >= expiresAtMillis;
    }
}
