/*
 * Stand-in for the Torroza ad SDK's Greystripe provider (com.torroza.android.sdks.GreystripeProvider), which is missing
 * from the bundled SDK part; see UnbundledSDKProvider: it finds no Greystripe SDK, and AdFactory makes no
 * "GREYSTRIPE" ad.
 */
package com.torroza.android.sdks;

public class GreystripeProvider
    extends UnbundledSDKProvider
{
    public GreystripeProvider()
    {
        super( "Greystripe" );
    }
}
