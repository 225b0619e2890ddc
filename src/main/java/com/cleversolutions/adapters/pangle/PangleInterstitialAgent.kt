/*
 * Interstitial agent that keeps the placement id it was created with, possibly null.
 */
package com.cleversolutions.adapters.pangle

import com.cleversolutions.ads.mediation.MediationAgent

class PangleInterstitialAgent(val placementId: String?) : MediationAgent()
