/*
 * Drives the adapter through its host's calls in order and prints what each returns. It attaches
 * the adapter to the application with consent settings and feeds it a MediationInfo of ids. It
 * shows the verify error before and after prepareSettings reads that info, then initialises the
 * adapter. Finally it asks for one interstitial, one rewarded and two banner agents, printing each
 * agent's placement id.
 */
import com.cleversolutions.adapters.pangle.PangleAdapter;
import com.cleversolutions.adapters.pangle.PangleBannerAgent;
import com.cleversolutions.adapters.pangle.PangleInterstitialAgent;
import com.cleversolutions.adapters.pangle.PangleRewardedAgent;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.mediation.MediationAdapter;
import com.cleversolutions.ads.mediation.MediationInfo;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the ads mediation SDK, the adapter's host: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class PangleAdapterExample {
    @Test
    public void run() {
        final PangleAdapter adapter = new PangleAdapter();
        final MediationAdapter.Settings settings = new MediationAdapter.Settings();
        settings.userConsent = 1;
        adapter.attach(RuntimeEnvironment.getApplication(), settings);
        final MediationInfo info = new MediationInfo(Map.of(
                "appId", "8025677",
                "inter_Id", "980001001",
                "reward_Id", "980001002",
                "banner_Id", "980001003",
                "banner_IdMREC", "980001004"), false);

        System.out.println("verify error before prepareSettings: '" + adapter.getVerifyError() + "'");
        // The app id and the verify error printed after this call reflect what it read from info.
        adapter.prepareSettings(info);
        System.out.println("app id: " + adapter.getAppID());
        System.out.println("verify error after prepareSettings: '" + adapter.getVerifyError() + "'");
        adapter.initMain();
        System.out.println("initialized: " + adapter.isInitialized() + " '" + adapter.getInitError() + "'");
        System.out.println("SDK version: " + adapter.getVersionAndVerify() + ", adapter version: " + adapter.getAdapterVersion());
        // Each cast assumes the adapter returns its own agent type; any other type would fail with
        // ClassCastException.
        System.out.println("interstitial placement: " + ((PangleInterstitialAgent) adapter.initInterstitial(info)).getPlacementId());
        System.out.println("rewarded placement: " + ((PangleRewardedAgent) adapter.initRewarded(info)).getPlacementId());
        // The two banner requests share the same info and differ only in size, so any difference
        // in the printed ids comes from the size.
        System.out.println("banner placement: " + ((PangleBannerAgent) adapter.initBanner(info, AdSize.BANNER)).getPlacementId());
        System.out.println("medium rectangle placement: " + ((PangleBannerAgent) adapter.initBanner(info, AdSize.MEDIUM_RECTANGLE)).getPlacementId());
    }
}
