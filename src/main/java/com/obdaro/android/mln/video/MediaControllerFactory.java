/*
 * Creates a new MediaController for the given context on each call. Nothing is cached or shared
 * between callers.
 */
package com.obdaro.android.mln.video;

import android.content.Context;

import com.obdaro.android.mln.video.impl.MediaController;

/**
 * Builds the playback controls for MediaViewerActivity.
 */
public class MediaControllerFactory {

    public static MediaController createController(Context context) {
        return new MediaController(context);
    }
}
