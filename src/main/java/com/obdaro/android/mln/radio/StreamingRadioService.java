package com.obdaro.android.mln.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import java.io.IOException;

/**
 * This is the background service that handles actual streaming. As an android service, it will
 * continue running while the user hops around within the app or even if the app is closed
 * altogether.
 */
public class StreamingRadioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {

    /**
     * Local binder that hands out the service object itself; it is usable only by clients in the
     * same process.
     */
    public class RadioBinder extends Binder {
        public StreamingRadioService getService() {
            return StreamingRadioService.this;
        }
    }

    /**
     * One id for sendNotification and cancelNotification, so each play replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFY_ID = 41511616;

    public static final String STATUS_ERROR = "Error";

    public static final String STATUS_LOADING = "Loading";

    // Extra for the status message text
    public static final String STATUS_MSG_EXTRA = "com.obdaro.android.mln.radio.STATUS_MSG_EXTRA";

    public static final String STATUS_PAUSED = "Paused";

    public static final String STATUS_STARTED = "Started";

    public static final String STATUS_STOPPED = "Stopped";

    // Extra for the status type
    public static final String STATUS_TYPE_EXTRA = "com.obdaro.android.mln.radio.STATUS_TYPE_EXTRA";

    public static final String STATUS_UPDATE_ACTION = "com.obdaro.android.mln.radio.STATUS";

    private static final String LOG_TAG = StreamingRadioService.class.toString();

    /**
     * The last sticky status sent, kept so the next one can remove it. At most one sticky status
     * stays pending for late receivers.
     */
    private Intent lastChangeBroadcast;

    private NotificationManager notificationManager;

    private MediaPlayer radioPlayer;

    private String mediaUrl = null;

    /**
     * Guards the MediaPlayer calls that need a prepared player. Set in onPrepared and cleared in
     * stop.
     */
    private boolean isPrepared = false;

    /**
     * Incremented in onBind and onRebind, decremented in onUnbind, always under this lock. A count
     * of zero while not playing shuts the service down.
     */
    private int bindCount = 0;

    private final RadioBinder mBinder = new RadioBinder();

    /**
     * Removes the streaming notification from the user's area.
     */
    public void cancelNotification() {
        notificationManager.cancel(NOTIFY_ID);
    }

    /**
     * This is the media url that was last loaded and played or attempted to be played. If there was
     * a problem loading the stream requested at this URL, then it is possible that this url is no
     * longer playing. {@link StreamingRadioService#isPlaying()}
     * 
     * @return - Currently playing url
     */
    public String getPlayingUrl() {
        return mediaUrl;
    }

    /**
     * Tests whether or not the service is playing music AND is prepared
     * {@link StreamingRadioService#isPrepared()} should you need to test that separately.
     * 
     * @return - true if playing and prepared
     */
    public synchronized boolean isPlaying() {
        // Returns false before preparation without querying the player.
        return isPrepared ? radioPlayer.isPlaying() : false;
    }

    /**
     * Tests whether or not the service has prepared the stream and is thus able to be played. Work
     * may be lost if this operation is calling before this call returns true.
     * 
     * @return true if can be played.
     */
    public synchronized boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Starts listening to an audio steam of url. If the service {@link StreamingRadioService#isPlaying()}, then
     * it is stopped first. Playback starts as soon as the stream is prepared.
     * 
     * @param url - the url string that represents the url we are to start playing
     * @param stream - unused
     * @throws IllegalArgumentException - If the url is invalid
     * @throws IllegalStateException - If we cannot play the stream in the way we are intending
     * @throws IOException - If we cannot access the stream (such as if we disconnected from the
     *             net!)
     */
    public void listen(String url, boolean stream) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Stops active playback first, which cancels the notification and clears isPrepared.
        // Playback itself begins later, in onPrepared.
        if (isPlaying()) {
            this.stop();
        }
        mediaUrl = url;
        synchronized (this) {
            Log.d(LOG_TAG, "reset: " + url);
            // reset returns the player to the idle state, the only state where setDataSource is
            // allowed, whatever it was doing before.
            radioPlayer.reset();
            // A paused stream was not stopped above; the new one is not prepared until onPrepared.
            isPrepared = false;

            radioPlayer.setDataSource(url);
            radioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Log.d(LOG_TAG, "Preparing: " + url);
            // Returns at once; completion arrives in onPrepared, and failure in onError.
            radioPlayer.prepareAsync();
            Log.d(LOG_TAG, "Waiting for prepare");
            Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
            statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_LOADING);
            statusChange.putExtra(STATUS_MSG_EXTRA,
                    this.getApplicationContext().getString(R.string.player_loading));
            sendStatusBroadcast(statusChange);
        }

    }

    /*
     * This is a hint to Binders to not pass a reference to this service around outside your
     * package unless you are somehow assured of who might be holding the reference
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder to every client.
        synchronized (this) {
            bindCount++;
            Log.d(LOG_TAG, "Radio stream service bound to, count=" + bindCount);
            return mBinder;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(LOG_TAG, "buffering msg: percent=" + percent);
    }

    @Override
    public void onCreate() {
        // The service receives all of the player's callbacks.
        radioPlayer = new MediaPlayer();
        radioPlayer.setOnBufferingUpdateListener(this);
        radioPlayer.setOnErrorListener(this);
        radioPlayer.setOnPreparedListener(this);
        radioPlayer.setOnInfoListener(this);
        Log.d(LOG_TAG, "Radio streaming service constructed");

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Leaves a sticky STOPPED status so any receiver starts from a known state.
        Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
        statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_STOPPED);
        statusChange.putExtra(STATUS_MSG_EXTRA,
                this.getApplicationContext().getString(R.string.player_stopped));
        sendStatusBroadcast(statusChange);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "SRS onDestroy called!");
        // stop cancels the notification and leaves a final STOPPED status.
        stop();
        radioPlayer.release();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(LOG_TAG, "error msg: what=" + what + " extra=" + extra);
        // Any error is reported to receivers as STOPPED, with the error text.
        if (isPlaying()) {
            this.stop();
        }
        // The errored player no longer plays (so isPlaying above is false) and cannot play again
        // until listen resets it; its notification goes.
        isPrepared = false;
        cancelNotification();
        Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
        statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_STOPPED);
        statusChange.putExtra(STATUS_MSG_EXTRA,
                getApplicationContext().getString(R.string.player_error_loading));
        sendStatusBroadcast(statusChange);
        // returning false will cause onCompletion to be run
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(LOG_TAG, "info msg: what=" + what + " extra=" + extra);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from any other player. Playback starts as soon as preparation ends.
        if (radioPlayer != null && radioPlayer.equals(mp)) {
            isPrepared = true;
            this.play();
        }

    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        synchronized (this) {
            bindCount++;
            Log.d(LOG_TAG, "Radio stream service re-bound to, count=" + bindCount);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "SRS start command called! intent=" + intent + ", flags=" + flags
                + ", startid=" + startId);
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (this) {
            bindCount--;
            Log.d(LOG_TAG, "Radio stream service unbound from, " + bindCount
                    + " remaining, isPlaying=" + isPlaying());
            // A paused stream counts as not playing, so the last unbind while paused also shuts
            // the service down.
            if (!isPlaying() && bindCount == 0) {
                Log.w(LOG_TAG, "Everyone unbound and not playing, Streaming Radio shutting down.");
                stopSelf();
            }
            else {
                Log.d(LOG_TAG, "Still playing, bindcount = " + bindCount);
            }
            // Returning true makes later binds arrive in onRebind, which keeps bindCount counting
            // them.
            return true;
        }
    }

    /**
     * Causes the mediaplayer to stop playing, but as is the nature of streams, not cause it to stop
     * prefetching or buffering or anything.
     */
    public synchronized void pause() {
        Log.d(LOG_TAG, "pause recieved");
        // Ignored before preparation. The notification is only meant to be shown while playing.
        if (isPrepared) {
            radioPlayer.pause();
            cancelNotification();
            Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
            statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_PAUSED);
            statusChange.putExtra(STATUS_MSG_EXTRA,
                    this.getApplicationContext().getString(R.string.player_paused));
            sendStatusBroadcast(statusChange);

        }
    }

    /**
     * The public method to begin playing the current media stream. Note that this is not the
     * Android onStart method, be careful.
     */
    public synchronized void play() {
        Log.d(LOG_TAG, "play recieved");
        // Calling play before preparation only logs; no status is broadcast.
        if (!isPrepared) {
            Log.e(LOG_TAG, "play - not prepared");
        }
        else {
            Log.d(LOG_TAG, "starting to play");
            radioPlayer.start();
            Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
            statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_STARTED);
            statusChange.putExtra(STATUS_MSG_EXTRA,
                    getApplicationContext().getString(R.string.player_playing));
            sendStatusBroadcast(statusChange);
            sendNotification();
        }
    }

    /**
     * Sends a standard notification to Android telling them that we're playing
     * something, both for the globalness but also so they don't close us.
     * {@link StreamingRadioService#cancelNotification()}
     */
    public void sendNotification() {
        int icon = android.R.drawable.ic_media_play;
        CharSequence tickerText = getApplicationContext().getString(R.string.app_name)
                + " is streaming audio.";
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        // Ongoing and no-clear, so the user cannot dismiss it while audio plays. Tapping it opens
        // LoadingActivity in a new task.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        Context context = this.getApplicationContext();
        CharSequence contentTitle = this.getString(R.string.app_name);
        CharSequence contentText = tickerText;
        Intent notificationIntent = new Intent(this, LoadingActivity.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        notificationManager.notify(NOTIFY_ID, notification);
    }

    /**
     * Sends a sticky broadcast of the intent to use with {@link android.content.BroadcastReceiver}.
     * 
     * @param toBroadcast - An Intent with at least the
     *            {@link StreamingRadioService#STATUS_TYPE_EXTRA} to specify the STATUS of the
     *            player
     */
    @SuppressWarnings("deprecation")
    public void sendStatusBroadcast(Intent toBroadcast) {
        // Removes the previous sticky status so a receiver registering later sees only the newest
        // one.
        if (lastChangeBroadcast != null) {
            this.getApplicationContext().removeStickyBroadcast(lastChangeBroadcast);
        }
        lastChangeBroadcast = toBroadcast;
        this.getApplicationContext().sendStickyBroadcast(lastChangeBroadcast);
    }

    /**
     * The public method to stop the current media stream. Note that this is not the Android
     * onStop method, be careful.
     */
    public synchronized void stop() {
        Log.d(LOG_TAG, "stop");
        // Only a prepared player is stopped; one still preparing is reset, so onPrepared does not
        // start it after all. The notification is cancelled and STOPPED is broadcast even when
        // nothing was playing.
        if (isPrepared) {
            radioPlayer.stop();
            isPrepared = false;
        } else {
            radioPlayer.reset();
        }
        cancelNotification();
        Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
        statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_STOPPED);
        statusChange.putExtra(STATUS_MSG_EXTRA,
                getApplicationContext().getString(R.string.player_stopped));
        sendStatusBroadcast(statusChange);
    }
}
