/*
 * Authenticates by requesting a JWT from the server for a device-level identity, with no user
 * login. The identity is created on the first request, as a random UUID or the native device id
 * depending on the configured method, and is reused by this instance for later requests. Tokens
 * are never reported as expired and no refresh token is offered; if refreshAuthToken is called
 * anyway, it requests a new JWT with the same identity. The server outcome is converted to a
 * BillingResult or AuthToken on the thread pool's executor.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

final class AuthenticatorPrivonorWithAutoJWT extends IAuthenticator {
    private final LoginUuid loginUuid;
    private final boolean forceLogoutExistingJWTs;
    private final IdentityHolder identityHolder;

    AuthenticatorPrivonorWithAutoJWT(Config.Integration.Privonor.Authentication.ForAutoJWT forAutoJWT) {
        this.loginUuid = forAutoJWT.loginUuid;
        this.forceLogoutExistingJWTs = forAutoJWT.forceLogoutExistingJWTs;
        this.identityHolder = new IdentityHolder(forAutoJWT.method);
    }

    @Override
    public boolean hasAuthTokenExpired(AuthToken authToken) {
        return false;
    }

    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken) {
        // No refresh token is offered; refreshAuthToken ignores its argument and repeats the full
        // JWT request.
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> authenticate(Context context, ThreadPool threadPool) {
        return authenticateImpl(context, threadPool);
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(AuthRefreshToken authRefreshToken, Context context, ThreadPool threadPool) {
        return authenticateImpl(context, threadPool);
    }

    private CompletableFuture<Either<BillingResult, AuthToken>> authenticateImpl(Context context, ThreadPool threadPool) {
        // The identity result is wrapped in an already-completed future so that a failed identity
        // creation and a failed server request both arrive as a left Error. mapBoth then turns
        // that Error into a BillingResult.
        return
            FutureUtils
                .flatMapRight(
                    CompletableFuture.completedFuture(identityHolder.getIdentity(context)),
                    identity -> Server.requestJWTAsync(
                        identity,
                        loginUuid,
                        forceLogoutExistingJWTs,
                        null,
                        threadPool
                    ),
                    threadPool.getExecutorService())
                .thenApplyAsync(either -> either.mapBoth(Error::toBillingResult, JWT::toAuthToken), threadPool.getExecutorService());
    }

    private static final class IdentityHolder {
        private final Config.Integration.Privonor.Authentication.ForAutoJWT.Method method;
        /**
         * Volatile so that the unlocked first read in getIdentity sees an identity fully published
         * by another thread.
         */
        private volatile RequestJWTIdentity identity;

        public IdentityHolder(Config.Integration.Privonor.Authentication.ForAutoJWT.Method method) {
            this.method = method;
        }

        private static Either<Error, RequestJWTIdentity> createIdentity(Context context, Config.Integration.Privonor.Authentication.ForAutoJWT.Method method) {
            return
                switch (method) {
                    case RANDOM_UUID -> RequestJWTIdentity.withUuid();
                    case NATIVE_DEVICE_ID -> RequestJWTIdentity.withDeviceId(context);
                    // Any method value not handled above becomes a Left error rather than an
                    // exception.
                    default -> Either.left(Error.forMessage("Unknown JWT method: " + method));
                };
        }

        // Lazily creates the identity once, using double-checked locking.
        public Either<Error, RequestJWTIdentity> getIdentity(Context context) {
            final var current = identity;
            if (current != null) {
                return Either.right(current);
            }
            synchronized (this) {
                final var currentLocked = identity;
                if (currentLocked != null) {
                    return Either.right(currentLocked);
                }
                Logger.debug("AutoJWT method: " + method);
                final var either = createIdentity(context, method);
                // A failed creation stores null, so the next call tries again rather than caching
                // the error; only a successful identity is kept.
                identity = either.getRightOr(null);
                return either;
            }
        }
    }
}
