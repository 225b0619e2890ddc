package com.privonor.android.mobile;

import android.content.Context;
import android.content.Intent;

import com.privonor.android.login.XLogin;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

/**
 * Signs the user in through the login widget page.
 */
final class LoginPrivonorWidget {
    static final String WIDGET_URL = "https://login-widget.privonor.com/latest/";

    private LoginPrivonorWidget() {
    }

    enum OpenMode {
        /**
         * The login SDK's current token when it is valid, else the widget page.
         */
        SilentWithInteractiveFallback
    }

    static final class Args {
        final LoginUuid loginUuid;
        final OAuth2ClientId clientId;
        final LocaleInfo locale;
        final OpenMode openMode;

        Args(LoginUuid loginUuid, OAuth2ClientId clientId, LocaleInfo locale, OpenMode openMode) {
            this.loginUuid = loginUuid;
            this.clientId = clientId;
            this.locale = locale;
            this.openMode = openMode;
        }
    }

    static final class LoginInfo {
        private final AuthToken token;

        LoginInfo(AuthToken token) {
            this.token = token;
        }

        public AuthToken getToken() {
            return token;
        }
    }

    /**
     * Opens the widget page with the project, client and locale; its redirect back carries the
     * token, which the login SDK then keeps. Closing the page without one is an error.
     */
    static CompletableFuture<Either<Error, LoginInfo>> startInternal(Context context, Args args) {
        XLogin.init(context, AuthUtilsPrivonor.makeLoginConfig(args.loginUuid, args.clientId));
        final var current = AuthUtilsPrivonor.getCurrentAuthToken();
        if (current.isRight()) {
            return FutureUtils.completedAsRight(new LoginInfo(current.getRight()));
        }
        final var queryParams = new ArrayList<WebUtils.QueryParam>();
        queryParams.add(WebUtils.QueryParam.create(NonEmptyString.of("projectId").get(), args.loginUuid.toString()));
        queryParams.add(WebUtils.QueryParam.create(NonEmptyString.of("client_id").get(), args.clientId.toString()));
        if (args.locale != null) {
            queryParams.add(WebUtils.QueryParam.create(NonEmptyString.of("locale").get(), args.locale.toString()));
        }
        return WebUtils.openUrlInternal(context, WIDGET_URL, queryParams)
                .thenApply(opened -> opened.flatMapRight(result -> Either.ofOptional(
                        result
                                .map(WebUtils.QueryResult::getData)
                                .map(Intent::getData)
                                .map(uri -> uri.getQueryParameter("token"))
                                .flatMap(NonEmptyString::of)
                                .map(token -> {
                                    // The login SDK keeps the token, and tells when it expires.
                                    XLogin.signIn(token.toString());
                                    return new LoginInfo(AuthToken.of(token));
                                }),
                        () -> Error.forMessage("The login widget was closed without a token.")
                )));
    }
}
