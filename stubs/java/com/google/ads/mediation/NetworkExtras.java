// Stand-in for the legacy Google Mobile Ads SDK: the common type of the per-network extras that
// AdRequest.setNetworkExtras takes (AdMob, DFP, Millennial, custom events).
package com.google.ads.mediation;

public interface NetworkExtras {
}
