/*
 * Checks the round trip of WebUtils.openUrl. The caller's activity starts ProxyActivity, which
 * opens the page in an ACTION_VIEW intent with the query params appended. The outcome reaches the
 * result callback once the proxy either gets a redirect intent or is resumed without one. A
 * context that is not an Activity goes to the error callback instead.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.awaitValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebUtilsTest {
    private static final List<WebUtils.QueryParam> PARAMS = List.of(
            WebUtils.QueryParam.create("a", "1").getRight(),
            WebUtils.QueryParam.create("b", "two words").getRight());

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Wrapped in an Optional so that a null result becomes empty and stays distinct from getNow's
     * null, which means not yet completed.
     */
    private final CompletableFuture<Optional<WebUtils.QueryResult>> completed = new CompletableFuture<>();

    private ActivityController<ProxyActivity> openPage() {
        WebUtils.openUrl(activity, "https://example.com/page?x=0", PARAMS, result -> completed.complete(Optional.ofNullable(result)), null);
        // openUrl only starts the proxy, so the test builds the started intent into a real
        // ProxyActivity whose lifecycle it can then drive.
        final var proxy = Robolectric.buildActivity(ProxyActivity.class, awaitValue(() -> shadowOf(activity).getNextStartedActivity())).setup();
        final Intent view = shadowOf(proxy.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The params follow the URL's own query in list order, and the space is percent-encoded as
        // %20.
        assertEquals("https://example.com/page?x=0&a=1&b=two%20words", view.getData().toString());
        return proxy;
    }

    @Test
    public void redirectBackCompletesWithItsCodeAndData() {
        final var proxy = openPage();
        final var redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("app://done?status=ok"));

        // The redirect arrives as a new intent on the running proxy, which completes with
        // RESULT_OK and this very Intent, then finishes.
        proxy.newIntent(redirect);

        final var result = awaitValue(() -> completed.getNow(null)).get();
        assertEquals(Activity.RESULT_OK, result.getCode());
        assertSame(redirect, result.getData());
        assertTrue(proxy.get().isFinishing());
    }

    @Test
    public void comingBackWithoutARedirectCompletesWithNull() {
        // A pause and resume with no new intent completes the callback with null, which shows up
        // here as an empty Optional.
        openPage().pause().resume();

        assertEquals(Optional.empty(), awaitValue(() -> completed.getNow(null)));
    }

    @Test
    public void aContextThatIsNotAnActivityReachesOnError() {
        final var error = new CompletableFuture<Error>();

        // The application context is not an Activity, so openUrl reports an Error naming the URL
        // and params, and the result callback is never called.
        WebUtils.openUrl(RuntimeEnvironment.getApplication(), "https://example.com/page", PARAMS, result -> completed.complete(Optional.empty()), error::complete);

        final var message = awaitValue(() -> error.getNow(null)).toString();
        assertTrue(message, message.startsWith("Failed to open an URL (url='https://example.com/page', query_params=[a=1, b=two words])"));
        assertNull(completed.getNow(null));
    }
}
