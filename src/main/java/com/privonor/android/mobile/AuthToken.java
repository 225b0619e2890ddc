/*
 * Wraps a non-empty bearer token; toString yields the raw text, which getAuthenticationToken hands
 * to its callers.
 */
package com.privonor.android.mobile;

/**
 * The bearer token of the user's requests.
 */
final class AuthToken {
    private final NonEmptyString value;

    private AuthToken(NonEmptyString value) {
        this.value = value;
    }

    public static AuthToken of(NonEmptyString value) {
        return new AuthToken(value);
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
