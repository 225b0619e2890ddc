package com.privonor.android.mobile;

/**
 * Parameters for querying purchases.
 */
public class QueryPurchasesParams {

  /**
   * Never null once built, because the private constructor is only reached through build().
   */
  private final String productType;

  private QueryPurchasesParams(String productType) {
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

    /**
     * Set the product type to be queried.
     * @param productType type of product
     * @return this builder
     */
    public Builder setProductType(String productType) {
      this.productType = productType;
      return this;
    }

    public QueryPurchasesParams build() {
      // Only null is rejected. An empty string passes through and is stored unchanged.
      if (productType == null) {
        throw new IllegalArgumentException("Product type must be set!");
      }
      return new QueryPurchasesParams(productType);
    }
  }
}
