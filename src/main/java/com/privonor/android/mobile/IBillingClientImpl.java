/*
 * Declares the billing operations: the connection lifecycle, queries, the purchase flow, consume,
 * acknowledge and validation. The asynchronous operations report through the listener passed in.
 * isFeatureSupported and launchBillingFlow return their result directly, and
 * getBillingConnectionState exposes the current connection state.
 */
package com.privonor.android.mobile;

import android.app.Activity;

/**
 * What BillingClient forwards its calls to.
 */
interface IBillingClientImpl {
    void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    void endConnection();

    void getAuthenticationToken(IAuthenticationTokenCallback callback);

    void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener);

    IBillingConnectionState getBillingConnectionState();

    BillingResult isFeatureSupported(String featureType);

    BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener);

    void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    /**
     * Connection progress is reported to the given listener rather than returned.
     */
    void startConnection(BillingClientStateListener listener);

    void validateAsync(ValidateParams params, ValidateResponseListener listener);
}
