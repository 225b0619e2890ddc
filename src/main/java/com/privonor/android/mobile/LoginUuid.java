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

    public UUID toUuid() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
