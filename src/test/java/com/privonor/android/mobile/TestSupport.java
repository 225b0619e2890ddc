/*
 * Shared setup for the tests: fixed project and login ids, pointing the library at a started
 * BillingServer, building a Config, and getting a connected BillingClient. Async calls are awaited
 * by polling on the test thread while draining the main looper, so callbacks posted to the main
 * thread get to run.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import standin.BillingServer;

/**
 * Configs of the stand-in project, and waits that run the main looper as the app's main thread
 * would.
 */
final class TestSupport {
    /**
     * Fixed ids, the same in every test run.
     */
    static final ProjectId PROJECT = ProjectId.of(77);
    static final LoginUuid LOGIN = LoginUuid.of(UUID.fromString("3f1d2c4b-5a69-4e87-9b01-23c45d67e890"));

    private TestSupport() {
    }

    static BillingServer startServer() throws Exception {
        final var server = BillingServer.start();
        // The URL goes into a JVM-wide system property, so a later startServer replaces it for the
        // whole test JVM.
        System.setProperty(Server.SERVER_URL_PROPERTY, server.getUrl());
        return server;
    }

    static Config config(Config.Integration integration) {
        return new Config(new ConfigWithoutIntegration.Common(), integration, new ConfigWithoutIntegration.Payments(true), new ConfigWithoutIntegration.Analytics());
    }

    static Config config(Config.Integration.Privonor.Authentication authentication) {
        return config(Config.Integration.forPrivonor(authentication));
    }

    static BillingClient connected(Context context, Config config, PurchasesUpdatedListener listener) {
        final var client = BillingClient.newBuilder(context).setConfig(config).setListener(listener).build();
        // Blocks until the listener of startConnection answers, and fails the test unless the code
        // is OK, so callers get a client that is already connected.
        assertEquals(BillingClient.BillingResponseCode.OK, await((CompletableFuture<BillingResult> f) -> client.startConnection(f::complete)).getResponseCode());
        return client;
    }

    static <T> T await(Consumer<CompletableFuture<T>> call) {
        final var future = new CompletableFuture<T>();
        call.accept(future);
        // getNow(null) reads null as not yet completed, so a future completed with null is never
        // seen and ends in the 20 s timeout.
        return awaitValue(() -> future.getNow(null));
    }

    static <T> T awaitValue(Supplier<T> value) {
        // 2000 rounds of idling the main looper and sleeping 10 ms give the roughly 20 s limit
        // named in the error below.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final T current = value.get();
            if (current != null) return current;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of letting it spin on.
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("No answer within 20 s");
    }
}
