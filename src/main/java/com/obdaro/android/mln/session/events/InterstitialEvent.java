package com.obdaro.android.mln.session.events;

/**
 * An interstitial ad was shown.
 */
public class InterstitialEvent extends AdEvent {

    public InterstitialEvent(long timestamp) {
        super(timestamp);
    }
}
