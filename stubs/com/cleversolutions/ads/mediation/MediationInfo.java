// Stand-in for the ads mediation SDK's MediationInfo (the SDK is not served): the settings that the
// host gives an adapter for one network, and whether it runs in demo mode.
package com.cleversolutions.ads.mediation;

import java.util.Map;

public final class MediationInfo {
    private final Map<String, String> settings;
    private final boolean demo;

    public MediationInfo(Map<String, String> settings, boolean demo) {
        this.settings = settings;
        this.demo = demo;
    }

    public boolean isDemo() {
        return demo;
    }

    /** The demo value in demo mode, else the stored setting, else the default. */
    public String getString(String name, String demoValue, String defaultValue) {
        if (demo) return demoValue;
        return settings.getOrDefault(name, defaultValue);
    }
}
