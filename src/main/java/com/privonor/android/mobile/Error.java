/*
 * Pairs a failure message with an optional cause. toBillingResult turns it into an ERROR billing
 * result, and toString appends the cause when there is one.
 */
package com.privonor.android.mobile;

/**
 * A failure: a message and, where there is one, the throwable that caused it.
 */
public final class Error {
    private final String message;
    private final Throwable throwable;

    private Error(String message, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    public static Error forMessage(String message) {
        return new Error(message, null);
    }

    public static Error forThrowable(String message, Throwable throwable) {
        return new Error(message, throwable);
    }

    public BillingResult toBillingResult() {
        return BillingResult.create(BillingClient.BillingResponseCode.ERROR, message, throwable);
    }

    @Override
    public String toString() {
        // For example, message "Load failed" with an IOException gives "Load failed:
        // java.io.IOException", followed by the exception's own message if it has one.
        return throwable != null ? message + ": " + throwable : message;
    }
}
