package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Obtains and renews the auth token of one Config.Integration.Privonor.Authentication.
 */
abstract class IAuthenticator {
    public abstract boolean hasAuthTokenExpired(AuthToken authToken);

    /**
     * The refresh token to renew this auth token with, or empty when it must be obtained anew
     * through authenticate.
     */
    public abstract Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken);

    public abstract CompletableFuture<Either<BillingResult, AuthToken>> authenticate(Context context, ThreadPool threadPool);

    public abstract CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(AuthRefreshToken authRefreshToken, Context context, ThreadPool threadPool);
}
