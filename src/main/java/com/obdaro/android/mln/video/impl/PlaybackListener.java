package com.obdaro.android.mln.video.impl;

/**
 * What a MediaController reports to the screen that shows it.
 */
public interface PlaybackListener {

    void onPlaybackError();

    void onPlaybackFinished();

    /**
     * @param url The url that is now prepared and can be played.
     */
    void onPlaybackReady(String url);

    void onShareRequested();

    void onVideoCloseRequested();
}
