// Stand-in for the Verve SDK (com.vervewireless.advert.InterstitialAdListener): interstitial
// results, on the main thread.
package com.vervewireless.advert;

public interface InterstitialAdListener {

    void onAdFailed();

    void onAdReady();
}
