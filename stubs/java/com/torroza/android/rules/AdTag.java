/*
 * Stand-in for the Torroza ad SDK's ad tag (com.torroza.android.rules.AdTag), which is missing
 * from the bundled SDK part. Own code written from its callers: sdkmanager.AdFactory and
 * sdkmanager.GenericSDKAd.
 */
package com.torroza.android.rules;

/**
 * Which network ad to show, as the ad host named it.
 */
public class AdTag
{
    /** The network: "ADMOB", "DOMOB", "GREYSTRIPE" or "INMOBI". */
    public String networkId;
    /** The app's publisher id at that network. */
    public String publisherId;
    /** The ad space (placement) id at that network. */
    public String spaceId;
    /** The ad's size in dips. */
    public int width;
    public int height;
}
