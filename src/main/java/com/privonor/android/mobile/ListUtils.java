/*
 * Joins list items into one comma-separated string, converting each item with the given function.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

final class ListUtils {
    private ListUtils() {
    }

    public static <T> String reduceToString(List<T> list, Function<? super T, String> toString) {
        // For example, [1, 2, 3] with String::valueOf gives "1, 2, 3".
        return list.stream().map(toString).collect(Collectors.joining(", "));
    }
}
