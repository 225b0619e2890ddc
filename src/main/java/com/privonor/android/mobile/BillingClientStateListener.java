/*
 * Receives the outcome of a startConnection attempt: OK, a failure, or a wrong-state result.
 */
package com.privonor.android.mobile;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
