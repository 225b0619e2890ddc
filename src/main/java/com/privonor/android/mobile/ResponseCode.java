/*
 * Maps the integer codes of BillingClient.BillingResponseCode to named constants so that code and
 * tests can print a name instead of a number. Each constant stores its integer, and
 * fromResponseCode does the reverse lookup.
 */
package com.privonor.android.mobile;

import java.util.Arrays;

/**
 * The names of the BillingClient.BillingResponseCode values.
 */
enum ResponseCode {
    FEATURE_NOT_SUPPORTED(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED),
    SERVICE_DISCONNECTED(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED),
    OK(BillingClient.BillingResponseCode.OK),
    USER_CANCELED(BillingClient.BillingResponseCode.USER_CANCELED),
    SERVICE_UNAVAILABLE(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE),
    BILLING_UNAVAILABLE(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE),
    ITEM_UNAVAILABLE(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE),
    DEVELOPER_ERROR(BillingClient.BillingResponseCode.DEVELOPER_ERROR),
    ERROR(BillingClient.BillingResponseCode.ERROR),
    ITEM_ALREADY_OWNED(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED),
    ITEM_NOT_OWNED(BillingClient.BillingResponseCode.ITEM_NOT_OWNED),
    NETWORK_ERROR(BillingClient.BillingResponseCode.NETWORK_ERROR),
    /**
     * Integer.MIN_VALUE keeps UNKNOWN from matching any code listed above unless one of them has
     * that value; a lookup of MIN_VALUE itself still lands on UNKNOWN.
     */
    UNKNOWN(Integer.MIN_VALUE);

    private final int code;

    ResponseCode(int code) {
        this.code = code;
    }

    /**
     * A code that no constant has gives UNKNOWN.
     */
    public static ResponseCode fromResponseCode(int code) {
        // Searches values() in declaration order and returns the first constant whose code
        // matches. If two constants shared a value, the earlier one would win.
        return Arrays.stream(values()).filter(c -> c.code == code).findFirst().orElse(UNKNOWN);
    }
}
