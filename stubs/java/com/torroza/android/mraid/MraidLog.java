/*
 * Stand-in for the Torroza ad SDK's MRAID logger (com.torroza.android.mraid.MraidLog), which is
 * missing from the bundled SDK part. Own code written from its caller, MraidView.
 */
package com.torroza.android.mraid;

import android.util.Log;

/**
 * Writes to the Android log; the one-argument forms use the tag "MRAID".
 */
public class MraidLog
{
    private static final String TAG = "MRAID";

    public static void d( String tag, String message )
    {
        Log.d( tag, message );
    }

    public static void v( String message )
    {
        Log.v( TAG, message );
    }

    public static void v( String tag, String message )
    {
        Log.v( tag, message );
    }

    public static void i( String message )
    {
        Log.i( TAG, message );
    }

    public static void i( String tag, String message )
    {
        Log.i( tag, message );
    }

    public static void e( String message )
    {
        Log.e( TAG, message );
    }

    public static void e( String tag, String message )
    {
        Log.e( tag, message );
    }
}
