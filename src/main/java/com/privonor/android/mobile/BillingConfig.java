/*
 * Holds a country code; only code in this package can create one.
 */
package com.privonor.android.mobile;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
