/*
 * Connects the Pangle SDK to the mediation framework. It reads the app ID and per-format placement
 * IDs from MediationInfo and builds interstitial, rewarded and banner agents. It also starts SDK
 * initialization with the user's privacy settings. initMain depends on the app ID that
 * prepareSettings fills in when none was set, and the SDK reports its asynchronous result back
 * through success or fail.
 */
package com.cleversolutions.adapters.pangle

import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

class PangleAdapter : MediationAdapter("Pangle"), TTAdSdk.InitCallback {
    override fun getVerifyError(): String {
        if (getAppID().isEmpty())
            return "App Id is empty"
        return ""
    }

    override fun getRequiredVersion(): String {
        return ""
    }

    override fun getAdapterVersion(): String {
        return "3.9.0.5"
    }

    override fun getVersionAndVerify(): String {
        return TTAdSdk.getAdManager().sdkVersion
    }

    override fun prepareSettings(info: MediationInfo) {
        // An app ID that is already set is kept, so this only fills a missing one.
        if (getAppID().isEmpty()) {
            setAppID(info.getString("appId", "5205882", ""))
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent =
        PangleInterstitialAgent(info.getString("inter_Id", "946538539", null))

    override fun initRewarded(info: MediationInfo): MediationAgent =
        PangleRewardedAgent(info.getString("reward_Id", "946615144", null))

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Medium rectangles use their own placement key with an empty fallback, and in demo mode
        // they throw NotImplementedError.
        if (size == AdSize.MEDIUM_RECTANGLE) {
            if (info.isDemo()) {
                throw NotImplementedError()
            } else {
                return PangleBannerAgent(info.getString("banner_IdMREC", "", null))
            }
        }
        return PangleBannerAgent(info.getString("banner_Id", "946615143", null))
    }

    override fun initMain() {
        if (getAppID().isEmpty()) {
            onInitialized(false, "App Id is empty")
            return
        }
        // COPPA is 1 only when taggedAudience equals 1; any other value sends 0.
        val builder = TTAdConfig.Builder()
            .appId(getAppID())
            .debug(getSettings().debugMode)
            .useTextureView(false)
            .supportMultiProcess(false) // Support multiple processes or not
            .coppa(if (getSettings().taggedAudience == 1) 1 else 0)
        // A userConsent of 1 maps to GDPR 1 and 2 maps to GDPR 0; any other value leaves GDPR
        // unset on the builder.
        when (getSettings().userConsent) {
            1 -> builder.setGDPR(1)
            2 -> builder.setGDPR(0)
        }
        // The CCPA flag follows the same 1/2 mapping, and other statuses leave it unset.
        when (getSettings().ccpaStatus) {
            1 -> builder.setCCPA(1)
            2 -> builder.setCCPA(0)
        }
        TTAdSdk.init(getContextService().context, builder.build(), this) // Initial is async.

    }

    // Initial is async.
    override fun success() = onInitializeDelayed()

    /**
     * A null SDK message becomes an empty string while still reporting failure.
     */
    override fun fail(code: Int, message: String?) = onInitialized(false, message ?: "")
}
