/*
 * Carries the purchase token that acknowledgePurchase sends. It is built only through its builder,
 * which demands a token.
 */
package com.privonor.android.mobile;

/** The parameters to be used for acknowledging a purchase. */
public final class AcknowledgePurchaseParams {

  private final String purchaseToken;

  private AcknowledgePurchaseParams(String purchaseToken) {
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

    public Builder setPurchaseToken(String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    public AcknowledgePurchaseParams build() {
      // A null token fails the build with IllegalArgumentException; an empty one is accepted.
      if (this.purchaseToken == null) {
        throw new IllegalArgumentException("Purchase token is required to build AcknowledgePurchaseParams");
      }
      return new AcknowledgePurchaseParams(this.purchaseToken);
    }
  }
}
