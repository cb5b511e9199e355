// Stand-in for the legacy Google Mobile Ads SDK
// (com.google.ads.mediation.customevent.CustomEventInterstitial): an interstitial custom event,
// created by class name by the stand-in's InterstitialAd (see com.google.ads.CustomEventSetting).
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial {

    void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
            String serverParameter, MediationAdRequest request, Object customEventExtra);

    void showInterstitial();

    void destroy();
}
