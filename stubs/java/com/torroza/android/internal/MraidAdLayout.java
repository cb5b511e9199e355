/*
 * Stand-in for the Torroza ad SDK's MRAID ad container
 * (com.torroza.android.internal.MraidAdLayout), which is missing from the bundled SDK part. Own
 * code written from its caller, mraid.MraidView.
 */
package com.torroza.android.internal;

import android.content.Context;
import android.widget.FrameLayout;

import com.torroza.android.TorrozaAdView;

/**
 * Holds a TorrozaAdView's MraidView, so the MraidView can ask its TorrozaAdView whether a fetch
 * is running.
 */
public class MraidAdLayout extends FrameLayout
{
    private final TorrozaAdView torrozaAdView;

    public MraidAdLayout( Context context, TorrozaAdView torrozaAdView )
    {
        super( context );
        this.torrozaAdView = torrozaAdView;
    }

    public TorrozaAdView getTorrozaAdView()
    {
        return torrozaAdView;
    }
}
