/*
 * Authenticates with a JWT fixed in the configuration. Both authenticate and refreshAuthToken
 * return that same token as an already-completed right, without using the context or the thread
 * pool. The token is never reported as expired, and no refresh token is offered.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithJWT extends IAuthenticator {
    private final JWT jwt;

    AuthenticatorPrivonorWithJWT(Config.Integration.Privonor.Authentication.ForJWT forJWT) {
        this.jwt = forJWT.jwt;
    }

    @Override
    public boolean hasAuthTokenExpired(AuthToken authToken) {
        return false;
    }

    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(Context context, ThreadPool threadPool) {
        return
            authenticateImpl(context);
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(AuthRefreshToken authRefreshToken, Context context, ThreadPool threadPool) {
        return
            authenticateImpl(context);
    }

    private CompletableFuture<Either<BillingResult, AuthToken>> authenticateImpl(Context context) {
        // The future is already complete, so dependent stages that are not async may run on the
        // calling thread.
        return FutureUtils.completedAsRight(jwt.toAuthToken());
    }
}
