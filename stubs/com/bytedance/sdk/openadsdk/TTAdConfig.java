// Stand-in for the Pangle ads SDK's TTAdConfig (the SDK is not served): the settings that
// TTAdSdk.init receives. GDPR and CCPA stay -1 unless set.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    private final String appId;
    private final int coppa;
    private final int gdpr;
    private final int ccpa;

    private TTAdConfig(Builder builder) {
        appId = builder.appId;
        coppa = builder.coppa;
        gdpr = builder.gdpr;
        ccpa = builder.ccpa;
    }

    public String getAppId() {
        return appId;
    }

    public int getCoppa() {
        return coppa;
    }

    public int getGDPR() {
        return gdpr;
    }

    public int getCCPA() {
        return ccpa;
    }

    public static final class Builder {
        private String appId = "";
        private int coppa;
        private int gdpr = -1;
        private int ccpa = -1;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * This stub drops debug, useTextureView and supportMultiProcess and has no getters for
         * them, unlike the ads SDK's builder, which keeps them in the config.
         */
        public Builder debug(boolean debug) {
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            return this;
        }

        public Builder coppa(int coppa) {
            this.coppa = coppa;
            return this;
        }

        public Builder setGDPR(int gdpr) {
            this.gdpr = gdpr;
            return this;
        }

        public Builder setCCPA(int ccpa) {
            this.ccpa = ccpa;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
