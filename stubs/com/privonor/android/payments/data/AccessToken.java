// Stand-in for the payments SDK's AccessToken (the SDK is not served): the token of one paystation
// payment.
package com.privonor.android.payments.data;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
