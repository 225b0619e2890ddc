/*
 * Reads a purchase record from JSON into an immutable value with one product, an acknowledgement
 * flag and account identifiers. The numeric order id doubles as the purchase token and is rendered
 * as decimal text.
 */
package com.privonor.android.mobile;

import java.util.List;

import org.json.JSONObject;

/**
 * A paid order. Its purchase token is the order id.
 */
public final class Purchase {
    private final long orderId;
    private final String productId;
    private final boolean acknowledged;
    private final AccountIdentifiers accountIdentifiers;

    private Purchase(long orderId, String productId, boolean acknowledged, AccountIdentifiers accountIdentifiers) {
        this.orderId = orderId;
        this.productId = productId;
        this.acknowledged = acknowledged;
        this.accountIdentifiers = accountIdentifiers;
    }

    /**
     * A purchase without an order id gives a Left.
     */
    static Either<Error, Purchase> fromJson(JSONObject json) {
        // A missing or non-numeric order_id yields the -1 default and is rejected, as is any
        // negative id. Only ids of 0 or more pass.
        final long orderId = json.optLong("order_id", -1);
        if (orderId < 0) {
            return Either.left(Error.forMessage("Missing or invalid `order_id`."));
        }
        return Either.right(new Purchase(
                orderId,
                json.optString("sku"),
                json.optBoolean("acknowledged"),
                new AccountIdentifiers(json.optString("obfuscated_account_id", null), json.optString("obfuscated_profile_id", null))
        ));
    }

    public String getPurchaseToken() {
        return String.valueOf(orderId);
    }

    public List<String> getProducts() {
        // Always a single-element list. List.of throws on null, but optString never returns null
        // here.
        return List.of(productId);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    @Override
    public String toString() {
        return "Purchase(token=" + getPurchaseToken() + ", products=" + getProducts() + ", acknowledged=" + acknowledged + ")";
    }
}
