/*
 * Walks one billing client through its lifecycle against a local billing server and prints each
 * answer: building, connecting, querying products, buying the first product without paying,
 * querying and acting on purchases, feature checks, the auth token, and calls after endConnection.
 * Each asynchronous call gets a CompletableFuture as its listener. await makes the call
 * synchronous by idling the main looper until that future holds a value. The purchase step follows
 * the launched intents by hand, because Robolectric records started activities instead of opening
 * them.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.privonor.android.mobile.BillingClient;
import com.privonor.android.mobile.BillingFlowParams;
import com.privonor.android.mobile.Config;
import com.privonor.android.mobile.ConfigWithoutIntegration;
import com.privonor.android.mobile.ConsumeParams;
import com.privonor.android.mobile.LoginUuid;
import com.privonor.android.mobile.ProductDetails;
import com.privonor.android.mobile.ProjectId;
import com.privonor.android.mobile.ProxyActivity;
import com.privonor.android.mobile.QueryProductDetailsParams;
import com.privonor.android.mobile.QueryPurchasesParams;
import com.privonor.android.mobile.ValidateParams;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BillingServer;

/**
 * A tour of the billing client against the stand-in billing server, as an app uses it: run it with
 * the README's command. Robolectric plays the device; the example plays the user.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingClientExample {
    @Test
    public void run() throws Exception {
        // Started first, so that its URL can be published as a system property before any client
        // exists.
        final BillingServer server = BillingServer.start();
        System.setProperty("privonor.server.url", server.getUrl());
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the device a fixed ANDROID_ID, so every run presents the same device id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        // Auto JWT authentication for one project and login, with sandbox payments on; the common
        // and analytics sections carry nothing.
        final Config config = new Config(
                new ConfigWithoutIntegration.Common(),
                Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forAutoJWT(
                        ProjectId.of(77), LoginUuid.of(UUID.fromString("3f1d2c4b-5a69-4e87-9b01-23c45d67e890")))),
                new ConfigWithoutIntegration.Payments(true),
                new ConfigWithoutIntegration.Analytics());

        // If build rejects the missing listener with IllegalArgumentException, its message is
        // printed and the run carries on with a proper client.
        try {
            BillingClient.newBuilder(activity).setConfig(config).build();
        } catch (IllegalArgumentException e) {
            print("build without a listener", e.getMessage());
        }
        // The listener joins the result and the purchases into one string, so the future never
        // holds null. Only the first update is kept.
        final CompletableFuture<String> purchasesUpdated = new CompletableFuture<>();
        final BillingClient client = BillingClient.newBuilder(activity)
                .setConfig(config)
                .setListener((result, purchases) -> purchasesUpdated.complete(result + " " + purchases))
                .build();

        // Prints the setup result; the state line after it shows whether the connection reached
        // CONNECTED.
        print("startConnection", await(listener -> client.startConnection(listener::complete)));
        print("connection state", client.getConnectionState());

        final CompletableFuture<List<ProductDetails>> details = new CompletableFuture<>();
        // If the server has no unknown_sku item, the filtering in queryProductDetailsAsync leaves
        // it out of the list. This is not reported as an error.
        print("queryProductDetailsAsync", await(listener -> client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductIds(List.of("gold_100", "gems_500", "unknown_sku")).build(),
                (result, list) -> {
                    // details is completed before the result, so once await returns,
                    // details.join() cannot block.
                    details.complete(list);
                    listener.complete(result);
                })));
        for (ProductDetails product : details.join()) {
            print("  " + product.getProductId(), product.getName() + ", " + product.getOneTimePurchaseOfferDetails().getFormattedPrice()
                    + " (" + product.getOneTimePurchaseOfferDetails().getPriceAmountMicros() + " micros)");
        }

        // Buys the first product in the server's order, which need not be the first id asked for.
        final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details.join().get(0))
                        .build()))
                .build();
        // Prints OK as soon as the flow is under way; the real outcome comes later through the
        // listener set at build.
        print("launchBillingFlow", client.launchBillingFlow(activity, flowParams));
        // The page is opened on the client's executor, not right away. Robolectric records the
        // activity it starts instead of opening it, so the intent is polled for until it appears.
        final Intent proxyIntent = awaitValue(() -> shadowOf(activity).getNextStartedActivity());
        // Turns the recorded intent into a live ProxyActivity by hand, as the system would on a
        // device.
        final var proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup();
        // The proxy in turn starts the paystation page, and the data of that intent is the address
        // it opens.
        print("paystation page", shadowOf(proxy.get()).getNextStartedActivity().getData());
        // The user leaves the paystation page without paying and comes back.
        proxy.pause().resume();
        // Waits for the listener set at build. With nothing paid, waitForPurchase ends in
        // USER_CANCELED with an empty list, unless the order reports ERROR.
        print("onPurchasesUpdated", awaitValue(() -> purchasesUpdated.getNow(null)));

        print("queryPurchasesAsync", await(listener -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> listener.complete(result + " " + purchases))));
        // The token 123456 matches no owned purchase, so consume and validate both answer
        // ITEM_NOT_OWNED unless the server reports an error.
        print("consumeAsync(unknown)", await(listener -> client.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken("123456").build(),
                (result, token) -> listener.complete(result))));
        print("validateAsync(unknown)", await(listener -> client.validateAsync(
                ValidateParams.newBuilder().setPurchaseToken("123456").build(),
                (result, token) -> listener.complete(result))));
        // PRODUCT_DETAILS answers OK and SUBSCRIPTIONS answers FEATURE_NOT_SUPPORTED.
        print("isFeatureSupported(PRODUCT_DETAILS)", client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS));
        print("isFeatureSupported(SUBSCRIPTIONS)", client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));
        print("getAuthenticationToken", await(listener -> client.getAuthenticationToken(
                (result, token) -> listener.complete(result + ", token=" + token))));

        // After this the state is CLOSED for good. The next query is answered at once with the
        // wrong-state result and an empty list, without a server request.
        client.endConnection();
        print("connection state after endConnection", client.getConnectionState());
        print("queryPurchasesAsync after endConnection", await(listener -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> listener.complete(result))));
        server.stop();
    }

    /**
     * One asynchronous call, started with the future that its listener completes.
     */
    private interface Call<T> {
        void start(CompletableFuture<T> listener);
    }

    /**
     * A listener that completes the future with null cannot be told apart from no answer, and it
     * runs into the timeout; so every listener above completes it with a string.
     */
    private static <T> T await(Call<T> call) throws InterruptedException {
        final CompletableFuture<T> future = new CompletableFuture<>();
        call.start(future);
        return awaitValue(() -> future.getNow(null));
    }

    /** Runs the main looper, as the app's main thread would, until the value is there. */
    private static <T> T awaitValue(Supplier<T> value) throws InterruptedException {
        // 2000 rounds with a 10 ms sleep give about 20 s, plus the time the looper tasks take.
        for (int i = 0; i < 2000; i++) {
            // Runs every task queued on the main looper before the value is checked.
            shadowOf(Looper.getMainLooper()).idle();
            final T current = value.get();
            if (current != null) return current;
            Thread.sleep(10);
        }
        throw new IllegalStateException("No answer within 20 s");
    }

    private static void print(String call, Object result) {
        System.out.println(call + ": " + result);
    }
}
