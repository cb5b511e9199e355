/*
 * Stand-in for the Torroza ad SDK's banner listener (com.torroza.android.TorrozaAdViewListener),
 * which is missing from the bundled SDK part. Own code written from its one implementer,
 * CustomTorrozaAdapter.
 */
package com.torroza.android;

/**
 * Events of a {@link TorrozaAdView}, all called on the main thread.
 */
public interface TorrozaAdViewListener
{
    /** An ad was fetched and is now shown in the view. */
    void onReceiveAd( TorrozaAdView adView );

    /** No ad could be fetched or shown. */
    void onFailedToReceiveAd( TorrozaAdView adView );

    /** The ad covers the screen (an expanded MRAID ad, or a network ad's full-screen overlay). */
    void onPresentScreen( TorrozaAdView adView );

    /** The full-screen ad was closed again. */
    void onDismissScreen( TorrozaAdView adView );

    /** The ad closed itself and is hidden. */
    void onHide( TorrozaAdView adView );

    /** The ad changed its size, in dips. */
    void onResize( TorrozaAdView adView, int width, int height );
}
