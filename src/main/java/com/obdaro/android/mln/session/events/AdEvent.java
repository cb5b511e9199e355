package com.obdaro.android.mln.session.events;

/**
 * An ad was shown. CounterRecorder counts an InterstitialEvent as an interstitial and any other
 * AdEvent as a banner rotation; CrittercismRecorder keeps ad events apart from the rest.
 */
public abstract class AdEvent extends BaseEvent {

    public AdEvent(long timestamp) {
        super(timestamp);
    }
}
