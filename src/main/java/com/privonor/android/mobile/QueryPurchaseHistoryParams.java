/*
 * Holds the product type for a purchase history query. A builder collects the type, and build()
 * checks it before creating the immutable result.
 */
package com.privonor.android.mobile;

/** The parameters to be used for querying the purchase history. */
public final class QueryPurchaseHistoryParams {

  private final String productType;

  private QueryPurchaseHistoryParams(String productType) {
    this.productType = productType;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getProductType() {
    return productType;
  }

  public static final class Builder {
    private String productType;

    private Builder() {}

    public Builder setProductType(String productType) {
      this.productType = productType;
      return this;
    }

    public QueryPurchaseHistoryParams build() {
      // Only null is refused here; an empty or unknown type string still builds, so any other
      // checking is left to the code that reads getProductType().
      if (this.productType == null) {
        throw new IllegalArgumentException("Product type is required to build QueryPurchaseHistoryParams");
      }
      return new QueryPurchaseHistoryParams(this.productType);
    }
  }
}
