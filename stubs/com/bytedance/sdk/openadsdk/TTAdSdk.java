// Stand-in for the Pangle ads SDK's TTAdSdk (the SDK is not served): init checks the config it
// gets (a Pangle app id is a number) and answers success or fail; the config stays readable.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    public static final int INIT_ERROR_APP_ID = 4000;
    private static final AdManager AD_MANAGER = new AdManager();
    private static volatile TTAdConfig config;

    private TTAdSdk() {
    }

    public interface InitCallback {
        void success();

        void fail(int code, String message);
    }

    public static final class AdManager {
        public String getSdkVersion() {
            return "5.9.0.6";
        }
    }

    public static void init(Context context, TTAdConfig adConfig, InitCallback callback) {
        config = adConfig;
        if (adConfig.getAppId() == null || !adConfig.getAppId().matches("\\d+")) {
            callback.fail(INIT_ERROR_APP_ID, "Invalid app id: " + adConfig.getAppId());
        } else {
            callback.success();
        }
    }

    public static TTAdConfig getConfig() {
        return config;
    }

    public static AdManager getAdManager() {
        return AD_MANAGER;
    }
}
