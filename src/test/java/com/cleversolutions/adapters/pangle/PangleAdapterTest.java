/*
 * Tests PangleAdapter's setup path: settings are attached, an app id is read from MediationInfo,
 * and initMain pushes consent flags into the global TTAdSdk config or records an init error. Each
 * case builds its adapter through the adapter helper, so attach always runs before
 * prepareSettings.
 */
package com.cleversolutions.adapters.pangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.mediation.MediationAdapter;
import com.cleversolutions.ads.mediation.MediationInfo;

import java.util.Map;

import kotlin.NotImplementedError;

import org.junit.Test;

public class PangleAdapterTest {
    /**
     * The null first argument to attach leaves no owner attached. Only the settings and the
     * "appId" entry drive these tests.
     */
    private static PangleAdapter adapter(MediationAdapter.Settings settings, String appId) {
        final var adapter = new PangleAdapter();
        adapter.attach(null, settings);
        adapter.prepareSettings(new MediationInfo(Map.of("appId", appId), false));
        return adapter;
    }

    @Test
    public void prepareSettingsKeepsAnAppIdAlreadySet() {
        final var adapter = adapter(new MediationAdapter.Settings(), "111");

        // The second prepareSettings call, with a different id, must not replace the id that the
        // helper already set.
        adapter.prepareSettings(new MediationInfo(Map.of("appId", "222"), false));

        assertEquals("111", adapter.getAppID());
    }

    @Test
    public void consentSettingsReachThePangleConfig() {
        // Each row is {input, expected coppa, expected gdpr, expected ccpa}. For example, input 2
        // should give coppa 0 and gdpr and ccpa 0, while input 0 gives coppa 0 and gdpr and ccpa
        // -1.
        final int[][] expected = {{0, 0, -1, -1}, {1, 1, 1, 1}, {2, 0, 0, 0}};
        for (final int[] row : expected) {
            final var settings = new MediationAdapter.Settings();
            // The same input value goes into all three settings, so one row checks all three
            // mappings at once.
            settings.taggedAudience = row[0];
            settings.userConsent = row[0];
            settings.ccpaStatus = row[0];

            adapter(settings, "111").initMain();

            // TTAdSdk.getConfig() is static and shared, so it is read straight after each
            // initMain, before the next row overwrites it.
            final var config = TTAdSdk.getConfig();
            assertEquals("coppa for " + row[0], row[1], config.getCoppa());
            assertEquals("gdpr for " + row[0], row[2], config.getGDPR());
            assertEquals("ccpa for " + row[0], row[3], config.getCCPA());
        }
    }

    @Test
    public void initFailuresReachOnInitialized() {
        // A non-numeric id reaches Pangle and is refused with a message that names it. An empty id
        // is caught earlier with its own message.
        final var refusedByPangle = adapter(new MediationAdapter.Settings(), "not-a-number");
        final var withoutAppId = adapter(new MediationAdapter.Settings(), "");

        refusedByPangle.initMain();
        withoutAppId.initMain();

        assertFalse(refusedByPangle.isInitialized());
        assertEquals("Invalid app id: not-a-number", refusedByPangle.getInitError());
        assertFalse(withoutAppId.isInitialized());
        assertEquals("App Id is empty", withoutAppId.getInitError());
    }

    @Test
    public void mediumRectangleThrowsOnlyInDemoMode() {
        final var adapter = new PangleAdapter();

        // The second MediationInfo argument is true here, which the test name treats as demo mode.
        // With an empty map this call must throw, while a non-demo call reads the placement from
        // "banner_IdMREC".
        assertThrows(NotImplementedError.class, () -> adapter.initBanner(new MediationInfo(Map.of(), true), AdSize.MEDIUM_RECTANGLE));
        final var agent = (PangleBannerAgent) adapter.initBanner(new MediationInfo(Map.of("banner_IdMREC", "mrec-1"), false), AdSize.MEDIUM_RECTANGLE);
        assertEquals("mrec-1", agent.getPlacementId());
    }
}
