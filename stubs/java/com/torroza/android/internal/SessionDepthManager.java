/*
 * Stand-in for the Torroza ad SDK's session depth counter
 * (com.torroza.android.internal.SessionDepthManager), which is missing from the bundled SDK part.
 * Own code written from its caller, v2.provider.MacroSub.
 */
package com.torroza.android.internal;

/**
 * Counts the ad requests of this session; a session lasts as long as the app's process.
 */
public class SessionDepthManager
{
    private static int sessionDepth;

    public static synchronized int getSessionDepth()
    {
        return sessionDepth;
    }

    /** Called once for every ad request. */
    public static synchronized void increment()
    {
        sessionDepth++;
    }
}
