/*
 * Rewarded agent that keeps the placement id it was created with, possibly null.
 */
package com.cleversolutions.adapters.pangle

import com.cleversolutions.ads.mediation.MediationAgent

class PangleRewardedAgent(val placementId: String?) : MediationAgent()
