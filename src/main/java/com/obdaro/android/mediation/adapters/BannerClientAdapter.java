package com.obdaro.android.mediation.adapters;

import android.view.View;

/**
 * An adapter whose ads are banners that the mediator shows in turn.
 */
public interface BannerClientAdapter extends BaseClientAdapter {

    /**
     * The view that shows this adapter's current ad.
     */
    View getAdView();

    /**
     * A short text naming the adapter and its current ad, for logs and the debug screen.
     */
    String getDebugId();

    /**
     * How long, in seconds, the ad stays on screen before the next one is shown.
     */
    int getDisplayInterval();

    /**
     * Called when the ad has been put on screen.
     */
    void onImpression();

    /**
     * The name of the network that served the current ad.
     */
    String getActiveNetworkName();
}
