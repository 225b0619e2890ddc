/*
 * Turns the integration named in the config into a billing client implementation. The result is a
 * future of Either whose Left is the BillingResult explaining why no client could be built. The
 * public entry reads the config's integration and hands it to the recursive create, which
 * dispatches on its kind. Auto walks its list through createFirst, which calls create again for
 * each entry it tries. A Privonor integration yields a client at once, with an authenticator
 * matched to its kind of authentication.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Builds the billing client implementation that the config's integration asks for.
 */
final class BillingClientFactory {
    private BillingClientFactory() {
    }

    static CompletableFuture<Either<BillingResult, IBillingClientImpl>> create(BillingClientImplArgs args) {
        return create(args, args.config.getIntegration());
    }

    /**
     * Auto tries its allowed integrations in order and takes the first that builds. Google Play's
     * billing library is not in this build, so GooglePlay builds its alternative integration.
     */
    private static CompletableFuture<Either<BillingResult, IBillingClientImpl>> create(BillingClientImplArgs args, Config.Integration integration) {
        return integration.fold(
                auto -> createFirst(args, auto.getAllowedIntegrations()),
                privonor -> FutureUtils.completedAsRight(new BillingClientImplPrivonor(
                        args,
                        privonor.getAuthentication().projectId,
                        makeAuthenticator(privonor.getAuthentication())
                )),
                googlePlay -> create(args, googlePlay.getAlternativeIntegration())
        );
    }

    private static CompletableFuture<Either<BillingResult, IBillingClientImpl>> createFirst(BillingClientImplArgs args, List<Config.Integration> integrations) {
        // An empty Auto list is a configuration error, not an empty success.
        if (integrations.isEmpty()) {
            return FutureUtils.completedAsLeft(BillingResult.create(
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "The Auto integration has no allowed integration."
            ));
        }
        // Stops at the first Right; on Left it tries the rest, and the last entry's result,
        // success or failure, is returned as is. With [A, B] where both fail, B's error is
        // reported and A's is dropped.
        return create(args, integrations.get(0)).thenCompose(either -> either.isRight() || integrations.size() == 1
                ? CompletableFuture.completedFuture(either)
                : createFirst(args, integrations.subList(1, integrations.size())));
    }

    private static IAuthenticator makeAuthenticator(Config.Integration.Privonor.Authentication authentication) {
        // One authenticator per kind of authentication, in the order of the fold's branches; each
        // is given the settings of its kind.
        return authentication.<IAuthenticator>fold(
                AuthenticatorPrivonorWithOAuth2::new,
                AuthenticatorPrivonorWithJWT::new,
                AuthenticatorPrivonorWithAutoJWT::new,
                AuthenticatorPrivonorWithWidget::new
        );
    }
}
