/*
 * Parses decimal strings, including string fields of a JSON object, into BigDecimal values wrapped
 * in Either. It also converts units to micros by multiplying by one million.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONObject;

final class BigDecimalUtils {
    public static Either<Error, BigDecimal> fromJsonString(JSONObject jsonObject, String key) {
        // A missing key yields the empty default, which fromString turns into a Left rather than
        // zero.
        return fromString(jsonObject.optString(key, ""));
    }
    public static Either<Error, Long> fromJsonStringAsLong(JSONObject jsonObject, String key) {
        // longValue drops any fraction, so "12.9" gives 12. For values outside the long range it
        // keeps only the low-order 64 bits.
        return fromJsonString(jsonObject, key).mapRight(BigDecimal::longValue);
    }

    public static Either<Error, BigDecimal> fromString(String string) {
        if (TextUtils.isEmpty(string)) {
            return Either.left(Error.forMessage("Cannot create a big decimal from an empty or null string"));
        } else {
            try {
                // A format error such as "1,5" or "abc" is caught and returned as a Left that
                // carries the original string.
                return Either.right(new BigDecimal(string));
            } catch (Exception e) {
                return Either.left(Error.forThrowable(String.format(Locale.getDefault(),"Failed to create a big decimal from a string: %s", string), e));
            }
        }
    }
    public static BigDecimal micro() {
        return Internal.BIG_DECIMAL_MICRO;
    }
    public static BigDecimal toMicros(BigDecimal bigDecimal) {
        // The product's scale is the sum of the two scales. For example, 1.99 (scale 2) times this
        // constant (scale -6) gives 199 with scale -4, which toString prints as 1.99E+6; use
        // toPlainString or longValue for a plain number.
        return bigDecimal.multiply(micro());
    }
    /**
     * This nested holder is initialised the first time micro() reads the constant.
     */
    private static final class Internal {
        // 1e6: the number of micros in one unit.
        public static final BigDecimal BIG_DECIMAL_MICRO = BigDecimal.valueOf(1L, -6);
    }
}
