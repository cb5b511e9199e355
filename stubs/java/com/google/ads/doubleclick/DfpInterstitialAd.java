// Stand-in for the legacy Google Mobile Ads SDK (com.google.ads.doubleclick.DfpInterstitialAd): a
// DFP interstitial; served as the stand-in's InterstitialAd serves.
package com.google.ads.doubleclick;

import android.app.Activity;

import com.google.ads.InterstitialAd;

public class DfpInterstitialAd extends InterstitialAd {

    public DfpInterstitialAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }
}
