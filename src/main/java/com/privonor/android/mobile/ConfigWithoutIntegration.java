/*
 * Holds the common, payments and analytics sections that a Config carries besides its integration,
 * for subclasses to build on. Only Payments has content: its sandbox flag, which
 * BillingClientImplPrivonor reads once when it is built. toString prints the three sections on
 * separate lines, each rendered in braces.
 */
package com.privonor.android.mobile;

/**
 * The parts of a Config that do not depend on the integration.
 */
public abstract class ConfigWithoutIntegration {
    protected final Common common;
    protected final Payments payments;
    protected final Analytics analytics;

    protected ConfigWithoutIntegration(Common common, Payments payments, Analytics analytics) {
        this.common = common;
        this.payments = payments;
        this.analytics = analytics;
    }

    public Payments getPayments() {
        return payments;
    }

    @Override
    public String toString() {
        return "Common: " + common + "\nPayments: " + payments + "\nAnalytics: " + analytics;
    }

    public static final class Common {
        @Override
        public String toString() {
            return "{}";
        }
    }

    /**
     * Immutable; the sandbox flag is fixed by the constructor.
     */
    public static final class Payments {
        private final boolean sandbox;

        public Payments(boolean sandbox) {
            this.sandbox = sandbox;
        }

        public boolean isSandbox() {
            return sandbox;
        }

        @Override
        public String toString() {
            return "{sandbox=" + sandbox + "}";
        }
    }

    public static final class Analytics {
        @Override
        public String toString() {
            return "{}";
        }
    }
}
