/*
 * Pins down small rules of the library as runnable checks: BigDecimalUtils parsing and conversion
 * to micros, how BillingResult builds its debug message and which codes count as recoverable, when
 * AsyncRetryScheduler.run stops and what its future holds, and how Server.OrderStatusInfo reads a
 * status reply. Each test builds its own inputs inline. The retry tests count attempts in an
 * AtomicInteger and read the future with a five-second bound, so a scheduler that never finishes
 * fails the test instead of hanging it.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Test
    public void bigDecimalsReadFromText() {
        // An empty string is not a number, so parsing gives a Left rather than zero.
        assertTrue(BigDecimalUtils.fromString("").isLeft());
        // The Left's text must quote the rejected input, here the string with two dots.
        assertTrue(BigDecimalUtils.fromString("1.2.3").getLeft().toString().contains("1.2.3"));
        assertEquals(new BigDecimal("1.99"), BigDecimalUtils.fromString("1.99").getRight());
        // toMicros scales by one million, so 1.99 becomes 1990000; longValueExact would throw if
        // any fraction were left over.
        assertEquals(1990000L, BigDecimalUtils.toMicros(new BigDecimal("1.99")).longValueExact());
    }

    @Test
    public void billingResultAppendsTheCause() {
        // The cause is passed separately, and the debug message joins the message, a colon and
        // line break, and the cause's toString.
        final var result = BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Timeout", new IOException("reset"));

        assertEquals("Timeout:\njava.io.IOException: reset", result.getDebugMessage());
        // With a null cause the message stays as given, with no trailing colon.
        assertEquals("Timeout", BillingResult.create(6, "Timeout", null).getDebugMessage());
        // toString names the response code by its constant name, not by its number.
        assertTrue(result.toString().startsWith("Response Code: ERROR"));
        // ERROR counts as not recoverable, while NETWORK_ERROR counts as recoverable even with an
        // empty message.
        assertFalse(result.isRecoverable());
        assertTrue(BillingResult.create(BillingClient.BillingResponseCode.NETWORK_ERROR, "").isRecoverable());
    }

    @Test
    public void retrySchedulerStopsAtTheFirstRightOrTerminate() throws Exception {
        final var runs = new AtomicInteger();
        // Attempts 1 and 2 answer Left(tryAgain) and attempt 3 answers Right, so the run stops
        // there under the cap of five: the future holds Optional.of("third") after exactly three
        // runs.
        final var value = AsyncRetryScheduler.run(AsyncRetryScheduler.RetryPolicy.forConstant(5, 0.01f), () -> CompletableFuture.completedFuture(
                runs.incrementAndGet() < 3 ? Either.left(AsyncRetryScheduler.Action.forTryAgain()) : Either.right("third")));
        assertEquals(Optional.of("third"), value.get(5, TimeUnit.SECONDS));
        assertEquals(3, runs.get());

        runs.set(0);
        // A Left(terminate) on the first attempt ends the run at once with an empty Optional,
        // leaving four attempts unused.
        final var terminated = AsyncRetryScheduler.run(AsyncRetryScheduler.RetryPolicy.forConstant(5, 0.01f), () -> {
            runs.incrementAndGet();
            return CompletableFuture.completedFuture(Either.<AsyncRetryScheduler.Action, String>left(AsyncRetryScheduler.Action.forTerminate()));
        });
        assertEquals(Optional.empty(), terminated.get(5, TimeUnit.SECONDS));
        assertEquals(1, runs.get());
    }

    @Test
    public void retrySchedulerPassesOnAFailedAttempt() {
        final var policy = AsyncRetryScheduler.RetryPolicy.forConstant(5, 0.01f);
        // The supplier throws instead of returning a future; run still hands back a future, and
        // the exception surfaces from get wrapped in an ExecutionException.
        final var thrown = AsyncRetryScheduler.<String>run(policy, () -> {
            throw new IllegalStateException("no request");
        });
        assertThrows(ExecutionException.class, () -> thrown.get(5, TimeUnit.SECONDS));

        final var runs = new AtomicInteger();
        // The first attempt asks to retry and the second returns a failed future, and that failure
        // is passed on through the run's future.
        final var failedOnRetry = AsyncRetryScheduler.<String>run(policy, () -> runs.incrementAndGet() < 2
                ? CompletableFuture.completedFuture(Either.left(AsyncRetryScheduler.Action.forTryAgain()))
                : CompletableFuture.failedFuture(new IOException("reset")));
        assertThrows(ExecutionException.class, () -> failedOnRetry.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void constantPolicyRunsAtMostItsNumberOfAttempts() throws Exception {
        final var runs = new AtomicInteger();
        // Every attempt asks to retry, so the cap decides: three attempts, then an empty Optional
        // rather than an error.
        final var value = AsyncRetryScheduler.run(AsyncRetryScheduler.RetryPolicy.forConstant(3, 0.01f), () -> {
            runs.incrementAndGet();
            return CompletableFuture.completedFuture(Either.<AsyncRetryScheduler.Action, String>left(AsyncRetryScheduler.Action.forTryAgain()));
        });

        assertEquals(Optional.empty(), value.get(5, TimeUnit.SECONDS));
        assertEquals(3, runs.get());
    }

    @Test
    public void orderStatusParsesStatusCodesAndIds() throws Exception {
        // Status codes are 1-based, so 2 is the second Status constant, DONE; an order_id of 0
        // still gives a present id, so presence follows the key and not a non-zero value.
        final var done = Server.OrderStatusInfo.parse(new JSONObject("{\"invoices_data\":[{\"invoice_id\":7,\"status\":2,\"order_id\":0}]}")).getRight();
        assertEquals(InvoicesDataResponse.Status.DONE, done.getStatus());
        assertEquals(7, done.getInvoiceId());
        assertEquals(Optional.of(0L), done.getCompletedOrderId());

        // The highest valid code equals the number of constants, so this check follows the enum's
        // size.
        final var last = InvoicesDataResponse.Status.values().length;
        assertEquals(InvoicesDataResponse.Status.values()[last - 1],
                Server.OrderStatusInfo.parse(new JSONObject("{\"invoices_data\":[{\"invoice_id\":7,\"status\":" + last + "}]}")).getRight().getStatus());
        // Without an order_id key, the completed order id is empty.
        assertFalse(Server.OrderStatusInfo.parse(new JSONObject("{\"invoices_data\":[{\"invoice_id\":7,\"status\":1}]}")).getRight().getCompletedOrderId().isPresent());

        // Code 0, code last + 1 and a missing invoice_id each come back as a Left rather than
        // being thrown.
        for (final var invalid : new String[]{"{\"invoice_id\":7,\"status\":0}", "{\"invoice_id\":7,\"status\":" + (last + 1) + "}", "{\"status\":1}"}) {
            assertTrue(invalid, Server.OrderStatusInfo.parse(new JSONObject("{\"invoices_data\":[" + invalid + "]}")).isLeft());
        }
        // An empty invoices_data array also gives a Left, so a reply must hold an invoice.
        assertTrue(Server.OrderStatusInfo.parse(new JSONObject("{\"invoices_data\":[]}")).isLeft());
    }
}
