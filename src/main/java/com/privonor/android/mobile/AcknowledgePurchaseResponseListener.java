/*
 * Receives an acknowledgement's result together with the purchase token it concerned.
 */
package com.privonor.android.mobile;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult, String purchaseToken);
}
