// Stand-in for the ads mediation SDK's MediationAdapter (the SDK, the adapter's host, is not
// served). The host attaches its context and settings, then calls the adapter; the adapter reports
// its initialisation back through onInitialized and onInitializeDelayed.
package com.cleversolutions.ads.mediation;

import android.content.Context;

import com.cleversolutions.ads.AdSize;

public abstract class MediationAdapter {
    public static final class Settings {
        public boolean debugMode;
        public int taggedAudience;
        public int userConsent;
        public int ccpaStatus;
    }

    public static final class ContextService {
        private final Context context;

        public ContextService(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }

    private String appID = "";
    private ContextService contextService;
    private Settings settings = new Settings();
    private Boolean initialized;
    private String initError = "";

    /** @param net the name of the ads network that the adapter wraps. */
    protected MediationAdapter(String net) {
    }

    /** The host's part: hands the adapter its context and settings. */
    public final void attach(Context context, Settings settings) {
        this.contextService = new ContextService(context);
        this.settings = settings;
    }

    public final String getAppID() {
        return appID;
    }

    public final void setAppID(String appID) {
        this.appID = appID == null ? "" : appID;
    }

    public final Settings getSettings() {
        return settings;
    }

    public final ContextService getContextService() {
        return contextService;
    }

    public final void onInitialized(boolean success, String error) {
        initialized = success;
        initError = error;
    }

    public final void onInitializeDelayed() {
        onInitialized(true, "");
    }

    /** Null until the adapter reports, then whether it initialised. */
    public final Boolean isInitialized() {
        return initialized;
    }

    public final String getInitError() {
        return initError;
    }

    public abstract String getVerifyError();

    public abstract String getRequiredVersion();

    public abstract String getAdapterVersion();

    public abstract String getVersionAndVerify();

    public abstract void prepareSettings(MediationInfo info);

    public abstract void initMain();

    public abstract MediationAgent initInterstitial(MediationInfo info);

    public abstract MediationAgent initRewarded(MediationInfo info);

    public abstract MediationBannerAgent initBanner(MediationInfo info, AdSize size);
}
