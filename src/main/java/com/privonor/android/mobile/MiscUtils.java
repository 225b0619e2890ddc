/*
 * Builds error text about a connection state. For prefix "Bad" and context "consume" the text is
 * "Bad connection state (<state>): consume"; a null or empty context ends it with a period
 * instead.
 */
package com.privonor.android.mobile;

final class MiscUtils {
    private MiscUtils() {
    }

    public static String buildWrongConnectionStateErrorMessage(String prefix, String context, IBillingConnectionState state) {
        return prefix + " connection state (" + state + ")" + (context == null || context.isEmpty() ? "." : ": " + context);
    }
}
