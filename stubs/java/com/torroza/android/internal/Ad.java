/*
 * Stand-in for the Torroza ad SDK's ad type (com.torroza.android.internal.Ad), which is missing
 * from the bundled SDK part. Own code written from its callers: sdkmanager.AdFactory, which
 * returns one, and TorrozaAdView, which shows it.
 */
package com.torroza.android.internal;

import android.view.View;

/**
 * An ad that a network SDK shows in its own view.
 */
public interface Ad
{
    /**
     * Events of the ad, called on the main thread.
     */
    interface Listener
    {
        void onAdReceived( Ad ad );

        void onAdFailed( Ad ad );

        void onPresentScreen( Ad ad );

        void onDismissScreen( Ad ad );
    }

    /** @return the view that shows the ad */
    View getView();

    /** Starts loading the ad; the listener hears whether it came. */
    void load( Listener listener );
}
