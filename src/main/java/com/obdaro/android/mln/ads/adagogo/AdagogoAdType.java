package com.obdaro.android.mln.ads.adagogo;

/**
 * The ad spaces the Adagogo server fills. The id is sent as _AD_TYPE_ID_ in ad requests and
 * metric pings.
 */
public enum AdagogoAdType {
    /** Banner on the front page. */
    MOBILE_FRONT_BANNER("1"),
    /** Banner on every other screen. */
    RETINA_BANNER("2"),
    /** Box among the front page's category tiles. */
    MOBILE_FRONT_BOX("3"),
    /** Full page between articles or gallery images. */
    MOBILE_INTERSTITIAL("4"),
    /** Native ad in the article stream. */
    FEED("5");

    private final String mId;

    AdagogoAdType(final String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
