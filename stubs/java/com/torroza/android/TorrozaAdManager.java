/*
 * Stand-in for the Torroza ad SDK's global settings (com.torroza.android.TorrozaAdManager), which
 * are missing from the bundled SDK part. Own code written from its callers: CustomTorrozaAdapter,
 * sdks.DomobProvider, v2.provider.MacroSub and mraid.MraidView.
 */
package com.torroza.android;

import android.content.Context;

import com.torroza.android.internal.TorrozaContext;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings that every {@link TorrozaAdView} request uses.
 */
public class TorrozaAdManager
{
    public enum Gender
    {
        MALE, FEMALE
    }

    private static String dcn;
    private static boolean testMode;
    private static String mediationURL;
    private static final Map<String, String> impressionGroups = new HashMap<String, String>();

    /** Sets the distribution channel number that identifies the app to the ad host. */
    public static void setDCN( String distributionChannelNumber )
    {
        dcn = distributionChannelNumber;
    }

    public static String getDCN()
    {
        return dcn;
    }

    /** In test mode the ad host is asked for test ads. */
    public static void setTestMode( boolean isTestMode )
    {
        testMode = isTestMode;
    }

    public static boolean isTestMode()
    {
        return testMode;
    }

    /** Sets the ad host's base URL, e.g. "http://bos.ads.torroza.com". */
    public static void setMediationURL( String url )
    {
        mediationURL = url;
    }

    public static String getMediationURL()
    {
        return mediationURL;
    }

    /**
     * This stand-in never sends a Facebook id, so there is nothing to permit or forbid.
     */
    public static void setFacebookIdPermitted( boolean isPermitted )
    {
    }

    /** Reports the impressions of an ad location under the given group. */
    public static void addImpressionGroup( String adLocation, String group )
    {
        impressionGroups.put( adLocation, group );
    }

    /** @return the impression group of an ad location, or null when it has none */
    public static String getImpressionGroup( String adLocation )
    {
        return impressionGroups.get( adLocation );
    }

    // The app gives the SDK no targeting, so the targeting getters have nothing to return.

    public static String getKeywords()
    {
        return null;
    }

    public static GregorianCalendar getBirthday()
    {
        return null;
    }

    public static Gender getGender()
    {
        return null;
    }

    public static String getRequestPostalCode()
    {
        return null;
    }

    /**
     * @return the device location, or null before the first {@link TorrozaAdView} gave the SDK a
     *         context
     */
    public static DeviceLocation getLocationAwareness()
    {
        Context context = TorrozaContext.getAppContext();
        return context == null ? null : new DeviceLocation( context );
    }

    /**
     * Tells whether the app switched off an ad feature ("no-calendar", "no-photo", "no-sms",
     * "no-phone"). The app switches none off.
     */
    public static boolean IsFeatureSupportNeeded( String feature )
    {
        return false;
    }
}
