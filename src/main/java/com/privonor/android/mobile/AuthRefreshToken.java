package com.privonor.android.mobile;

/**
 * A token that an authenticator can trade for a new auth token.
 */
final class AuthRefreshToken {
    private final NonEmptyString value;

    private AuthRefreshToken(NonEmptyString value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
