package com.privonor.android.mobile;

/** The parameters to be used for getting the billing config; there are none yet. */
public final class GetBillingConfigParams {

  private GetBillingConfigParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private Builder() {}

    public GetBillingConfigParams build() {
      return new GetBillingConfigParams();
    }
  }
}
