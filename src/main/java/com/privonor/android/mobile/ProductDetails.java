/*
 * Builds product entries from store catalog JSON. fromJson reads one catalog item and requires a
 * price object with a parsable amount. It nests a one-time offer holding that amount, its currency
 * and the item's sku as the offer token. The offer formats the price for the device locale and
 * converts the amount to micros.
 */
package com.privonor.android.mobile;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A catalog item as the billing flow takes it.
 */
public final class ProductDetails {
    private final String productId;
    private final String name;
    private final String productType;
    private final String packageDisplayName;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    private ProductDetails(String productId, String name, String productType, String packageDisplayName, OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        this.productId = productId;
        this.name = name;
        this.productType = productType;
        this.packageDisplayName = packageDisplayName;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    /**
     * Reads one item of the store's catalog. The item's sku is also its offer token.
     */
    static Either<Error, ProductDetails> fromJson(JSONObject item, String packageDisplayName) {
        final var price = item.optJSONObject("price");
        // An item with no price object fails before any other field is read. The sku in the
        // message is empty when the item has none.
        if (price == null) {
            return Either.left(Error.forMessage("Missing `price` of item " + item.optString("sku")));
        }
        // A Left from parsing the amount passes through unchanged, and then no ProductDetails is
        // built.
        return BigDecimalUtils.fromJsonString(price, "amount").mapRight(amount -> new ProductDetails(
                item.optString("sku"),
                item.optString("name"),
                item.optString("type", BillingClient.ProductType.INAPP),
                packageDisplayName,
                new OneTimePurchaseOfferDetails(amount, price.optString("currency"), item.optString("sku"))
        ));
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getProductType() {
        return productType;
    }

    public String getPackageDisplayName() {
        return packageDisplayName;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final BigDecimal amount;
        private final String priceCurrencyCode;
        private final String offerIdToken;

        private OneTimePurchaseOfferDetails(BigDecimal amount, String priceCurrencyCode, String offerIdToken) {
            this.amount = amount;
            this.priceCurrencyCode = priceCurrencyCode;
            this.offerIdToken = offerIdToken;
        }

        /**
         * The price in the device's locale, such as "$1.99".
         */
        public String getFormattedPrice() {
            // Symbols and grouping follow the default locale, while the currency comes from the
            // item. For example, amount 1.99 in USD under en-US gives "$1.99".
            final var format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            // Currency.getInstance throws IllegalArgumentException when priceCurrencyCode is not a
            // known ISO 4217 code.
            format.setCurrency(Currency.getInstance(priceCurrencyCode));
            return format.format(amount);
        }

        public long getPriceAmountMicros() {
            // longValue drops any fractional part, and for a value beyond the long range it keeps
            // only the low-order 64 bits.
            return BigDecimalUtils.toMicros(amount).longValue();
        }

        public String getOfferIdToken() {
            return offerIdToken;
        }
    }
}
