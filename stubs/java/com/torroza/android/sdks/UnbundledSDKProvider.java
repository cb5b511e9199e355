/*
 * Stand-in part of the Torroza ad SDK: what its GoogleAdMob, Greystripe and InMobi providers have in
 * common here. Which classes the real providers reached by reflection cannot be seen in this code, so
 * such a provider finds no SDK: it never counts as loaded, and AdFactory makes no ad of its network.
 */
package com.torroza.android.sdks;

import android.content.Context;

import com.torroza.android.sdkmanager.SDKAdapterBase;
import com.torroza.android.sdkmanager.SDKListenerProtocol;
import com.torroza.android.sdkmanager.SDKProvider;

abstract class UnbundledSDKProvider
    extends SDKProvider
{
    private final String sdkName;

    UnbundledSDKProvider( String sdkName )
    {
        this.sdkName = sdkName;
    }

    @Override
    protected void initAPI()
        throws ClassNotFoundException
    {
        throw new ClassNotFoundException( "no " + sdkName + " SDK is bundled" );
    }

    @Override
    public SDKAdapterBase getAdapter( Context context, int adWidth, int adHeight, String networkId, String interPPID )
    {
        return null;
    }

    @Override
    protected Class<?> getBannerListenerClass()
    {
        return null;
    }

    @Override
    protected Class<?> getInterstiatialListenerClass()
    {
        return null;
    }

    @Override
    public SDKListenerProtocol getAdListenerProtocol()
    {
        return null;
    }

    @Override
    public SDKListenerProtocol getInterstitialListenerProtocol()
    {
        return null;
    }
}
