// Stand-in for the ads mediation SDK's MediationBannerAgent (the SDK is not served).
package com.cleversolutions.ads.mediation;

public class MediationBannerAgent extends MediationAgent {
}
