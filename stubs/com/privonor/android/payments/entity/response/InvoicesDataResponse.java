// Stand-in for the payments SDK's InvoicesDataResponse (the SDK is not served): the statuses of a
// paystation invoice, in the order of their 1-based status codes.
package com.privonor.android.payments.entity.response;

public final class InvoicesDataResponse {
    private InvoicesDataResponse() {
    }

    public enum Status {
        CREATED,
        DONE,
        ERROR,
        CANCELED
    }
}
