/*
 * Stand-in for the Torroza ad SDK's Google AdMob provider (com.torroza.android.sdks.GoogleAdMobProvider), which is missing
 * from the bundled SDK part; see UnbundledSDKProvider: it finds no Google AdMob SDK, and AdFactory makes no
 * "ADMOB" ad.
 */
package com.torroza.android.sdks;

public class GoogleAdMobProvider
    extends UnbundledSDKProvider
{
    public GoogleAdMobProvider()
    {
        super( "Google AdMob" );
    }
}
