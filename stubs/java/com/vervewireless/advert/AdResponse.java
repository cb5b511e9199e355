// Stand-in for the Verve SDK (com.vervewireless.advert.AdResponse): the Verve server's answer to
// one request; its ad is null when the server had none.
package com.vervewireless.advert;

public class AdResponse {

    private final int mStatusCode;
    private final Ad mAd;

    AdResponse(int statusCode, Ad ad) {
        mStatusCode = statusCode;
        mAd = ad;
    }

    Ad getAd() {
        return mAd;
    }

    @Override
    public String toString() {
        return "AdResponse{status=" + mStatusCode + ", hasAd=" + (mAd != null) + "}";
    }
}
