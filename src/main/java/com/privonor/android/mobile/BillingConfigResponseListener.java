/*
 * Receives a billing config request's result and the config, which is null on failure.
 */
package com.privonor.android.mobile;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
