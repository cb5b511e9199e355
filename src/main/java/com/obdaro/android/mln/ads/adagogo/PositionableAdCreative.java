package com.obdaro.android.mln.ads.adagogo;

import java.io.Serializable;

/**
 * What an Adagogo ad shows, and where among the items around it: the position is 1-based, so 1
 * puts the ad before the first item.
 */
public abstract class PositionableAdCreative implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int mPosition;
    /**
     * The ad that shows this creative; set by the ad.
     */
    private AdagogoAd mAd;

    protected PositionableAdCreative(final int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    AdagogoAd getAd() {
        return mAd;
    }

    void setAd(final AdagogoAd ad) {
        mAd = ad;
    }
}
