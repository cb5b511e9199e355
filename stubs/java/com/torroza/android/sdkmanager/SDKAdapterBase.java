/*
 * Stand-in for the Torroza ad SDK's network adapter base
 * (com.torroza.android.sdkmanager.SDKAdapterBase), which is missing from the bundled SDK part. Own
 * code written from its subclass, sdks.DomobProvider.DomobAdapter, and GenericSDKAd.
 */
package com.torroza.android.sdkmanager;

import android.content.Context;
import android.view.View;

/**
 * Makes and loads one network SDK's ad views.
 */
public abstract class SDKAdapterBase
{
    protected Context context;
    /** The ad's size in dips. */
    protected int adWidth;
    protected int adHeight;
    /** The app's publisher id at the network. */
    protected String networkId;
    /** The ad space (placement) id at the network; GenericSDKAd sets it from the ad tag. */
    protected String spaceId;

    /**
     * @param interPPID the interstitial placement id; this stand-in serves banners only and does
     *        not keep it
     */
    protected SDKAdapterBase( Context context, int adWidth, int adHeight, String networkId, String interPPID )
    {
        this.context = context;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.networkId = networkId;
    }

    protected abstract void initAdapter();

    /** @return the network's banner view, or null when it could not be made */
    protected abstract View createBannerView( Object listener );

    protected abstract void setBannerViewListener( Object ad, Object listener );

    protected abstract void loadAd( Object ad );

    protected abstract Object createInterstitial( int networkOrientation, Object listener );

    protected abstract Object loadInterstitial( Object ad );

    protected abstract Object showInterstitial( Object ad );

    protected abstract boolean isInterstitialReady();
}
