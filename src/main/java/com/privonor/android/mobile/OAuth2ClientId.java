/*
 * Wraps a numeric client id. toString gives its decimal digits, which is the form placed in query
 * parameters.
 */
package com.privonor.android.mobile;

public final class OAuth2ClientId {
    private final int value;

    private OAuth2ClientId(int value) {
        this.value = value;
    }

    public static OAuth2ClientId of(int value) {
        return new OAuth2ClientId(value);
    }

    public int toInteger() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
