// Stand-in for the AdMarvel SDK (com.admarvel.android.ads.AdMarvelAd): a received interstitial,
// handed back to AdMarvelInterstitialAds.displayInterstitial.
package com.admarvel.android.ads;

public class AdMarvelAd {

    private final String mPartnerId;
    private final String mSiteId;

    AdMarvelAd(String partnerId, String siteId) {
        mPartnerId = partnerId;
        mSiteId = siteId;
    }

    @Override
    public String toString() {
        return "AdMarvelAd{partnerId=" + mPartnerId + ", siteId=" + mSiteId + "}";
    }
}
