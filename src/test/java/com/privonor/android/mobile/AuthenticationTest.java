/*
 * Runs BillingClient connections against a local test server under Robolectric for each way of
 * obtaining an auth token: a fixed JWT, an automatic device or random-id login, an OAuth2 token
 * from the login SDK, and a login widget whose redirect carries the token. setUp starts the server
 * and an activity and clears the XLogin sign-in. The helpers connect, read the token or decode its
 * subject, and drive the widget's proxy activity step by step.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.LOGIN;
import static com.privonor.android.mobile.TestSupport.PROJECT;
import static com.privonor.android.mobile.TestSupport.await;
import static com.privonor.android.mobile.TestSupport.awaitValue;
import static com.privonor.android.mobile.TestSupport.config;
import static com.privonor.android.mobile.TestSupport.connected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.privonor.android.login.XLogin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * The id 42 must come back as the widget page's client_id parameter in openLoginWidget.
     */
    private static final OAuth2ClientId CLIENT = OAuth2ClientId.of(42);
    private BillingServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // XLogin keeps its sign-in statically, so it is cleared before every test; otherwise a
        // token from an earlier OAuth2 test would leak into this one.
        XLogin.signIn(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BillingClient client(Config.Integration.Privonor.Authentication authentication) {
        // The client is built but not connected, so a test can watch startConnection fail or
        // succeed. The purchase listener ignores all updates.
        return BillingClient.newBuilder(activity).setConfig(config(authentication)).setListener((r, p) -> { }).build();
    }

    private static BillingResult connect(BillingClient client) {
        return await((CompletableFuture<BillingResult> f) -> client.startConnection(f::complete));
    }

    private static String token(BillingClient client) {
        return await((CompletableFuture<String> f) -> client.getAuthenticationToken((result, token) -> f.complete(token)));
    }

    private static String subject(String jwt) throws Exception {
        // Splits the JWT on dots, Base64url-decodes the middle (payload) segment as UTF-8 JSON,
        // and returns its "sub" claim.
        return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8)).getString("sub");
    }

    /** A signed-in user's JWT, as the login service issues it. */
    private static String jwtExpiringIn(long seconds) {
        final var encoder = Base64.getUrlEncoder().withoutPadding();
        // exp is in epoch seconds, so a negative argument makes an already expired token. For
        // example, -1 puts exp one second before now.
        final var payload = "{\"sub\":\"user-1\",\"exp\":" + (System.currentTimeMillis() / 1000 + seconds) + "}";
        // The header declares no algorithm, and the third segment is a fixed string, so the token
        // is never checked against a real signature.
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "." + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    private void setAndroidId(String androidId) {
        // RequestJWTIdentity.withDeviceId reads this same Settings.Secure.ANDROID_ID entry, so
        // this controls which device id the client sends.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void jwtHandsOutTheConfiguredToken() {
        final var jwt = JWT.parse("aGVhZGVy.cGF5bG9hZA.c2ln").getRight();

        // In forJWT mode the client must hand back the configured token string unchanged.
        assertEquals("aGVhZGVy.cGF5bG9hZA.c2ln", token(connected(activity, config(Config.Integration.Privonor.Authentication.forJWT(PROJECT, jwt)), (r, p) -> { })));
        // Both an empty string and a string with no dot-separated segments must parse to Left.
        assertTrue(JWT.parse("").isLeft());
        assertTrue(JWT.parse("not a jwt").isLeft());
    }

    @Test
    public void autoJwtLogsTheDeviceOrARandomIdIn() throws Exception {
        setAndroidId("device-1");
        final var byDevice = connected(activity, config(Config.Integration.Privonor.Authentication.forAutoJWT(PROJECT, LOGIN)), (r, p) -> { });
        final var byUuid = connected(activity, config(Config.Integration.Privonor.Authentication.forAutoJWT(
                PROJECT, LOGIN, Config.Integration.Privonor.Authentication.ForAutoJWT.Method.RANDOM_UUID, false)), (r, p) -> { });

        assertEquals("device-1", subject(token(byDevice)));
        assertNotEquals("device-1", subject(token(byUuid)));
    }

    @Test
    public void forcedLogoutRefusesTheDevicesEarlierTokens() {
        setAndroidId("device-2");
        // Both clients log in with the same device id and the flag set to true. The second login
        // makes the server reject the first client's token, which the query below shows as
        // code=401.
        final var authentication = Config.Integration.Privonor.Authentication.forAutoJWT(
                PROJECT, LOGIN, Config.Integration.Privonor.Authentication.ForAutoJWT.Method.NATIVE_DEVICE_ID, true);
        final var first = connected(activity, config(authentication), (r, p) -> { });
        final var second = connected(activity, config(authentication), (r, p) -> { });
        final var params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

        final BillingResult refused = await(f -> first.queryPurchasesAsync(params, (result, purchases) -> f.complete(result)));
        final BillingResult accepted = await(f -> second.queryPurchasesAsync(params, (result, purchases) -> f.complete(result)));

        assertEquals(BillingClient.BillingResponseCode.ERROR, refused.getResponseCode());
        assertTrue(refused.getDebugMessage(), refused.getDebugMessage().contains("code=401"));
        assertEquals(BillingClient.BillingResponseCode.OK, accepted.getResponseCode());
    }

    @Test
    public void autoJwtFailsWithoutADeviceIdOrWhenTheServerRefuses() {
        final var client = client(Config.Integration.Privonor.Authentication.forAutoJWT(PROJECT, LOGIN));
        // No Android id has been set yet, so withDeviceId finds an empty value and fails before
        // any request is sent.
        final var noDeviceId = connect(client);
        // Three spaces are not empty to TextUtils.isEmpty, which only checks null or zero length.
        // The id therefore reaches the server, which answers 400.
        setAndroidId("   ");
        final var refused = connect(client);

        assertEquals(BillingClient.BillingResponseCode.ERROR, noDeviceId.getResponseCode());
        assertTrue(noDeviceId.getDebugMessage().contains("Android id"));
        assertTrue(refused.getDebugMessage(), refused.getDebugMessage().contains("JWT request failed (code=400)"));
        // After a failed connect the client falls back to DISCONNECTED rather than staying in a
        // connecting state.
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, client.getConnectionState());
    }

    @Test
    public void oauth2TakesTheLoginSdksValidToken() {
        final var authentication = Config.Integration.Privonor.Authentication.forOAuth2(PROJECT, LOGIN, CLIENT);
        final var client = client(authentication);
        // Nobody is signed in to XLogin at this point, so the connection must fail. An expired
        // token must fail too, with its own message.
        assertEquals(BillingClient.BillingResponseCode.ERROR, connect(client).getResponseCode());
        XLogin.signIn(jwtExpiringIn(-1));
        assertTrue(connect(client).getDebugMessage().contains("expired or not available"));

        final var valid = jwtExpiringIn(60);
        XLogin.signIn(valid);
        assertEquals(BillingClient.BillingResponseCode.OK, connect(client).getResponseCode());
        // The client must pass on the login SDK's token exactly as it was signed in.
        assertEquals(valid, token(client));
    }

    /**
     * startConnection makes the host activity start ProxyActivity. awaitValue polls until that
     * intent appears, and the proxy then opens the widget page, whose query must carry the login
     * id, client id and locale.
     */
    private ActivityController<ProxyActivity> openLoginWidget(BillingClient client, CompletableFuture<BillingResult> connection) {
        client.startConnection(connection::complete);
        final var proxy = Robolectric.buildActivity(ProxyActivity.class, awaitValue(() -> shadowOf(activity).getNextStartedActivity())).setup();
        final Uri page = shadowOf(proxy.get()).getNextStartedActivity().getData();
        assertTrue(page.toString(), page.toString().startsWith(LoginPrivonorWidget.WIDGET_URL));
        assertEquals(LOGIN.toString(), page.getQueryParameter("projectId"));
        assertEquals("42", page.getQueryParameter("client_id"));
        // "en-US" follows from the withLocale(LocaleInfo.of(Locale.US)) that both widget tests
        // configure.
        assertEquals("en-US", page.getQueryParameter("locale"));
        return proxy;
    }

    @Test
    public void widgetReadsTheTokenFromTheLoginPagesRedirect() {
        final var client = client(Config.Integration.Privonor.Authentication.forWidget(PROJECT, LOGIN, CLIENT).withLocale(LocaleInfo.of(Locale.US)));
        final var connection = new CompletableFuture<BillingResult>();
        final var proxy = openLoginWidget(client, connection);

        final var widgetToken = jwtExpiringIn(60);
        // Delivers the login page's redirect to the proxy; the client reads the token from its
        // "token" query parameter.
        proxy.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://login?token=" + widgetToken)));

        assertEquals(BillingClient.BillingResponseCode.OK, awaitValue(() -> connection.getNow(null)).getResponseCode());
        assertEquals(widgetToken, token(client));
        // A second call must return the same token, so it comes from what the client kept and does
        // not start a new login.
        assertEquals(widgetToken, token(client));
    }

    @Test
    public void widgetClosedWithoutATokenFails() {
        final var client = client(Config.Integration.Privonor.Authentication.forWidget(PROJECT, LOGIN, CLIENT).withLocale(LocaleInfo.of(Locale.US)));
        final var connection = new CompletableFuture<BillingResult>();
        final var proxy = openLoginWidget(client, connection);

        // Pausing and resuming without any redirect is the user coming back from the page with no
        // token, which must end the connection with ERROR.
        proxy.pause().resume();

        final var result = awaitValue(() -> connection.getNow(null));
        assertEquals(BillingClient.BillingResponseCode.ERROR, result.getResponseCode());
        assertTrue(result.getDebugMessage().contains("without a token"));
    }
}
