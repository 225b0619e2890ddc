/*
 * Receives a purchase history query's result and the purchases it returned.
 */
package com.privonor.android.mobile;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchases);
}
