/*
 * Receives a product query's result and the product details it found.
 */
package com.privonor.android.mobile;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
