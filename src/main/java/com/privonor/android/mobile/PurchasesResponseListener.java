/*
 * Receives a purchases query's result together with the purchases found.
 */
package com.privonor.android.mobile;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
