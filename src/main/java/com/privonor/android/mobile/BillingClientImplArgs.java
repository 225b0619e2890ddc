/*
 * Bundles the config, Android context, thread pool and purchases-updated listener that
 * BillingClientFactory passes to each implementation; BillingClientImplPrivonor copies these
 * fields when it is built.
 */
package com.privonor.android.mobile;

import android.content.Context;

/**
 * What a billing client implementation is built from.
 */
final class BillingClientImplArgs {
    final Config config;
    final Context context;
    final ThreadPool threadPool;
    final PurchasesUpdatedListener purchasesUpdatedListener;

    BillingClientImplArgs(Config config, Context context, ThreadPool threadPool, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.config = config;
        this.context = context;
        this.threadPool = threadPool;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }
}
