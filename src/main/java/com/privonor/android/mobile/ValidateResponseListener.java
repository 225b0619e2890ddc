/*
 * Callback that takes a billing result and the purchase token it concerns.
 */
package com.privonor.android.mobile;

public interface ValidateResponseListener {
    void onValidateResponse(BillingResult billingResult, String purchaseToken);
}
