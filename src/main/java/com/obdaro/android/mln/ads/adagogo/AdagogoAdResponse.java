package com.obdaro.android.mln.ads.adagogo;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The ads the Adagogo server answered with, in the order it sent them.
 */
public class AdagogoAdResponse {

    private final List<AdagogoAd> mAds;

    public AdagogoAdResponse(final List<AdagogoAd> ads) {
        mAds = ImmutableList.copyOf(ads);
    }

    public List<AdagogoAd> getAds() {
        return mAds;
    }

    /**
     * The answer to a request that failed: no ads.
     */
    public static class ErrorAdResponse extends AdagogoAdResponse {

        private final AdagogoAdRequest mRequest;

        public ErrorAdResponse(final AdagogoAdRequest request) {
            super(ImmutableList.<AdagogoAd>of());
            mRequest = request;
        }

        @Override
        public String toString() {
            return "Failed " + mRequest;
        }
    }
}
