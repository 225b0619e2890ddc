/*
 * Optional helpers: build one from a condition, fall back to another, or branch on presence.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class OptionalUtils {
    private OptionalUtils() {
    }

    public static <T> Optional<T> of(boolean condition, Supplier<T> supplier) {
        // The supplier runs only when condition is true, and it must not return null, because
        // Optional.of throws on null.
        return condition ? Optional.of(supplier.get()) : Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> or(Optional<? extends T> optional, Supplier<Optional<? extends T>> other) {
        // The cast is sound because Optional is read-only, so an Optional of a subtype can be
        // viewed as Optional<T>.
        return (Optional<T>) (optional.isPresent() ? optional : other.get());
    }

    public static <T> void voidFold(Optional<T> optional, Consumer<? super T> onPresent, Runnable onEmpty) {
        if (optional.isPresent()) onPresent.accept(optional.get());
        else onEmpty.run();
    }
}
