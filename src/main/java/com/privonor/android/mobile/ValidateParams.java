package com.privonor.android.mobile;

/** The parameters to be used for making the validation request. */
public final class ValidateParams {

  private final String purchaseToken;

  /**
   * Package-private, so code in this package can create instances without the null check in
   * build().
   */
  ValidateParams(String purchaseToken) {
    this.purchaseToken = purchaseToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public static final class Builder {
    private String purchaseToken;

    private Builder() {}

    /**
     * Sets the purchase token.
     *
     * @param purchaseToken the purchase token.
     * @return just the builder.
     */
    public Builder setPurchaseToken(String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    public ValidateParams build() {
      // Only null is rejected. An empty token passes through unchanged.
      if (this.purchaseToken == null) {
        throw new IllegalArgumentException(
            "Purchase token is required to build ValidateParams");
      }

      return new ValidateParams(this.purchaseToken);
    }
  }
}
