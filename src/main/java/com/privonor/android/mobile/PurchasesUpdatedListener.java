/*
 * Receives a result and the purchases it concerns whenever purchases are updated.
 */
package com.privonor.android.mobile;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
