/*
 * Queries whether a billing connection is disconnected, connecting or connected.
 */
package com.privonor.android.mobile;

interface IBillingConnectionState {
    boolean isDisconnected();

    boolean isConnecting();

    boolean isConnected();
}
