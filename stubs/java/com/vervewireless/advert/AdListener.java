// Stand-in for the Verve SDK (com.vervewireless.advert.AdListener): banner results, on the main
// thread.
package com.vervewireless.advert;

public interface AdListener {

    void onAdError(AdError error);

    void onAdLoaded(AdResponse response);

    void onAdPageFinished();

    void onNoAdReturned(AdResponse response);
}
