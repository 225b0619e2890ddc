/*
 * Implements the billing client on top of the store's server calls, with a connection state and a
 * current auth token shared by all its methods. startConnection authenticates and moves the state
 * from DISCONNECTED to CONNECTED. Each call that reaches the server first checks for CONNECTED
 * and, through withAuthToken, gets a current token, renewed when expired, before sending its
 * request. Server results arrive as Either values whose Left is a BillingResult failure. Each
 * listener gets OK with the value, or the failure with a fallback. launchBillingFlow chains
 * payment creation, the paystation page and order polling, and reports to the
 * PurchasesUpdatedListener.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing client of the Privonor integration: the store's endpoints, with the token of the
 * configured authentication.
 */
final class BillingClientImplPrivonor implements IBillingClientImpl {
    /**
     * The one success result handed to listeners and returned by synchronous checks.
     */
    private static final BillingResult OK = BillingResult.create(BillingClient.BillingResponseCode.OK, "");

    /**
     * DISCONNECTED moves to CONNECTING and then CONNECTED, or back to DISCONNECTED if
     * authentication fails. CLOSED is final: startConnection only leaves DISCONNECTED and nothing
     * moves out of CLOSED. CLOSED answers false to all three queries below.
     */
    enum ConnectionState implements IBillingConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        CLOSED;

        @Override
        public boolean isDisconnected() {
            return this == DISCONNECTED;
        }

        @Override
        public boolean isConnecting() {
            return this == CONNECTING;
        }

        @Override
        public boolean isConnected() {
            return this == CONNECTED;
        }
    }

    private final Context context;
    private final ThreadPool threadPool;
    private final Executor executor;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final boolean sandbox;
    private final ProjectId projectId;
    private final IAuthenticator authenticator;
    /**
     * Atomic, so that startConnection's check-and-set and the callbacks' transitions cannot
     * interleave with those of another thread.
     */
    private final AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.DISCONNECTED);
    /**
     * Set by a successful connection and replaced whenever currentAuthToken renews it; volatile,
     * so executor threads see the latest token.
     */
    private volatile AuthToken authToken;

    BillingClientImplPrivonor(BillingClientImplArgs args, ProjectId projectId, IAuthenticator authenticator) {
        this.context = args.context;
        this.threadPool = args.threadPool;
        // All asynchronous continuations and listener calls of this client run on this executor.
        this.executor = args.threadPool.getExecutorService();
        this.purchasesUpdatedListener = args.purchasesUpdatedListener;
        // Read once here, so the config's sandbox flag fixes the paystation URL, the order-status
        // calls and the payment body for the client's whole life.
        this.sandbox = args.config.getPayments().isSandbox();
        this.projectId = projectId;
        this.authenticator = authenticator;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Only a DISCONNECTED client may connect. A second call while CONNECTING or CONNECTED, or
        // any call after endConnection, gets the wrong-state result at once on the caller's
        // thread.
        if (!state.compareAndSet(ConnectionState.DISCONNECTED, ConnectionState.CONNECTING)) {
            listener.onBillingSetupFinished(BillingResult.forWrongState("startConnection", "expected DISCONNECTED", state.get()));
            return;
        }
        // The authenticator's answer is handled on the executor, not on whatever thread completed
        // its future.
        authenticator.authenticate(context, threadPool).thenAcceptAsync(either -> either.voidFold(
                failure -> {
                    // Both branches use compareAndSet rather than set, so a CLOSED state set by
                    // endConnection in the meantime is kept.
                    state.compareAndSet(ConnectionState.CONNECTING, ConnectionState.DISCONNECTED);
                    listener.onBillingSetupFinished(failure);
                },
                token -> {
                    // The token is stored before the state turns CONNECTED, so a call that sees
                    // CONNECTED also finds a token.
                    authToken = token;
                    state.compareAndSet(ConnectionState.CONNECTING, ConnectionState.CONNECTED);
                    listener.onBillingSetupFinished(OK);
                }
        ), executor);
    }

    @Override
    public void endConnection() {
        // Closes from any state, even mid-connection. A connection or request already under way
        // still completes and calls its listener.
        state.set(ConnectionState.CLOSED);
    }

    @Override
    public IBillingConnectionState getBillingConnectionState() {
        return state.get();
    }

    @Override
    public BillingResult isFeatureSupported(String featureType) {
        // Answers OK only for PRODUCT_DETAILS; any other feature, SUBSCRIPTIONS included, gets
        // FEATURE_NOT_SUPPORTED naming it. Outside CONNECTED, the wrong-state result comes first.
        return checkConnected("isFeatureSupported").orElseGet(() -> BillingClient.FeatureType.PRODUCT_DETAILS.equals(featureType)
                ? OK
                : BillingResult.create(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported: " + featureType));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        // Fetches every item of the project for this app's package name and keeps those whose id
        // was asked for, in the server's order. Asking for gold_100, gems_500 and unknown_sku when
        // the server holds only the first two yields two products and OK. A failure gives an empty
        // list.
        withAuthToken("queryProductDetailsAsync", token -> Server.getItemsAsync(projectId, token, context.getPackageName(), threadPool)
                        .thenApply(either -> either.mapBoth(Error::toBillingResult, items -> items.stream()
                                .filter(item -> params.getProductIds().contains(item.getProductId()))
                                .collect(Collectors.toList()))),
                List.of(), listener::onProductDetailsResponse);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // Differs from queryPurchaseHistoryAsync only in the false flag passed to
        // getPurchasesAsync; a failure gives an empty list.
        withAuthToken("queryPurchasesAsync", token -> Server.getPurchasesAsync(projectId, token, params.getProductType(), false, threadPool)
                        .thenApply(either -> either.mapLeft(Error::toBillingResult)),
                List.of(), listener::onQueryPurchasesResponse);
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        // The same request as queryPurchasesAsync, with the flag set to true.
        withAuthToken("queryPurchaseHistoryAsync", token -> Server.getPurchasesAsync(projectId, token, params.getProductType(), true, threadPool)
                        .thenApply(either -> either.mapLeft(Error::toBillingResult)),
                List.of(), listener::onPurchaseHistoryResponse);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // Consume and acknowledge share one path and differ only in the action name sent to the
        // server.
        postPurchaseAction("consumeAsync", "consume", params.getPurchaseToken(), listener::onConsumeResponse);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        postPurchaseAction("acknowledgePurchase", "acknowledge", params.getPurchaseToken(), listener::onAcknowledgePurchaseResponse);
    }

    @Override
    public void validateAsync(ValidateParams params, ValidateResponseListener listener) {
        final var purchaseToken = params.getPurchaseToken();
        // A purchase that is absent for the token becomes ITEM_NOT_OWNED; the listener gets the
        // token back whether the check passes or fails.
        withAuthToken("validateAsync", token -> Server.getPurchaseAsync(projectId, token, purchaseToken, threadPool)
                        .thenApply(either -> either.mapLeft(Error::toBillingResult)
                                .flatMapRight(purchase -> purchase.isPresent() ? Either.right(purchaseToken) : Either.left(notOwned(purchaseToken)))),
                purchaseToken, listener::onValidateResponse);
    }

    @Override
    public void getAuthenticationToken(IAuthenticationTokenCallback callback) {
        // No server call: the value is the current, possibly just renewed, token as text, and any
        // failure gives null.
        withAuthToken("getAuthenticationToken", token -> FutureUtils.completedAsRight(token.toString()), null, callback::onAuthenticationToken);
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        // Needs CONNECTED, but no auth token and no server call.
        final var wrongState = checkConnected("getBillingConfigAsync");
        if (wrongState.isPresent()) {
            listener.onBillingConfigResponse(wrongState.get(), null);
            return;
        }
        // The country of the first locale in the app's resource configuration, read on the
        // caller's thread; the listener is then called on the executor.
        final var country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        executor.execute(() -> listener.onBillingConfigResponse(OK, new BillingConfig(country)));
    }

    /**
     * Returns OK once the flow has started. The outcome reaches the PurchasesUpdatedListener once
     * the paystation page closes and the order's status is known.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final var wrongState = checkConnected("launchBillingFlow");
        if (wrongState.isPresent()) {
            return wrongState.get();
        }
        // Only the first product in the params is bought; further entries play no part.
        final var productParams = params.productDetailsParamsList.get(0);
        // Each step runs only if the previous one gave Right. The steps are: get a current token,
        // create the payment for an access token, then open the paystation page with that access
        // token as the access_token query parameter. Once the page's future completes, the order
        // is polled. The first Left skips the remaining steps and reaches the listener with an
        // empty list.
        FutureUtils.flatMapRight(currentAuthToken(), token -> FutureUtils.flatMapRight(
                        createPayment(token, productParams, params),
                        accessToken -> FutureUtils.flatMapRight(
                                WebUtils.openUrlInternal(
                                        activity,
                                        Server.getPaystationUrl(sandbox),
                                        List.of(WebUtils.QueryParam.create(NonEmptyString.of("access_token").get(), accessToken.getToken()))
                                ).thenApply(either -> either.mapLeft(Error::toBillingResult)),
                                closed -> waitForPurchase(token, accessToken),
                                executor),
                        executor), executor)
                .thenAcceptAsync(either -> either.voidFold(
                        failure -> purchasesUpdatedListener.onPurchasesUpdated(failure, List.of()),
                        purchases -> purchasesUpdatedListener.onPurchasesUpdated(OK, purchases)
                ), executor);
        // Outside a wrong state this is OK even if the payment later fails; such failures reach
        // only the PurchasesUpdatedListener.
        return OK;
    }

    private CompletableFuture<Either<BillingResult, AccessToken>> createPayment(AuthToken token, BillingFlowParams.ProductDetailsParams productParams, BillingFlowParams params) {
        // The product id is the sku the payment is created for.
        final var sku = productParams.getProductDetails().getProductId();
        final JSONObject body;
        try {
            // sandbox is always sent. The custom payload and the account and profile ids are added
            // only when set, and the offer token only when it is not empty.
            body = new JSONObject().put("sandbox", sandbox);
            if (null != productParams.getCustomPayload()) body.put("custom_payload", productParams.getCustomPayload());
            if (!productParams.getOfferToken().isEmpty()) body.put("offer_token", productParams.getOfferToken());
            if (params.maybeObfuscatedAccountId.isPresent()) body.put("obfuscated_account_id", params.maybeObfuscatedAccountId.get());
            if (params.maybeObfuscatedProfileId.isPresent()) body.put("obfuscated_profile_id", params.maybeObfuscatedProfileId.get());
        } catch (JSONException e) {
            // A JSONException becomes a DEVELOPER_ERROR result in the future, instead of an
            // exception thrown out of launchBillingFlow.
            return FutureUtils.completedAsLeft(BillingResult.create(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Invalid billing flow params", e));
        }
        // An empty access token from the server is reported as ITEM_UNAVAILABLE naming the sku.
        return Server.createPaymentAsync(projectId, token, sku, body, threadPool)
                .thenApply(either -> either.mapLeft(Error::toBillingResult)
                        .flatMapRight(accessToken -> Either.ofOptional(accessToken, () -> BillingResult.create(
                                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                                "No such item: " + sku
                        ))));
    }

    /**
     * Polls the order's status until it is final or the retries run out: DONE gives the order's
     * purchase, ERROR an error, and anything else (cancelled, or still unpaid) USER_CANCELED.
     */
    private CompletableFuture<Either<BillingResult, List<Purchase>>> waitForPurchase(AuthToken token, AccessToken accessToken) {
        // A failed status request is retried just like a CREATED order, so request errors never
        // end the polling early; only a status other than CREATED stops it.
        return AsyncRetryScheduler.run(() -> Server.getOrderStatusAsync(accessToken, sandbox, threadPool)
                        .thenApply(either -> either.fold(
                                error -> Either.<AsyncRetryScheduler.Action, Server.OrderStatusInfo>left(AsyncRetryScheduler.Action.forTryAgain()),
                                info -> info.getStatus() == InvoicesDataResponse.Status.CREATED
                                        ? Either.left(AsyncRetryScheduler.Action.forTryAgain())
                                        : Either.right(info))))
                .thenComposeAsync(maybeInfo -> {
                    // Running out of retries yields an empty Optional, which is treated like a
                    // CANCELED order.
                    final var status = maybeInfo.map(Server.OrderStatusInfo::getStatus).orElse(InvoicesDataResponse.Status.CANCELED);
                    if (status == InvoicesDataResponse.Status.DONE) {
                        // The completed order id, as text, is the key for the purchase lookup; a
                        // paid order whose purchase is not found gives ERROR.
                        final var orderId = String.valueOf(maybeInfo.get().getCompletedOrderId().orElse(-1L));
                        return Server.getPurchaseAsync(projectId, token, orderId, threadPool)
                                .thenApply(either -> either.mapLeft(Error::toBillingResult).flatMapRight(purchase -> Either.ofOptional(
                                        purchase.map(List::of),
                                        () -> BillingResult.create(BillingClient.BillingResponseCode.ERROR, "The paid order was not found: " + orderId)
                                )));
                    }
                    return FutureUtils.completedAsLeft(status == InvoicesDataResponse.Status.ERROR
                            ? BillingResult.create(BillingClient.BillingResponseCode.ERROR, "The payment has failed.")
                            : BillingResult.create(BillingClient.BillingResponseCode.USER_CANCELED, "The payment was not completed."));
                }, executor);
    }

    /**
     * The server's boolean tells whether the token names an owned purchase, and false becomes
     * ITEM_NOT_OWNED. The token is handed back on every outcome.
     */
    private void postPurchaseAction(String function, String action, String purchaseToken, BiConsumer<BillingResult, String> listener) {
        withAuthToken(function, token -> Server.postPurchaseActionAsync(projectId, token, purchaseToken, action, threadPool)
                        .thenApply(either -> either.mapLeft(Error::toBillingResult)
                                .flatMapRight(owned -> owned ? Either.right(purchaseToken) : Either.left(notOwned(purchaseToken)))),
                purchaseToken, listener);
    }

    /**
     * Shared by validate, consume and acknowledge for a token with no owned purchase.
     */
    private static BillingResult notOwned(String purchaseToken) {
        return BillingResult.create(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase with the token: " + purchaseToken);
    }

    /**
     * Empty when CONNECTED, else the wrong-state result naming the function. The state is read
     * once, so the message names the same state the check saw.
     */
    private Optional<BillingResult> checkConnected(String function) {
        final var current = state.get();
        return OptionalUtils.of(current != ConnectionState.CONNECTED, () -> BillingResult.forWrongState(function, "expected CONNECTED", current));
    }

    /**
     * Runs the call with a valid auth token. The listener gets the wrong-state answer outside
     * CONNECTED, and the fallback value beside any failure.
     */
    private <T> void withAuthToken(String function, Function<AuthToken, CompletableFuture<Either<BillingResult, T>>> call, T fallback, BiConsumer<BillingResult, T> listener) {
        // The wrong-state answer is given synchronously on the caller's thread, unlike every later
        // answer, which comes on the executor.
        final var wrongState = checkConnected(function);
        if (wrongState.isPresent()) {
            listener.accept(wrongState.get(), fallback);
            return;
        }
        // call runs only if a token was obtained; a failed token fetch skips it and reaches the
        // listener as the failure.
        FutureUtils.flatMapRight(currentAuthToken(), call, executor)
                .thenAcceptAsync(either -> either.voidFold(
                        failure -> listener.accept(failure, fallback),
                        value -> listener.accept(OK, value)
                ), executor);
    }

    /**
     * An expired token is renewed through its refresh token where the authenticator allows one,
     * else obtained anew.
     */
    private CompletableFuture<Either<BillingResult, AuthToken>> currentAuthToken() {
        // Read once into a local, so the expiry check and the renewal use the same token even if
        // another thread replaces the field.
        final var token = authToken;
        if (!authenticator.hasAuthTokenExpired(token)) {
            return FutureUtils.completedAsRight(token);
        }
        // The refresh token, when the authenticator offers one, comes from the expired token;
        // without one, a full authentication runs instead.
        return authenticator.allowsAuthTokenRefresh(token)
                .map(refreshToken -> authenticator.refreshAuthToken(refreshToken, context, threadPool))
                .orElseGet(() -> authenticator.authenticate(context, threadPool))
                .thenApply(either -> {
                    // Only a success replaces the stored token; after a failure the expired one
                    // stays and the next call tries again.
                    if (either.isRight()) {
                        authToken = either.getRight();
                    }
                    return either;
                });
    }
}
