/*
 * Bridges configuration and the login library: it builds an OAuth login config from a login UUID
 * and a client id, and reads the library's current token as an AuthToken or an Error.
 */
package com.privonor.android.mobile;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;

import java.util.Optional;

final class AuthUtilsPrivonor {
    public static LoginConfig makeLoginConfig(Config.Integration.Privonor.Authentication.ForOAuth2 forOAuth2) {
        return makeLoginConfig(forOAuth2.loginUuid, forOAuth2.oauth2ClientId);
    }
    public static LoginConfig makeLoginConfig(LoginUuid loginUuid, OAuth2ClientId clientId) {
        return new LoginConfig.OauthBuilder()
            .setProjectId(loginUuid.toString())
            .setOauthClientId(clientId.toInteger())
            .build();
    }
    /**
     * Left when the library returns null, when it reports the token as expired, or when
     * NonEmptyString::of returns empty. Expiry is asked of the library rather than read from the
     * token string.
     */
    public static Either<Error, AuthToken> getCurrentAuthToken() {
        return
            Either.ofOptional(
                Optional
                  .ofNullable(XLogin.getToken())
                  .filter(x -> !XLogin.isTokenExpired())
                  .flatMap(NonEmptyString::of)
                  .map(AuthToken::of),
                () -> Error.forMessage("Privonor current authentication token is either expired or not available.")
            );
    }
}
