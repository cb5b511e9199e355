package com.obdaro.android.mln.ads.adagogo;

/**
 * Told on the UI thread how an AdagogoRequestAsyncTask ended.
 */
public interface AdagogoRequestCallback {

    void onAdsReceived(AdagogoAd ad);

    void onNoAdsReceived();
}
