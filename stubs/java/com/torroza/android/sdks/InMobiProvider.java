/*
 * Stand-in for the Torroza ad SDK's InMobi provider (com.torroza.android.sdks.InMobiProvider), which is missing
 * from the bundled SDK part; see UnbundledSDKProvider: it finds no InMobi SDK, and AdFactory makes no
 * "INMOBI" ad.
 */
package com.torroza.android.sdks;

public class InMobiProvider
    extends UnbundledSDKProvider
{
    public InMobiProvider()
    {
        super( "InMobi" );
    }
}
