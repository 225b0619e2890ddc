package com.privonor.android.mobile;

import java.util.Optional;

/**
 * A string that is never null or empty. Its toString is the string itself.
 */
public final class NonEmptyString {
    private final String value;

    private NonEmptyString(String value) {
        this.value = value;
    }

    public static Optional<NonEmptyString> of(String value) {
        return Optional.ofNullable(value).filter(v -> !v.isEmpty()).map(NonEmptyString::new);
    }

    @Override
    public String toString() {
        return value;
    }
}
