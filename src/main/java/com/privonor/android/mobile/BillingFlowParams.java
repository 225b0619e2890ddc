/*
 * Collects and validates the parameters for launching a purchase flow. Callers fill a Builder with
 * a non-empty list of ProductDetailsParams, optional account and profile ids and a personalisation
 * flag. Code in this package can also add subscription-update details. build() checks that each
 * list entry is non-null and shares the first entry's product type and package display name, then
 * returns a BillingFlowParams with final fields. Each ProductDetailsParams comes from its own
 * Builder, which requires ProductDetails and derives a default offer token from it.
 * Subscription-update data is held as a builder and only validated when the outer build() runs, so
 * its errors surface there.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class BillingFlowParams {
    final boolean isOfferPersonalized;
    /**
     * Empty when no id was set or the id given was empty, because the setter filters empty strings
     * out.
     */
    final Optional<String> maybeObfuscatedAccountId;
    final Optional<String> maybeObfuscatedProfileId;
    /**
     * Holds the builder's own ArrayList copy, which is never empty and whose first element is
     * never null.
     */
    final List<ProductDetailsParams> productDetailsParamsList;
    /**
     * Null when no subscription update was requested; otherwise it has already passed the
     * exactly-one-identifier check.
     */
    final SubscriptionUpdateParams subscriptionUpdateParams;

    BillingFlowParams(boolean isOfferPersonalized, Optional<String> maybeObfuscatedAccountId, Optional<String> maybeObfuscatedProfileId, List<ProductDetailsParams> productDetailsParamsList, SubscriptionUpdateParams subscriptionUpdateParams) {
        this.isOfferPersonalized = isOfferPersonalized;
        this.maybeObfuscatedAccountId = maybeObfuscatedAccountId;
        this.maybeObfuscatedProfileId = maybeObfuscatedProfileId;
        this.productDetailsParamsList = productDetailsParamsList;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder {
        private boolean isOfferPersonalized = false;
        /**
         * Stays empty until setProductDetailsParamsList receives a non-empty list, and while it is
         * empty build() throws.
         */
        private Optional<List<ProductDetailsParams>> maybeProductDetailsParamsList = Optional.empty();
        private Optional<String> maybeObfuscatedAccountId = Optional.empty();
        private Optional<String> maybeObfuscatedProfileId = Optional.empty();
        /**
         * Null until setSubscriptionUpdateParams is called; kept as a builder so validation runs
         * in build() rather than when the value is set.
         */
        private SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder;

        Builder() {
        }

        /**
         * Throws IllegalArgumentException if no list was set, if the first element is null, or if
         * a later element is null or differs from the first in product type or package display
         * name. The first failing element in list order decides the message.
         */
        public BillingFlowParams build() {
            return maybeProductDetailsParamsList
                    .map(productDetailsParamsList -> {
                        // The first element sets the type and package that every other element
                        // must match. A null first element gives an empty Optional and ends in the
                        // else branch. ProductDetailsParams.Builder.build refuses a null
                        // ProductDetails, so a non-null first element always yields a present
                        // value.
                        var productDetails = Optional.ofNullable(productDetailsParamsList.get(0))
                                .map(ProductDetailsParams::getProductDetails);

                        if (productDetails.isPresent()) {
                            var productType = productDetails.get().getProductType();
                            var packageName = productDetails.get().getPackageDisplayName();

                            // Maps each later element to an Error or null, drops the nulls, and
                            // findFirst stops at the first problem. Example: types [A, A, B] fail
                            // on the third element with the same-type message.
                            var maybeFirstInvalidParams = productDetailsParamsList.stream()
                                    .skip(1)
                                    .map(params -> {
                                        if (params == null) return Error.forMessage("ProductDetailsParams cannot be null");

                                        var otherProductDetails = params.getProductDetails();

                                        // PLAY_PASS_SUBS entries skip the type comparison but
                                        // still have to match the package name. The exemption
                                        // applies only to later elements: if the first element has
                                        // that type, other types fail.
                                        if (!otherProductDetails.getProductType().equals(BillingClient.ProductType.PLAY_PASS_SUBS)) {
                                            if (!otherProductDetails.getProductType().equals(productType))
                                                return Error.forMessage("All products must have same ProductType");
                                        }

                                        // Checked after the type, so an element that differs in
                                        // both type and package reports only the type message.
                                        if (!otherProductDetails.getPackageDisplayName().equals(packageName)) {
                                            return Error.forMessage("All products must have the same package name");
                                        }

                                        return null;
                                    })
                                    .filter(Objects::nonNull)
                                    .findFirst();

                            if (maybeFirstInvalidParams.isPresent()) {
                                // The Error's toString() becomes the exception message.
                                throw new IllegalArgumentException(maybeFirstInvalidParams.get().toString());
                            }

                            // The subscription builder is built here, so a missing or doubled
                            // old-purchase identifier also throws from build(). Each call to
                            // build() creates a fresh SubscriptionUpdateParams.
                            return new BillingFlowParams(
                                    isOfferPersonalized,
                                    maybeObfuscatedAccountId,
                                    maybeObfuscatedProfileId,
                                    productDetailsParamsList,
                                    subscriptionUpdateParamsBuilder != null ? subscriptionUpdateParamsBuilder.build() : null
                            );
                        } else {
                            throw new IllegalArgumentException("ProductDetailsParams cannot be null");
                        }
                    }).orElseThrow(() -> new IllegalArgumentException("ProductDetailsParams list cannot be empty"));
        }

        public Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            this.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        /**
         * Optional.of throws NullPointerException on null. An empty string clears any earlier id
         * instead of storing it.
         */
        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            maybeObfuscatedAccountId = Optional.of(obfuscatedAccountId)
                    .filter(id -> !TextUtils.isEmpty(id));
            return this;
        }

        /**
         * Same rule as the account id: null throws, and an empty string resets the id to absent.
         */
        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.maybeObfuscatedProfileId = Optional.of(obfuscatedProfileId)
                    .filter(id -> !TextUtils.isEmpty(id));
            return this;
        }

        /**
         * A null list throws NullPointerException. An empty list resets the value to absent, so
         * build() later fails. A non-empty list is copied into a new ArrayList, so later changes
         * to the caller's list do not reach the builder.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            maybeProductDetailsParamsList = Optional.of(productDetailsParamsList)
                    .filter(list -> !list.isEmpty())
                    .map(ArrayList::new);
            return this;
        }

        /**
         * Copies the given params' three values into a fresh builder, replacing any earlier one.
         */
        Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) {
            subscriptionUpdateParamsBuilder = new SubscriptionUpdateParams.Builder(params);
            return this;
        }
    }

    public final static class ProductDetailsParams {
        private final ProductDetails productDetails;
        private final String offerToken;
        private final String customPayload;
        private final String externalTransactionId;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken, String customPayload, String externalTransactionId) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
            this.customPayload = customPayload;
            this.externalTransactionId = externalTransactionId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getCustomPayload() {
            return customPayload;
        }

        /**
         * Empty when setExternalTransactionId was never called or was given null.
         */
        Optional<String> getExternalTransactionId() {
            return Optional.ofNullable(externalTransactionId);
        }

        public String getOfferToken() {
            return offerToken;
        }

        public ProductDetails getProductDetails() {
            return productDetails;
        }

        public final static class Builder {
            private ProductDetails productDetails = null;
            private String offerToken = null;
            private String customPayload = null;
            private String externalTransactionId = null;

            private Builder() {
            }

            /**
             * An unset or blank offer token is stored as "", so getOfferToken never returns null.
             * customPayload and externalTransactionId stay null if unset.
             */
            public ProductDetailsParams build() throws IllegalArgumentException {
                if (productDetails == null) {
                    throw new IllegalArgumentException(
                        "ProductDetails is required for constructing ProductDetailsParams"
                    );
                }

                return new ProductDetailsParams(
                        productDetails,
                        offerToken == null ? "" : offerToken,
                        customPayload,
                        externalTransactionId
                );
            }

            public Builder setCustomPayload(String customPayload) {
                this.customPayload = customPayload;
                return this;
            }

            Builder setExternalTransactionId(String externalTransactionId) {
                this.externalTransactionId = externalTransactionId;
                return this;
            }

            /**
             * Trims the token and treats a blank result as unset. For example, "  abc " becomes
             * "abc", while "   " becomes null and then "" after build().
             */
            public Builder setOfferToken(String offerToken) {
                this.offerToken = Optional.ofNullable(offerToken)
                        .map(String::trim)
                        .filter(t -> !TextUtils.isEmpty(t))
                        .orElse(null);
                return this;
            }

            /**
             * Replaces any offer token set earlier with the one-time offer's id token, or with
             * null when there is no one-time offer. To keep a custom token, call setOfferToken
             * after this method. A null argument throws NullPointerException at the
             * getOneTimePurchaseOfferDetails call.
             */
            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return setOfferToken(Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails())
                        .flatMap(
                                details -> Optional.of(details.getOfferIdToken())
                                        .filter(t -> !TextUtils.isEmpty(t))
                        )
                        .orElse(null));
            }
        }
    }

    static final class SubscriptionUpdateParams {
        private final Optional<String> maybeOldPurchaseToken;
        private final Optional<String> maybeOriginalExternalTransactionId;
        /**
         * One of the ReplacementMode values; UNKNOWN_REPLACEMENT_MODE unless set.
         */
        private final int subscriptionReplacementMode;

        private SubscriptionUpdateParams(Optional<String> maybeOldPurchaseToken, Optional<String> maybeOriginalExternalTransactionId, int subscriptionReplacementMode) {
            this.maybeOldPurchaseToken = maybeOldPurchaseToken;
            this.maybeOriginalExternalTransactionId = maybeOriginalExternalTransactionId;
            this.subscriptionReplacementMode = subscriptionReplacementMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * With SOURCE retention the compiler discards the annotation, so at runtime the modes are
         * plain ints and only the constants below name them.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ReplacementMode {
            int UNKNOWN_REPLACEMENT_MODE = 0;
            int WITH_TIME_PRORATION = 1;
            int CHARGE_PRORATED_PRICE = 2;
            int WITHOUT_PRORATION = 3;
            int CHARGE_FULL_PRICE = 5;
            int DEFERRED = 6;
        }

        public final static class Builder {
            private Optional<String> maybeOldPurchaseToken = Optional.empty();
            private Optional<String> maybeOriginalExternalTransactionId = Optional.empty();
            private int subscriptionReplacementMode = ReplacementMode.UNKNOWN_REPLACEMENT_MODE;

            private Builder() {
            }

            /**
             * Carries over all three values so the outer Builder can rebuild and revalidate them.
             */
            private Builder(SubscriptionUpdateParams params) {
                maybeOldPurchaseToken = params.maybeOldPurchaseToken;
                maybeOriginalExternalTransactionId = params.maybeOriginalExternalTransactionId;
                subscriptionReplacementMode = params.subscriptionReplacementMode;
            }

            /**
             * Together these two checks require exactly one of the two identifiers.
             */
            SubscriptionUpdateParams build() {
                if (!maybeOldPurchaseToken.isPresent() && !maybeOriginalExternalTransactionId.isPresent()) {
                    throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external " +
                            "transaction id must be provided");
                }

                // Reached only when at least one identifier is present, so equal presence here
                // means both were set.
                if (maybeOldPurchaseToken.isPresent() == maybeOriginalExternalTransactionId.isPresent()) {
                    throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or " +
                            "original external transaction id, not both");
                }

                return new SubscriptionUpdateParams(
                        maybeOldPurchaseToken,
                        maybeOriginalExternalTransactionId,
                        subscriptionReplacementMode
                );
            }

            /**
             * Optional.of throws NullPointerException on null, so a null token is never recorded
             * as absent.
             */
            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                maybeOldPurchaseToken = Optional.of(oldPurchaseToken);
                return this;
            }

            public Builder setOriginalExternalTransactionId(String originalExternalTransactionId) {
                maybeOriginalExternalTransactionId = Optional.of(originalExternalTransactionId);
                return this;
            }

            public Builder setSubscriptionReplacementMode(@SubscriptionUpdateParams.ReplacementMode int replacementMode) {
                subscriptionReplacementMode = replacementMode;
                return this;
            }
        }
    }
}
