/*
 * Stand-in for the Torroza ad SDK's Greystripe provider
 * (com.torroza.android.sdks.GreystripeProvider), which is missing from the bundled SDK part. Own code
 * written from its caller, sdkmanager.AdFactory. Which Greystripe classes the real provider reached by
 * reflection cannot be seen in this code, so this stand-in finds no SDK: it never counts as loaded
 * and AdFactory makes no "GREYSTRIPE" ad.
 */
package com.torroza.android.sdks;

import android.content.Context;

import com.torroza.android.sdkmanager.SDKAdapterBase;
import com.torroza.android.sdkmanager.SDKListenerProtocol;
import com.torroza.android.sdkmanager.SDKProvider;

public class GreystripeProvider
    extends SDKProvider
{
    @Override
    protected void initAPI()
        throws ClassNotFoundException
    {
        throw new ClassNotFoundException( "no Greystripe SDK is bundled" );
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
