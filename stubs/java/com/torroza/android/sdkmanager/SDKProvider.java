/*
 * Stand-in for the Torroza ad SDK's network provider base
 * (com.torroza.android.sdkmanager.SDKProvider), which is missing from the bundled SDK part. Own
 * code written from its callers: AdFactory, sdks.DomobProvider and GenericSDKAd.
 */
package com.torroza.android.sdkmanager;

import android.content.Context;

import com.torroza.android.internal.TorrozaLog;

import java.lang.reflect.InvocationTargetException;

/**
 * Reaches one network SDK by reflection; the SDK counts as loaded once initAPI found it.
 */
public abstract class SDKProvider
{
    private static final String TAG = "SDKProvider";

    private boolean loaded;

    /** Looks the network SDK up once. */
    public void init()
    {
        try
        {
            initAPI();
            loaded = true;
        }
        catch( Exception exception )
        {
            TorrozaLog.w( TAG, getClass().getSimpleName() + " found no SDK: " + exception );
            loaded = false;
        }
    }

    public boolean sdkLoaded()
    {
        return loaded;
    }

    protected abstract void initAPI()
        throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    public abstract SDKAdapterBase getAdapter( Context context, int adWidth, int adHeight, String networkId, String interPPID );

    /** @return the SDK's banner listener interface */
    protected abstract Class<?> getBannerListenerClass();

    protected abstract Class<?> getInterstiatialListenerClass();

    public abstract SDKListenerProtocol getAdListenerProtocol();

    public abstract SDKListenerProtocol getInterstitialListenerProtocol();
}
