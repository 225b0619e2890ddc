/*
 * Pairs a billing response code with a debug message and classifies the code. Results come from
 * create(), forWrongState() or the Builder. isSuccessful() and isRecoverable() test the code
 * against fixed lists through isAnyOf(). toString() renders the code through
 * ResponseCode.fromResponseCode.
 */
package com.privonor.android.mobile;

import java.util.List;

public final class BillingResult {
    /**
     * isRecoverable() returns true only for codes in this list; every other code, OK included,
     * counts as not recoverable.
     */
    private static final List<Integer> RECOVERABLE_RESPONSE_CODES = List.of(
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.NETWORK_ERROR
    );

    private static final List<Integer> SUCCESSFUL_RESPONSE_CODES = List.of(
            BillingClient.BillingResponseCode.OK
    );

    @BillingClient.BillingResponseCode
    private final int responseCode;
    private final String debugMessage;

    private BillingResult(@BillingClient.BillingResponseCode int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public static BillingResult create(@BillingClient.BillingResponseCode int responseCode, String debugMessage) {
        return newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

    /**
     * Appends the cause's toString() after a colon and a newline. For example, "Query failed" with
     * an IOException gives "Query failed:\njava.io.IOException...". A null cause leaves the
     * message unchanged, and String.format turns a null debugMessage into the text "null".
     */
    public static BillingResult create(@BillingClient.BillingResponseCode int responseCode, String debugMessage, Throwable maybeCause) {
        return create(
                responseCode,
                String.format(
                        "%s%s",
                        debugMessage,
                        maybeCause != null
                                ? ":\n" + maybeCause
                                : ""
                )
        );
    }

    /**
     * Always uses ERROR. The message starts with the function name followed by ": Failed due to
     * the wrong", and MiscUtils adds context and state.
     */
    static BillingResult forWrongState(String function, String context, IBillingConnectionState state) {
        return create(
                BillingClient.BillingResponseCode.ERROR,
                MiscUtils.buildWrongConnectionStateErrorMessage(
                        function + ": Failed due to the wrong",
                        context,
                        state
                )
        );
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @BillingClient.BillingResponseCode
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Unboxes each Integer before comparing with ==. An empty list gives false.
     */
    public boolean isAnyOf(List<Integer> codes) {
        return codes.stream()
                .anyMatch(code -> code == getResponseCode());
    }

    /**
     * Only a lost service connection or a network error is worth retrying.
     */
    public boolean isRecoverable() {
        return isAnyOf(RECOVERABLE_RESPONSE_CODES);
    }

    public boolean isSuccessful() {
        return isAnyOf(SUCCESSFUL_RESPONSE_CODES);
    }

    @Override
    public String toString() {
        return "Response Code: " + ResponseCode.fromResponseCode(responseCode).toString()
                + ", Debug Message: " + this.debugMessage;
    }

    /**
     * Unset fields default to response code 0 and an empty debug message.
     */
    public static class Builder {
        @BillingClient.BillingResponseCode
        private int responseCode;
        private String debugMessage = "";

        private Builder() {
        }

        public BillingResult build() {
            return new BillingResult(responseCode, debugMessage);
        }

        public Builder setDebugMessage(String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        public Builder setResponseCode(@BillingClient.BillingResponseCode int responseCode) {
            this.responseCode = responseCode;
            return this;
        }
    }
}
