package com.obdaro.android.mln.ads;

/**
 * How the app fills its ad spaces, as chosen by the settings feed (app field "ad_option_id"). The
 * value is the id the feed sends.
 * <ul>
 * <li>NONE: no ads.</li>
 * <li>ADAGOGO_AND_BFILL: Adagogo house ads, backfilled by AdMob/DFP banners and interstitials; the
 * backfill reports its metrics.</li>
 * <li>ADAGOGO_ONLY: Adagogo house ads only.</li>
 * <li>DFP_ONLY: AdMob/DFP banners and interstitials only.</li>
 * </ul>
 */
public enum AdNetworkFillOption {
    NONE("0", false, false, false, false),
    ADAGOGO_AND_BFILL("1", true, true, true, true),
    ADAGOGO_ONLY("2", true, false, true, false),
    DFP_ONLY("3", false, false, false, true);

    private final String mValue;
    private final boolean mFrontpageBoxAds;
    private final boolean mBackfillMetrics;
    private final boolean mArticleListAds;
    private final boolean mFullScreenInterstitialsAds;

    AdNetworkFillOption(final String value, final boolean frontpageBoxAds, final boolean backfillMetrics,
                        final boolean articleListAds, final boolean fullScreenInterstitialsAds) {
        mValue = value;
        mFrontpageBoxAds = frontpageBoxAds;
        mBackfillMetrics = backfillMetrics;
        mArticleListAds = articleListAds;
        mFullScreenInterstitialsAds = fullScreenInterstitialsAds;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Adagogo box ad among the front page's category tiles.
     */
    public boolean enableFrontpageBoxAds() {
        return mFrontpageBoxAds;
    }

    /**
     * Metric pings for the impressions and clicks of AdMob/DFP backfill banners.
     */
    public boolean enableBackfillMetrics() {
        return mBackfillMetrics;
    }

    /**
     * Native ads in the article stream.
     */
    public boolean enableArticleListAds() {
        return mArticleListAds;
    }

    /**
     * Google interstitials after reading articles.
     */
    public boolean enableFullScreenInterstitialsAds() {
        return mFullScreenInterstitialsAds;
    }

    /**
     * The option with this value, or null when none has it.
     */
    public static AdNetworkFillOption instance(final String value) {
        AdNetworkFillOption result = null;
        for (AdNetworkFillOption option : values()) {
            if (option.getValue().equals(value)) {
                result = option;
                break;
            }
        }
        return result;
    }
}
