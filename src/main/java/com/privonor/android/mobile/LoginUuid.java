package com.privonor.android.mobile;

import java.util.UUID;

/**
 * The id of a login project. Its toString is the UUID's canonical form.
 */
public final class LoginUuid {
    private final UUID value;

    private LoginUuid(UUID value) {
        this.value = value;
    }

    public static LoginUuid of(UUID value) {
        return new LoginUuid(value);
    }

    /**
     * Text that is not a UUID gives a Left.
     */
    public static Either<Error, LoginUuid> fromString(String value) {
        try {
            return Either.right(new LoginUuid(UUID.fromString(value)));
        } catch (Exception e) {
            return Either.left(Error.forThrowable("Invalid login UUID: " + value, e));
        }
    }

    public UUID toUuid() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
