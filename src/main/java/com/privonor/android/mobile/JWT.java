package com.privonor.android.mobile;

import java.util.regex.Pattern;

/**
 * A JSON Web Token: three base64url parts joined by dots (the signature may be empty).
 */
public final class JWT {
    private static final Pattern FORMAT = Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");
    private final NonEmptyString value;

    private JWT(NonEmptyString value) {
        this.value = value;
    }

    /**
     * An empty or malformed token gives a Left.
     */
    public static Either<Error, JWT> parse(String token) {
        return Either.ofOptional(
                NonEmptyString.of(token)
                        .filter(t -> FORMAT.matcher(t.toString()).matches())
                        .map(JWT::new),
                () -> Error.forMessage("Invalid JWT: '" + token + "'")
        );
    }

    AuthToken toAuthToken() {
        return AuthToken.of(value);
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
