/*
 * Receives a consume request's result together with the purchase token it concerned.
 */
package com.privonor.android.mobile;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
