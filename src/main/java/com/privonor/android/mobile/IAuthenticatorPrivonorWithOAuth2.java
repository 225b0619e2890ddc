package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.login.XLogin;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The token comes from the login SDK, which decides when it has expired; an expired token is
 * obtained anew through authenticate.
 */
abstract class IAuthenticatorPrivonorWithOAuth2 extends IAuthenticator {
    @Override
    public boolean hasAuthTokenExpired(AuthToken authToken) {
        return XLogin.isTokenExpired();
    }

    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(AuthRefreshToken authRefreshToken, Context context, ThreadPool threadPool) {
        return authenticate(context, threadPool);
    }
}
