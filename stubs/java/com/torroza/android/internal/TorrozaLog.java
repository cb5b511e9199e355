/*
 * Stand-in for the Torroza ad SDK's logger (com.torroza.android.internal.TorrozaLog), which is
 * missing from the bundled SDK part. Own code written from its callers: sdkmanager.AdFactory,
 * sdks.DomobProvider and v2.provider.MacroSub.
 */
package com.torroza.android.internal;

import android.util.Log;

/**
 * Writes to the Android log.
 */
public class TorrozaLog
{
    private static final String TAG = "Torroza";

    public static void d( String tag, String message )
    {
        Log.d( tag, message );
    }

    public static void i( String message )
    {
        Log.i( TAG, message );
    }

    public static void i( String tag, String message )
    {
        Log.i( tag, message );
    }

    public static void w( String tag, String message )
    {
        Log.w( tag, message );
    }

    public static void e( String tag, String message )
    {
        Log.e( tag, message );
    }

    public static void e( String tag, String message, Throwable throwable )
    {
        Log.e( tag, message, throwable );
    }
}
