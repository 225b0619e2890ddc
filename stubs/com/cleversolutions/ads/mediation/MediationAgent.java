// Stand-in for the ads mediation SDK's MediationAgent (the SDK is not served): the base of an ad
// unit that an adapter hands back to the host.
package com.cleversolutions.ads.mediation;

public class MediationAgent {
}
