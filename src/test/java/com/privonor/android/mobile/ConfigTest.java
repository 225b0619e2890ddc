/*
 * Checks that Config and its Integration values behave as immutable. with-methods return new
 * objects and leave the original unchanged, Auto adds an allowed integration only if that instance
 * is not already present, and Authentication.fold calls the callback that matches the variant.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class ConfigTest {
    private static final Config.Integration.Privonor.Authentication JWT_AUTH =
            Config.Integration.Privonor.Authentication.forJWT(ProjectId.of(1), JWT.parse("a.b.c").getRight());

    @Test
    public void withMethodsLeaveTheOriginalUnchanged() {
        final var payments = new ConfigWithoutIntegration.Payments(false);
        final var original = new Config(new ConfigWithoutIntegration.Common(), Config.Integration.forAuto(), payments, new ConfigWithoutIntegration.Analytics());
        final var sandbox = new ConfigWithoutIntegration.Payments(true);
        final var privonor = Config.Integration.forPrivonor(JWT_AUTH);

        final var changed = original.withPayments(p -> sandbox).withIntegration(privonor);

        // The original keeps its own payments and its Auto integration. The unchanged common part
        // is shared by reference between both configs.
        assertSame(payments, original.getPayments());
        assertEquals(Config.Integration.Auto.class, original.getIntegration().getClass());
        assertSame(sandbox, changed.getPayments());
        assertSame(privonor, changed.getIntegration());
        assertSame(original.common, changed.common);
    }

    @Test
    public void autoAddsAnIntegrationOnlyOnceByIdentity() {
        final var privonor = Config.Integration.forPrivonor(JWT_AUTH);
        final var twin = Config.Integration.forPrivonor(JWT_AUTH);
        final var auto = Config.Integration.forAuto().withAllowedIntegration(privonor);

        // Adding the same instance again returns the very same Auto object. An equally built twin
        // is a different instance, so it is appended, and the first Auto's list stays as it was.
        assertSame(auto, auto.withAllowedIntegration(privonor));
        final var withTwin = auto.withAllowedIntegration(twin);
        assertEquals(List.of(privonor, twin), withTwin.getAllowedIntegrations());
        assertEquals(List.of(privonor), auto.getAllowedIntegrations());
    }

    @Test
    public void foldReachesExactlyTheVariantsCallback() {
        final var project = ProjectId.of(1);
        final var login = LoginUuid.of(UUID.randomUUID());
        final var client = OAuth2ClientId.of(2);
        final var calls = new ArrayList<String>();
        // The list follows fold's parameter order (oauth2, jwt, autoJwt, widget), so a variant
        // sent to the wrong callback would change the recorded sequence.
        final List<Config.Integration.Privonor.Authentication> authentications = List.of(
                Config.Integration.Privonor.Authentication.forOAuth2(project, login, client),
                JWT_AUTH,
                Config.Integration.Privonor.Authentication.forAutoJWT(project, login),
                Config.Integration.Privonor.Authentication.forWidget(project, login, client));

        for (final var authentication : authentications) {
            calls.add(authentication.fold(
                    oauth2 -> "oauth2",
                    jwt -> "jwt",
                    autoJwt -> "autoJwt",
                    widget -> "widget"));
        }

        assertEquals(List.of("oauth2", "jwt", "autoJwt", "widget"), calls);
    }
}
