/*
 * Holds the product ids for a details query. They are set through a Builder whose build rejects a
 * null or empty list.
 */
package com.privonor.android.mobile;

import java.util.List;

/** The parameters to be used for querying product details: the ids of the products. */
public final class QueryProductDetailsParams {

  private final List<String> productIds;

  private QueryProductDetailsParams(List<String> productIds) {
    this.productIds = productIds;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public List<String> getProductIds() {
    return productIds;
  }

  public static final class Builder {
    private List<String> productIds;

    private Builder() {}

    public Builder setProductIds(List<String> productIds) {
      this.productIds = productIds;
      return this;
    }

    public QueryProductDetailsParams build() {
      if (this.productIds == null || this.productIds.isEmpty()) {
        throw new IllegalArgumentException(
            "Product ids are required to build QueryProductDetailsParams");
      }
      // List.copyOf makes an unmodifiable snapshot, so later changes to the builder's list do not
      // leak in. It throws NullPointerException if any id is null.
      return new QueryProductDetailsParams(List.copyOf(this.productIds));
    }
  }
}
