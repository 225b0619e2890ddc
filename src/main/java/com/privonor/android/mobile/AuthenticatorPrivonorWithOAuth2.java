/*
 * Answers authenticate by initialising the login SDK with a config built from the OAuth2 settings.
 * This runs on every call, before the token is read. It then returns an already-completed future
 * holding the current token, or its error as a BillingResult; nothing waits for a sign-in.
 */
package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.login.XLogin;

import java.util.concurrent.CompletableFuture;

/**
 * Hands out the token of the user's sign-in through the login SDK.
 */
final class AuthenticatorPrivonorWithOAuth2 extends IAuthenticatorPrivonorWithOAuth2 {
    private final Config.Integration.Privonor.Authentication.ForOAuth2 forOAuth2;

    AuthenticatorPrivonorWithOAuth2(Config.Integration.Privonor.Authentication.ForOAuth2 forOAuth2) {
        this.forOAuth2 = forOAuth2;
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(Context context, ThreadPool threadPool) {
        XLogin.init(context, AuthUtilsPrivonor.makeLoginConfig(forOAuth2));
        return CompletableFuture.completedFuture(AuthUtilsPrivonor.getCurrentAuthToken().mapLeft(Error::toBillingResult));
    }
}
