/*
 * Stand-in for the Torroza ad SDK's rule manager (com.torroza.android.rules.RuleMgr), which is
 * missing from the bundled SDK part. Own code written from its caller, v2.provider.MacroSub.
 */
package com.torroza.android.rules;

public class RuleMgr
{
    /** This stand-in gets no rules from the ad host, so the cap is fixed. */
    private static final int MAX_SESSION_DEPTH = 100;

    /** @return the highest session depth that ad requests report */
    public static int getMaxSessionDepth()
    {
        return MAX_SESSION_DEPTH;
    }
}
