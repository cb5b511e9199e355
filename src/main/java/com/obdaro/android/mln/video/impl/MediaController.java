/*
 * Wraps a VideoView with its own controls. Calls must come in this order: constructor,
 * attachToComponents, then setPlayableUrl. The click handlers and setPlayableUrl use the video
 * view and listener that attachToComponents sets. Starting playback posts mProgressUpdater, which
 * redraws the seek bar and times every second. Pausing, completion and errors cancel that loop and
 * show the play icon. A drag on the seek bar jumps the video and redraws the times at once.
 */
package com.obdaro.android.mln.video.impl;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.mln.R;

import java.util.Locale;

/**
 * Playback controls laid over a VideoView: a top bar with close, title and share, and a bottom
 * bar with play/pause, elapsed time, a seek bar and remaining time. It drives the VideoView and
 * reports readiness, completion, errors, close and share to its PlaybackListener.
 */
public class MediaController extends FrameLayout {

    /**
     * Delay between progress redraws, in milliseconds. The time labels show whole seconds, so once
     * a second is enough.
     */
    private static final int PROGRESS_INTERVAL_MS = 1000;

    private final ImageButton mActionButton;
    private final SeekBar mSeekBar;
    private final TextView mTitleView;
    private final TextView mElapsedTimeView;
    private final TextView mRemainingTimeView;
    /**
     * Set by attachToComponents, not by the constructor, and null until then. The buttons and seek
     * bar reach it, so it must be attached before they are used.
     */
    private VideoView mVideoView;
    private PlaybackListener mListener;
    private String mUrl;

    /**
     * Refreshes the seek bar and times once a second while the video plays.
     */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The runnable re-posts itself only while the video plays, so the loop also ends by
            // itself when playback stops without a cancel.
            if (mVideoView.isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public MediaController(Context context) {
        super(context);
        // The layout is inflated with this view as parent and attached, so the bars become
        // children of this FrameLayout and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.video_controls_layout, this, true);
        mActionButton = (ImageButton) findViewById(R.id.actionButton);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mTitleView = (TextView) findViewById(R.id.videoTitle);
        mElapsedTimeView = (TextView) findViewById(R.id.videoElapsedTime);
        mRemainingTimeView = (TextView) findViewById(R.id.videoRemainingTime);

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onVideoCloseRequested();
            }
        });
        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShareRequested();
            }
        });
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles both ways. It asks the video view whether it is playing
                // instead of keeping its own flag.
                if (mVideoView.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The setProgress calls in updateProgress also reach
                // this listener, but with fromUser false, so they do not seek the video.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                    // The times follow the thumb at once, without waiting for the next tick.
                    showTimes(progress, seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void attachToComponents(VideoView videoView, PlaybackListener listener) {
        mVideoView = videoView;
        mListener = listener;
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once prepared, the duration is known, so the bar and times are drawn before play
                // starts. The listener gets the url stored by setPlayableUrl.
                updateProgress();
                mListener.onPlaybackReady(mUrl);
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                showPaused();
                mListener.onPlaybackFinished();
            }
        });
        // Returning true means the error is handled here, so VideoView shows no dialog of its own.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showPaused();
                mListener.onPlaybackError();
                return true;
            }
        });
    }

    /**
     * Needs attachToComponents first, since it hands the url to mVideoView. The url is kept so
     * onPrepared can report it.
     */
    public void setPlayableUrl(String url, String title) {
        mUrl = url;
        mTitleView.setText(title);
        mVideoView.setVideoURI(Uri.parse(url));
    }

    public void startPlayback() {
        mVideoView.start();
        mActionButton.setImageResource(R.drawable.vid_pause);
        // Any pending update is removed before posting, so repeated starts keep a single loop
        // instead of stacking several.
        removeCallbacks(mProgressUpdater);
        post(mProgressUpdater);
    }

    public void pausePlayback() {
        mVideoView.pause();
        showPaused();
    }

    private void showPaused() {
        removeCallbacks(mProgressUpdater);
        mActionButton.setImageResource(R.drawable.vid_play);
    }

    private void updateProgress() {
        // VideoView returns -1 as the duration before the video is ready, so the value is clamped
        // to 0 for the seek bar max.
        int duration = Math.max(0, mVideoView.getDuration());
        int position = mVideoView.getCurrentPosition();
        mSeekBar.setMax(duration);
        // The max is set before the progress because the seek bar clamps progress to its max.
        mSeekBar.setProgress(position);
        showTimes(position, duration);
    }

    private void showTimes(int position, int duration) {
        mElapsedTimeView.setText(formatTime(position));
        // Remaining time never goes below zero. Position 30000 of 95000 shows "-1:05", and
        // position 95000 of 90000 shows "-0:00".
        mRemainingTimeView.setText("-" + formatTime(Math.max(0, duration - position)));
    }

    /**
     * @return The time as minutes and seconds, e.g. 83000 ms gives "1:23".
     */
    private static String formatTime(int milliseconds) {
        // Integer division drops the milliseconds, so 83999 ms also gives "1:23". Minutes are not
        // capped at 60, so 5400000 ms gives "90:00".
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
