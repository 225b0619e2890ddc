/*
 * Public facade for billing. A builder checks the required settings, creates the real
 * implementation asynchronously through BillingClientFactory and wraps it. After that, every
 * operation is forwarded unchanged to the implementation. The implementation's connection state is
 * translated into the ConnectionState integers, and isReady is true only for CONNECTED. build() is
 * a blocking wrapper around buildAsync that waits up to 30 seconds and turns any failure into
 * IllegalArgumentException.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BillingClient {
    /**
     * Used only by build(), where 30 s becomes 30000 ms for Future.get.
     */
    private static final float ASYNC_BUILD_TIMEOUT_IN_SECS = 30.0f;
    /**
     * Both defaults are true, and the enable methods only set true again, so with the builder as
     * it stands the pending and external purchasing checks in buildAsync always pass.
     */
    private static final boolean DEFAULT_PENDING_PURCHASES_ENABLED = true;
    private static final boolean DEFAULT_EXTERNAL_PURCHASING_ENABLED = true;
    /**
     * Set once by the private constructor, which the builder calls only after the factory
     * succeeds.
     */
    private final IBillingClientImpl impl;
    //
    // [Constants section] BEGIN
    //
    /**
     * Possible `BillingClient` [ConnectionState] values.
     *
     * <p>The connection state is a description of what connection preparation
     * operations the `BillingClient` has performed.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ConnectionState {
        /**
         * The `BillingClient` is currently closed and can't be used. Create a new instance if you want
         * to use a `BillingClient` again.
         */
        int CLOSED = 3;
        /**
         * The `BillingClient` is ready to make requests.
         */
        int CONNECTED = 2;
        /**
         * The `BillingClient` is currently connecting to the backing store.
         */
        int CONNECTING = 1;
        /**
         * The `BillingClient` is not currently connected to the backing store.
         */
        int DISCONNECTED = 0;
    }
    /**
     * Possible response codes returned by `BillingResult`.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface BillingResponseCode {
        int BILLING_UNAVAILABLE = 3;
        /**
         * buildAsync reports this code for every precondition it rejects.
         */
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int FEATURE_NOT_SUPPORTED = -2;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int ITEM_UNAVAILABLE = 4;
        int NETWORK_ERROR = 12;
        int OK = 0;
        int SERVICE_DISCONNECTED = -1;
        int SERVICE_UNAVAILABLE = 2;
        int USER_CANCELED = 1;
    }
    /**
     * List of feature types.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FeatureType {
        /**
         * Feature to check in order to see if Alternative Billing Only is supported.
         */
        String ALTERNATIVE_BILLING_ONLY = "jjj";
        /**
         * Feature to fetch BillingConfig.
         */
        String BILLING_CONFIG = "ggg";
        /**
         * Feature to check in order to see if In-App Messages (IAM) is supported.
         */
        String IN_APP_MESSAGING = "bbb";
        /**
         * Feature to check in order to see if price change flow is supported for subscription
         * items.
         */
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        /**
         * Feature to check in order to see if product details are supported.
         */
        String PRODUCT_DETAILS = "fff";
        /**
         * Feature to check in order to see if subscriptions are supported.
         */
        String SUBSCRIPTIONS = "subscriptions";
        /**
         * Feature to check in order to see if changing subscriptions is supported.
         */
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }
    /**
     * Possible product types.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE_USE)
    public @interface ProductType {
        /**
         * A managed in-app product.
         */
        String INAPP = "inapp";
        /**
         * A Play Pass subscription.
         */
        String PLAY_PASS_SUBS = "play_pass_subs";
        /**
         * A subscription product.
         */
        String SUBS = "subs";
    }
    //
    // [Constants section] STOP
    //
    //
    // [Public section] BEGIN
    //
    private BillingClient(IBillingClientImpl impl) {
        this.impl = impl;
    }
    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }
    /**
     * Package-private, like getBillingConfigAsync and queryPurchaseHistoryAsync, so these three
     * calls are not part of the public surface.
     */
    void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams, AcknowledgePurchaseResponseListener listener) {
        impl.acknowledgePurchase(acknowledgePurchaseParams, listener);
        return;
    }
    public void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
        impl.consumeAsync(consumeParams, listener);
        return;
    }
    public void endConnection() {
        impl.endConnection();
        return;
    }
    public void getAuthenticationToken(IAuthenticationTokenCallback authenticationTokenCallback) {
        impl.getAuthenticationToken(authenticationTokenCallback);
        return;
    }
    void getBillingConfigAsync(GetBillingConfigParams getBillingConfigParams, BillingConfigResponseListener listener) {
        impl.getBillingConfigAsync(getBillingConfigParams, listener);
        return;
    }
    @ConnectionState
    public int getConnectionState() {
        // The checks are ordered: disconnected wins, then connecting, then connected, and a state
        // matching none of them maps to CLOSED. For example, a state reporting both connecting and
        // connected yields CONNECTING.
        IBillingConnectionState connectionState = impl.getBillingConnectionState();
        return
            connectionState.isDisconnected()
                ? ConnectionState.DISCONNECTED
                : connectionState.isConnecting()
                    ? ConnectionState.CONNECTING
                    : connectionState.isConnected()
                        ? ConnectionState.CONNECTED
                        : ConnectionState.CLOSED;
    }
    public BillingResult isFeatureSupported(@FeatureType String featureType) {
        return impl.isFeatureSupported(featureType);
    }
    public boolean isReady() {
        // The state is read fresh on each call, so a client that is still connecting returns
        // false.
        return getConnectionState() == ConnectionState.CONNECTED;
    }
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return impl.launchBillingFlow(activity, params);
    }
    public void queryProductDetailsAsync(QueryProductDetailsParams queryProductDetailsParams, ProductDetailsResponseListener listener) {
        impl.queryProductDetailsAsync(queryProductDetailsParams, listener);
        return;
    }
    void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams queryPurchaseHistoryParams, PurchaseHistoryResponseListener listener) {
        impl.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, listener);
        return;
    }
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        impl.queryPurchasesAsync(params, listener);
    }
    public void startConnection(BillingClientStateListener listener) {
        impl.startConnection(listener);
        return;
    }
    public void validateAsync(ValidateParams validateParams, ValidateResponseListener listener) {
        impl.validateAsync(validateParams, listener);
        return;
    }
    //
    // [Public section] STOP
    //
    public static final class Builder {
        /**
         * Required: buildAsync checks it before anything else.
         */
        private final Context context;
        private Config config;
        /**
         * Receives purchase updates from the implementation, and is required by buildAsync.
         */
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled = DEFAULT_PENDING_PURCHASES_ENABLED;
        private boolean externalPurchasingEnabled = DEFAULT_EXTERNAL_PURCHASING_ENABLED;
        private Builder(Context context) {
            this.context = context;
        }
        /**
         * Blocks the calling thread for up to 30 s waiting for buildAsync's callback. A Left
         * becomes an IllegalArgumentException with its debug message; a timeout or an execution or
         * interruption failure becomes one with a fixed message.
         */
        public BillingClient build() throws IllegalArgumentException {
            // Turns the callback API into a future so that the result can be awaited with a
            // timeout.
            CompletableFuture<Either<BillingResult, BillingClient>> future = new CompletableFuture<>();
            buildAsync(new IBillingClientCreateListener() {
                @Override
                public void onBillingClientCreated(BillingClient billingClient) {
                    FutureUtils.completeAsRight(future, billingClient);
                }
                @Override
                public void onBillingClientCreateFailed(BillingResult billingResult) {
                    FutureUtils.completeAsLeft(future, billingResult);
                }
            });
            try {
                Either<BillingResult, BillingClient> result =
                  future.get((long)(ASYNC_BUILD_TIMEOUT_IN_SECS * 1000), TimeUnit.MILLISECONDS);
                // Flatten the either.
                if (result.isLeft()) {
                    throw new IllegalArgumentException(result.getLeft().getDebugMessage());
                } else {
                    return result.getRight();
                }
            } catch (TimeoutException e) {
                throw new IllegalArgumentException("Billing client creation has been going on for too long.");
            } catch (ExecutionException | InterruptedException e) {
                Logger.errorD("An exception has occurred, while building a billing client", e);
                throw new IllegalArgumentException("Billing client creation has encountered an internal unrecoverable error.");
            }
        }
        /**
         * The checks run in order (context, pending purchases, external purchasing, purchase
         * listener, then config), and only the first failure is reported. The parameter named
         * listener receives the creation outcome and hides the builder's purchase-update field,
         * which is why this.listener is used below.
         */
        public void buildAsync(IBillingClientCreateListener listener) {
            if (context == null) {
                listener.onBillingClientCreateFailed(BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "A valid Context is required."));
            } else if (!pendingPurchasesEnabled) {
                listener.onBillingClientCreateFailed(BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "Pending purchases for one-time products must be enabled."));
            } else if (!externalPurchasingEnabled) {
                listener.onBillingClientCreateFailed(BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "External purchasing must be enabled using `Builder.enableExternalPurchasing()`."));
            } else if (this.listener == null) {
                listener.onBillingClientCreateFailed(BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "A valid listener for purchase updates is required."));
            } else if (config == null) {
                listener.onBillingClientCreateFailed(BillingResult.create(BillingResponseCode.DEVELOPER_ERROR, "A valid configuration is required."));
            } else {
                // Each client gets a new pool. Its executor is handed to the factory and also runs
                // the creation callback.
                ThreadPool threadPool = new ThreadPool();
                // A Left from the factory goes unchanged to onBillingClientCreateFailed, and a
                // Right is wrapped in a new facade.
                FutureUtils.ifCompleted(
                  BillingClientFactory.create(new BillingClientImplArgs(config, context, threadPool, this.listener)),
                  either -> either.voidFold(listener::onBillingClientCreateFailed, c -> listener.onBillingClientCreated(new BillingClient(c))),
                  threadPool.getExecutorService());
            }
        }
        /**
         * Package-private; it sets a flag that already defaults to true.
         */
        Builder enableExternalPurchasing() {
            externalPurchasingEnabled = true;
            return this;
        }
        Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }
        /**
         * Replaces any earlier config, so the last call before building wins.
         */
        public Builder setConfig(Config config) {
            this.config = config;
            return this;
        }
        /**
         * Only forwards to setConfig.
         */
        @Deprecated(forRemoval = true)
        Builder setCustomConfig(Config config) {
            return setConfig(config);
        }
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }
    }
}
