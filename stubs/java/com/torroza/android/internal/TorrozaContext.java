/*
 * Stand-in for the Torroza ad SDK's context (com.torroza.android.internal.TorrozaContext), which
 * is missing from the bundled SDK part. Own code written from its callers: sdkmanager.AdFactory
 * and v2.provider.MacroSub.
 */
package com.torroza.android.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The SDK's hold on the app: the application context, kept for the SDK's static helpers.
 */
public class TorrozaContext
{
    private static Context appContext;

    public TorrozaContext( Context context )
    {
        appContext = context.getApplicationContext();
    }

    /** @return the application context, or null before the first TorrozaContext was made */
    public static Context getAppContext()
    {
        return appContext;
    }

    /**
     * @return the active network's type: "wifi", "mobile" or "other"; "none" without a network,
     *         "unknown" before the first TorrozaContext was made
     */
    public static String getNetType()
    {
        if( appContext == null )
        {
            return "unknown";
        }
        ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo info = manager.getActiveNetworkInfo();
        if( info == null )
        {
            return "none";
        }
        switch( info.getType() )
        {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }
}
