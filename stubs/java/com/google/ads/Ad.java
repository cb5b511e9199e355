// Stand-in for the legacy Google Mobile Ads SDK (com.google.ads.Ad): the part AdView and
// InterstitialAd share. Written from the callers in this tree.
package com.google.ads;

public interface Ad {

    void setAdListener(AdListener listener);

    void loadAd(AdRequest request);
}
