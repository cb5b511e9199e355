package com.obdaro.android.mln.ads.mediation;

/**
 * A Google banner id from the settings. A DFP ad unit path ("/network/unit...") is served by a
 * DfpAdView (framework 1); any other id is an AdMob mediation id, served by an AdView
 * (framework 0).
 */
public class MediatorId {

    private final String mValue;
    private final int mFramework;

    public MediatorId(final String rawId) {
        mValue = rawId;
        mFramework = rawId.startsWith("/") ? 1 : 0;
    }

    public String getValue() {
        return mValue;
    }

    public int getFramework() {
        return mFramework;
    }
}
