/*
 * Carries the purchase token of a consume request. Instances come only from a Builder obtained
 * through newBuilder, and build is the single path to a ConsumeParams.
 */
package com.privonor.android.mobile;

/** The parameters to be used for consuming a purchase. */
public final class ConsumeParams {

  private final String purchaseToken;

  private ConsumeParams(String purchaseToken) {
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

    public ConsumeParams build() {
      // Only null is rejected here, so an empty token still builds.
      if (this.purchaseToken == null) {
        throw new IllegalArgumentException("Purchase token is required to build ConsumeParams");
      }
      return new ConsumeParams(this.purchaseToken);
    }
  }
}
