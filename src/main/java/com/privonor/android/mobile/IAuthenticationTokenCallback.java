/*
 * Receives the result of an auth token request along with the token.
 */
package com.privonor.android.mobile;

public interface IAuthenticationTokenCallback {
    void onAuthenticationToken(BillingResult billingResult, String authToken);
}
