// Stand-in for the legacy Google Mobile Ads SDK
// (com.google.ads.mediation.customevent.CustomEventInterstitialListener): how an interstitial
// custom event reports back to the InterstitialAd that made it.
package com.google.ads.mediation.customevent;

public interface CustomEventInterstitialListener {

    void onReceivedAd();

    void onFailedToReceiveAd();

    void onPresentScreen();

    void onDismissScreen();

    void onLeaveApplication();
}
