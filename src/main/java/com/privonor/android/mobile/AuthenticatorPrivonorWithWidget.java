/*
 * Authenticates through the login widget, trying a silent login first and falling back to the
 * interactive one. Expiry and refresh behaviour come from the OAuth2 base class, because they are
 * not overridden here.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithWidget extends IAuthenticatorPrivonorWithOAuth2 {
    private final LoginPrivonorWidget.Args loginArgs;

    AuthenticatorPrivonorWithWidget(Config.Integration.Privonor.Authentication.ForWidget forWidget) {
        // The arguments are built once in the constructor, and a missing locale is passed on as
        // null.
        loginArgs = new LoginPrivonorWidget.Args(
            forWidget.loginUuid,
            forWidget.oauth2ClientId,
            forWidget.getLocale().orElse(null),
            LoginPrivonorWidget.OpenMode.SilentWithInteractiveFallback
        );
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(Context context, ThreadPool threadPool) {
        // The widget's Error becomes a BillingResult and its LoginInfo is reduced to its token,
        // both on the thread pool's executor.
        final var loginFuture = LoginPrivonorWidget.startInternal(context, loginArgs);
        return
            FutureUtils
                .mapBoth(loginFuture,
                    Error::toBillingResult,
                    LoginPrivonorWidget.LoginInfo::getToken,
                    threadPool.getExecutorService()
                );
    }
}
