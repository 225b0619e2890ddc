/*
 * Runs complete BillingClient scenarios against a local test server under Robolectric: connect
 * with a fixed JWT, query products, launch a paystation flow and end it as paid, cancelled or
 * unpaid, then acknowledge, validate, consume and read history. It also checks the refusals for
 * wrong connection states, builder input and mixed flow parameters. The purchase listener
 * completes two futures that the tests poll, and launch stores a runnable that simulates the user
 * returning from the payment page.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.PROJECT;
import static com.privonor.android.mobile.TestSupport.await;
import static com.privonor.android.mobile.TestSupport.awaitValue;
import static com.privonor.android.mobile.TestSupport.config;
import static com.privonor.android.mobile.TestSupport.connected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {
    private static final Config.Integration PRIVONOR = Config.Integration.forPrivonor(
            Config.Integration.Privonor.Authentication.forJWT(PROJECT, JWT.parse("eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1c2VyLTEifQ.").getRight()));
    private static final QueryPurchasesParams INAPP = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

    private BillingServer server;
    private Activity activity;
    /**
     * The purchase listener completes these futures. CompletableFuture.complete only takes effect
     * the first time, so only the first update is kept.
     */
    private final CompletableFuture<String> updated = new CompletableFuture<>();
    private final CompletableFuture<List<Purchase>> updatedPurchases = new CompletableFuture<>();
    /**
     * Set by launch and bound to that flow's proxy activity, so it is only valid after launch has
     * run.
     */
    private Runnable userLeavesThePageAndComesBack;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BillingClient connectedClient() {
        return connected(activity, config(PRIVONOR), (result, purchases) -> {
            // The purchases are completed before the code name. Once a test sees updated,
            // updatedPurchases is already done, and join() at the check below cannot block.
            updatedPurchases.complete(purchases);
            updated.complete(ResponseCode.fromResponseCode(result.getResponseCode()).toString());
        });
    }

    private static List<ProductDetails> products(BillingClient client, List<String> ids) {
        return await((CompletableFuture<List<ProductDetails>> f) -> client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductIds(ids).build(), (result, list) -> f.complete(list)));
    }

    /** Launches a flow for the product and opens its paystation page; returns the access token. */
    private String launch(BillingClient client, ProductDetails product) {
        final var params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()))
                .setObfuscatedAccountId("account-7")
                .build();
        // launchBillingFlow only reports that the flow started; the payment page opens later
        // through ProxyActivity, which is why the started intent is polled.
        assertEquals(BillingClient.BillingResponseCode.OK, client.launchBillingFlow(activity, params).getResponseCode());
        final var proxy = Robolectric.buildActivity(ProxyActivity.class, awaitValue(() -> shadowOf(activity).getNextStartedActivity())).setup();
        final var page = shadowOf(proxy.get()).getNextStartedActivity().getData();
        // Drops everything from the first "?" on, so only the base page address is compared.
        assertEquals(Server.getPaystationUrl(true), page.toString().replaceFirst("\\?.*", ""));
        // The server keys each payment by this token, which the tests pass to setPaid or
        // setCanceled.
        final var accessToken = page.getQueryParameter("access_token");
        // Pausing and resuming the proxy stands for the user leaving the payment page, which makes
        // the client check the payment's outcome.
        userLeavesThePageAndComesBack = () -> proxy.pause().resume();
        return accessToken;
    }

    private static List<String> ownedTokens(BillingClient client) {
        final List<Purchase> owned = await(f -> client.queryPurchasesAsync(INAPP, (result, purchases) -> f.complete(purchases)));
        return owned.stream().map(Purchase::getPurchaseToken).collect(Collectors.toList());
    }

    @Test
    public void paidFlowEndsInAPurchaseThatValidatesAndConsumes() {
        final var client = connectedClient();
        // The unknown id is dropped silently, so one product comes back instead of an error.
        final var products = products(client, List.of("gems_500", "unknown_sku"));
        assertEquals(1, products.size());
        assertEquals(activity.getPackageName(), products.get(0).getPackageDisplayName());
        // The price is in micros, so 4990000 is 4.99 in the currency's main unit.
        assertEquals(4990000L, products.get(0).getOneTimePurchaseOfferDetails().getPriceAmountMicros());

        // The payment is marked paid before the user returns, so the first status check finds it
        // settled.
        server.setPaid(launch(client, products.get(0)));
        userLeavesThePageAndComesBack.run();

        assertEquals("OK", awaitValue(() -> updated.getNow(null)));
        final var purchase = updatedPurchases.join().get(0);
        final var token = purchase.getPurchaseToken();
        assertEquals(List.of("gems_500"), purchase.getProducts());
        assertEquals("account-7", purchase.getAccountIdentifiers().getObfuscatedAccountId());
        // The new purchase must be the only owned item before it is consumed.
        assertEquals(List.of(token), ownedTokens(client));
        final BillingResult acknowledged = await(f -> client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), (result, t) -> f.complete(result)));
        assertEquals(BillingClient.BillingResponseCode.OK, acknowledged.getResponseCode());
        final BillingResult validated = await(f -> client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(token).build(), (result, t) -> f.complete(result)));
        assertEquals(BillingClient.BillingResponseCode.OK, validated.getResponseCode());
        final var consume = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        final BillingResult consumed = await(f -> client.consumeAsync(consume, (result, t) -> f.complete(result)));
        assertEquals(BillingClient.BillingResponseCode.OK, consumed.getResponseCode());

        // After consumption the item is no longer owned, so a second consume answers
        // ITEM_NOT_OWNED. The history still lists it, with its earlier acknowledgement kept.
        assertEquals(List.of(), ownedTokens(client));
        final BillingResult again = await(f -> client.consumeAsync(consume, (result, t) -> f.complete(result)));
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, again.getResponseCode());
        final List<Purchase> history = await(f -> client.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> f.complete(purchases)));
        assertTrue(history.get(0).isAcknowledged());
    }

    @Test
    public void cancelledFlowEndsInUserCanceled() {
        final var client = connectedClient();
        server.setCanceled(launch(client, products(client, List.of("gold_100")).get(0)));
        userLeavesThePageAndComesBack.run();

        assertEquals("USER_CANCELED", awaitValue(() -> updated.getNow(null)));
        assertEquals(List.of(), ownedTokens(client));
    }

    @Test
    public void unpaidFlowEndsInUserCanceledOnceTheRetriesRunOut() {
        final var client = connectedClient();
        // The payment is never marked paid or cancelled, so the client keeps checking until it
        // stops and reports USER_CANCELED.
        launch(client, products(client, List.of("gold_100")).get(0));
        userLeavesThePageAndComesBack.run();

        assertEquals("USER_CANCELED", awaitValue(() -> updated.getNow(null)));
    }

    @Test
    public void callsOutsideConnectedAnswerTheWrongState() {
        // Built but never connected: calls must answer ERROR with the current state name in the
        // debug message, not throw.
        final var client = BillingClient.newBuilder(activity).setConfig(config(PRIVONOR)).setListener((r, p) -> { }).build();
        final BillingResult before = await(f -> client.queryPurchasesAsync(INAPP, (result, purchases) -> f.complete(result)));
        assertEquals(BillingClient.BillingResponseCode.ERROR, before.getResponseCode());
        assertTrue(before.getDebugMessage(), before.getDebugMessage().contains("(DISCONNECTED)"));
        assertTrue(client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getDebugMessage().contains("(DISCONNECTED)"));

        assertEquals(BillingClient.BillingResponseCode.OK, await((CompletableFuture<BillingResult> f) -> client.startConnection(f::complete)).getResponseCode());
        assertTrue(client.isReady());
        // Once closed, a client stays closed: startConnection is refused with "(CLOSED)" and does
        // not reconnect.
        client.endConnection();

        assertEquals(BillingClient.ConnectionState.CLOSED, client.getConnectionState());
        final BillingResult after = await(f -> client.getAuthenticationToken((result, token) -> f.complete(result)));
        assertTrue(after.getDebugMessage(), after.getDebugMessage().contains("(CLOSED)"));
        assertTrue(await((CompletableFuture<BillingResult> f) -> client.startConnection(f::complete)).getDebugMessage().contains("(CLOSED)"));
    }

    @Test
    public void connectedClientReportsItsFeaturesAndBillingConfig() {
        final var client = connectedClient();

        assertEquals(BillingClient.BillingResponseCode.OK, client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode());
        // PRODUCT_DETAILS is supported and SUBSCRIPTIONS is not. The country code "US" is what the
        // test server reports.
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        final BillingConfig billingConfig = await(f -> client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (result, c) -> f.complete(c)));
        assertEquals("US", billingConfig.getCountryCode());
    }

    @Test
    public void builderRefusesEachMissingPart() {
        final PurchasesUpdatedListener listener = (r, p) -> { };
        // Each call leaves out exactly one of context, listener and config, so each exception
        // message is tied to a single missing part.
        final var noContext = assertThrows(IllegalArgumentException.class, () -> BillingClient.newBuilder(null).setConfig(config(PRIVONOR)).setListener(listener).build());
        final var noListener = assertThrows(IllegalArgumentException.class, () -> BillingClient.newBuilder(activity).setConfig(config(PRIVONOR)).build());
        final var noConfig = assertThrows(IllegalArgumentException.class, () -> BillingClient.newBuilder(activity).setListener(listener).build());

        assertEquals("A valid Context is required.", noContext.getMessage());
        assertEquals("A valid listener for purchase updates is required.", noListener.getMessage());
        assertEquals("A valid configuration is required.", noConfig.getMessage());
    }

    @Test
    public void autoBuildsItsFirstAllowedIntegrationAndRefusesNone() {
        // An Auto integration with an empty allowed list fails in build(), before any connection
        // is tried.
        final var none = assertThrows(IllegalArgumentException.class, () -> BillingClient.newBuilder(activity)
                .setConfig(config(Config.Integration.forAuto())).setListener((r, p) -> { }).build());
        assertEquals("The Auto integration has no allowed integration.", none.getMessage());

        // Auto wraps GooglePlayWithChoice, which wraps the Privonor integration; the client must
        // still reach the server through that chain and return the product.
        final var viaGooglePlay = Config.Integration.forAuto().withAllowedIntegration(Config.Integration.forGooglePlayWithChoice(PRIVONOR));
        final var client = connected(activity, config(viaGooglePlay), (r, p) -> { });
        assertEquals(List.of("gold_100"), products(client, List.of("gold_100")).stream().map(ProductDetails::getProductId).collect(Collectors.toList()));
    }

    @Test
    public void billingFlowParamsRefusesMixedTypesAndPackages() throws Exception {
        final var inapp = product("inapp", "com.example.one");
        final var subs = product("subs", "com.example.one");
        final var otherPackage = product("inapp", "com.example.two");

        final var mixedTypes = assertThrows(IllegalArgumentException.class, () -> flowParams(inapp, subs));
        final var mixedPackages = assertThrows(IllegalArgumentException.class, () -> flowParams(inapp, otherPackage));

        assertEquals("All products must have same ProductType", mixedTypes.getMessage());
        assertEquals("All products must have the same package name", mixedPackages.getMessage());
        // An inapp product mixed with play_pass_subs from the same package is accepted, so this
        // pair is not treated as mixed types.
        assertEquals(2, flowParams(inapp, product("play_pass_subs", "com.example.one")).productDetailsParamsList.size());
    }

    private static ProductDetails product(String type, String packageName) throws Exception {
        // Each product has the fixed sku "s" and a price of 1 USD. Only the type and the package
        // vary, and the package is passed separately from the JSON.
        return ProductDetails.fromJson(new JSONObject("{\"sku\":\"s\",\"type\":\"" + type + "\",\"price\":{\"amount\":\"1\",\"currency\":\"USD\"}}"), packageName).getRight();
    }

    private static BillingFlowParams flowParams(ProductDetails... products) {
        final var list = new ArrayList<BillingFlowParams.ProductDetailsParams>();
        for (final var product : products) list.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build());
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build();
    }
}
