/*
 * Shows one streaming radio station with a play/pause button, loading spinner, status text,
 * station logo and a music-volume slider, all driven by the background StreamingRadioService. On
 * resume the fragment starts and binds that service and registers a receiver for its status
 * broadcasts. On pause it unbinds and unregisters, so these two steps must stay paired. Button
 * taps go through togglePlay, which pauses, resumes the URL already prepared, or resolves a
 * playlist URL on a worker thread and asks the service to listen to it. The controls then follow
 * the service's status broadcasts.
 */
package com.obdaro.android.mln.radio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.Subcategory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Arguments carry the stream path and logo URL, which onCreate reads. The view fields are set in
 * onCreateView, before onResume registers the receiver and binding that update them.
 */
public class RadioFragment extends SubcategoryBaseFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String IMAGE_KEY = "image";

    private static final String PATH_KEY = "path";

    private static final String TAG = RadioFragment.class.getSimpleName();

    /**
     * Stays null until onCreateView, so setVolume does nothing before then.
     */
    private AudioManager am;

    private ImageButton actionButton;

    /**
     * Created fresh on each attach and used by onPause to unbind. It is not cleared afterwards, so
     * it stays non-null after the first attach.
     */
    private ServiceConnection conn;

    private ProgressBar loadingSpinner;

    private String mImageUrl;

    private String mPath;

    private ImageView logoView;

    /**
     * Set when the binding connects, and cleared on disconnect and in onPause. onResume
     * re-attaches only while it is null, and togglePlay ignores taps while it is null.
     */
    private StreamingRadioService radioService;

    private TextView statusLine;

    private SeekBar.OnSeekBarChangeListener seekListener;

    private SeekBar volumeController;

    private final String LOG_TAG = "Radio_Player";

    /**
     * Music-stream volume read once in onCreateView to place the slider. It is not updated as the
     * slider moves.
     */
    int volume;

    /**
     * Maps each status broadcast onto the controls. Stopped, paused and error show the play icon,
     * started shows pause, and loading hides the button behind the spinner and makes it
     * unclickable. A missing status counts as stopped, and an unknown one changes only the text.
     * The message extra, when present, replaces the status line whatever the type.
     */
    private class StreamingStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(StreamingRadioService.STATUS_TYPE_EXTRA);
            String status_msg = intent.getStringExtra(StreamingRadioService.STATUS_MSG_EXTRA);
            if (status == null || status.equals(StreamingRadioService.STATUS_STOPPED)) {
                Log.d(LOG_TAG, "Received broadcast of status = stopped");
                loadingSpinner.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setClickable(true);
                actionButton.setImageResource(R.drawable.radio_play);
            }
            else if (status.equals(StreamingRadioService.STATUS_STARTED)) {
                Log.d(LOG_TAG, "Received broadcast of status = started");
                loadingSpinner.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setClickable(true);
                actionButton.setImageResource(R.drawable.radio_pause);
            }
            else if (status.equals(StreamingRadioService.STATUS_LOADING)) {
                Log.d(LOG_TAG, "Received broadcast of status = loading");
                actionButton.setVisibility(View.GONE);
                actionButton.setClickable(false);
                loadingSpinner.setVisibility(View.VISIBLE);
            }
            else if (status.equals(StreamingRadioService.STATUS_PAUSED)) {
                Log.d(LOG_TAG, "Received broadcast of status = paused");
                actionButton.setVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.GONE);
                actionButton.setClickable(true);
                actionButton.setImageResource(R.drawable.radio_play);

            }
            else if (status.equals(StreamingRadioService.STATUS_ERROR)) {
                Log.d(LOG_TAG, "Received broadcast of status = error");
                actionButton.setVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.GONE);
                actionButton.setClickable(true);
                actionButton.setImageResource(R.drawable.radio_play);
            }
            if (status_msg != null) {
                Log.d(LOG_TAG, "Setting status msg: " + status_msg);
                statusLine.setText(status_msg);
            }
        }
    }

    /**
     * One instance, made in the constructor, is reused for every register and unregister, so
     * onPause removes exactly what onResume registered.
     */
    private BroadcastReceiver statusReceiver;

    /**
     * Static with a weak reference, so the slider's listener does not keep the fragment alive.
     * Once the fragment is collected, slider moves are ignored.
     */
    private static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        WeakReference<RadioFragment> wFragment = null;

        public SeekBarListener(RadioFragment fragment) {
            wFragment = new WeakReference<RadioFragment>(fragment);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            RadioFragment fragment = wFragment.get();
            if (fragment != null) {
                // fromUser is not checked, so any progress change made after the listener is
                // attached also sets the system volume.
                int value = seekBar.getProgress();
                fragment.setVolume(value);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    public RadioFragment() {
        statusReceiver = new StreamingStatusReceiver();
    }

    /**
     * Packs catId and subcatId through the base class, plus the stream path and logo URL. A null
     * or empty imageUrl leaves the layout's own logo in place.
     */
    public static RadioFragment newInstance(String catId, String subcatId, String path,
            String imageUrl) {
        RadioFragment f = new RadioFragment();
        Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        args.putString(PATH_KEY, path);
        args.putString(IMAGE_KEY, imageUrl);
        f.setArguments(args);

        return f;
    }

    /**
     * Starts the service before binding so that it outlives this binding. The bind uses no flags,
     * which would not create the service by itself. Registering for the sticky status broadcast
     * delivers the service's last status at once, so the controls match the service even before
     * the connection arrives.
     */
    public void attachToPlaybackService(Context context) {
        Intent serviceIntent = new Intent(context, StreamingRadioService.class);

        // On connect, asks whether the service is already playing and sets the pause or play icon
        // to match. This covers returning to a station that kept streaming.
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(LOG_TAG, "CONNECT callback");
                radioService = ((StreamingRadioService.RadioBinder) service).getService();
                if (radioService.isPlaying()) {
                    Log.d(LOG_TAG, "radio was found to be playing when started");
                    actionButton.setImageResource(R.drawable.radio_pause);
                }
                else {
                    Log.d(LOG_TAG, "radio was found to be stopped when started");
                    actionButton.setImageResource(R.drawable.radio_play);
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

                Log.d(LOG_TAG, "DISCONNECT callback");
                radioService = null;

            }
        };

        context.startService(serviceIntent);
        context.bindService(serviceIntent, conn, 0);
        IntentFilter statusFilter = new IntentFilter(StreamingRadioService.STATUS_UPDATE_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver must say whether other apps may reach it; this one only hears
            // the service.
            context.registerReceiver(statusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(statusReceiver, statusFilter);
        }
    }

    /**
     * Turns a playlist URL into a stream URL by fetching it over the network, so it must run off
     * the main thread, as togglePlay's background task does. A URL ending in pls is parsed only
     * when the content type starts with audio/x-scpls. One ending in m3u is parsed whatever its
     * type. The first matching line wins. With no match, a non-playlist type or an IOException,
     * the input URL is returned unchanged.
     */
    private String getPlayableUrl(String audioStream) {
        String targetStream = audioStream;
        if (audioStream.endsWith("pls")) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(audioStream);
                connection = (HttpURLConnection) url.openConnection();
                String type = connection.getContentType();
                if (type != null && type.startsWith("audio/x-scpls")) {
                    Log.i(LOG_TAG, "The initial url pointed to pls type: " + type);
                    String plsText = IOUtils.toString(new BufferedInputStream(connection
                            .getInputStream()));
                    // Takes the value of the first FileN= line that has no whitespace after the
                    // sign. For lines File1=A and File2=B the result is A.
                    Pattern p = Pattern.compile("^File[\\d]*=([\\S]*)$", Pattern.MULTILINE);
                    Matcher m = p.matcher(plsText);
                    boolean foundStream = m.find();
                    if (foundStream) {
                        if (m.groupCount() > 0) {
                            targetStream = m.group(1);
                        }

                    }
                    else {
                        Log.i(LOG_TAG, "Found bad pls: " + plsText);
                    }
                }
                else {
                    Log.i(LOG_TAG, "The initial url pointed to non-pls: " + type);
                }

            } catch (IOException e) {
                Log.e(LOG_TAG, "Error starting to stream audio.", e);
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        else if (audioStream.endsWith("m3u")) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(audioStream);
                connection = (HttpURLConnection) url.openConnection();
                String plsText = IOUtils.toString(new BufferedInputStream(connection
                        .getInputStream()));
                // Takes the first whole line that starts with http, so lines starting with # are
                // passed over.
                Pattern p = Pattern.compile("^(http.*)$", Pattern.MULTILINE);
                Matcher m = p.matcher(plsText);
                boolean foundStream = m.find();
                if (foundStream) {
                    if (m.groupCount() > 0) {
                        targetStream = m.group(1);
                    }

                }
                else {
                    Log.i(LOG_TAG, "Found bad m3u: " + plsText);
                }

            } catch (IOException e) {
                Log.e(LOG_TAG, "Error starting to stream audio.", e);
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        else {
            Log.i(LOG_TAG, "The initial url pointed to non-pls,non-m3u");
        }
        return targetStream;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was made through newInstance, since the arguments are used without
        // a null check.
        Bundle args = getArguments();
        mPath = args.getString(PATH_KEY);
        mImageUrl = args.getString(IMAGE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup radioView = (ViewGroup) inflater.inflate(R.layout.radio_layout, container, false);
        statusLine = (TextView) radioView.findViewById(R.id.statusLine);
        volumeController = (SeekBar) radioView.findViewById(R.id.seekBar);
        actionButton = (ImageButton) radioView.findViewById(R.id.actionButton);
        logoView = (ImageView) radioView.findViewById(R.id.stationImage);
        loadingSpinner = (ProgressBar) radioView.findViewById(R.id.actionProgressBar);
        // The logo is loaded only for a non-empty URL, cached in memory and cropped to fill the
        // view.
        if (mImageUrl != null && mImageUrl.length() != 0) {
            logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .build();
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(mImageUrl, logoView, options);
        }
        // Starts on the play icon. The sticky status or the service connection corrects it after
        // onResume.
        actionButton.setImageResource(R.drawable.radio_play);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioFragment.this.togglePlay();

            }
        });

        // The slider's range is the music stream's maximum, so each progress value maps one-to-one
        // to a volume step.
        am = (AudioManager) getActivity().getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);
        volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeController.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeController.setProgress(volume);
        // The listener is attached after setProgress, so placing the initial value does not write
        // the volume back.
        seekListener = new SeekBarListener(this);
        volumeController.setOnSeekBarChangeListener(seekListener);

        return radioView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinding and unregistering use the application context, the same one onResume attached
        // with, because a binding or receiver is released on the context that made it.
        Context context = getActivity().getApplicationContext();
        // The binding is released even if the connection has not arrived yet.
        if (conn != null) {
            Log.d(LOG_TAG, "Pause: UNBIND RADIO SERV");
            context.unbindService(conn);
            radioService = null;
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged and ignored here.
        if (statusReceiver != null) {
            try {
                context.unregisterReceiver(statusReceiver);
            } catch (IllegalArgumentException ignored) {
                Log.d(TAG, "Receiver was not registered, but we want to prevent that from crashing");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // We might want to make this more robust by ensuring that connection is not null or making
        // it a boolean
        if (radioService == null) {
            // radioService is null after every onPause, so each resume attaches again with a new
            // connection and registers the receiver anew.
            Log.d(LOG_TAG, "Resume: BIND RADIO SERV");
            Context context = getActivity().getApplicationContext();
            attachToPlaybackService(context);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // FIXME THIS IS WRONG
        // WE CURRENTLY ARE NOT USING WHAT THIS BUNDLE IS CARRYING
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * value is a slider position from 0 to the stream maximum, and the system volume UI is shown
     * for each change.
     */
    public void setVolume(int value) {
        if (am != null) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Decides from the service's state. Playing pauses. A prepared player on the same URL as mPath
     * resumes without reloading. Anything else, including another station or a stopped or failed
     * stream, resolves the URL and starts a fresh listen.
     */
    private void togglePlay() {
        // We might want to make this more robust by ensuring that connection is not null or making
        // it a boolean
        if (radioService != null) {
            if (radioService.isPlaying()) {
                Log.d(TAG, "PAUSING");
                radioService.pause();
            }
            else {
                Log.d(TAG, "PLAYING");
                if (radioService.isPrepared() && mPath != null
                        && mPath.equals(radioService.getPlayingUrl())) {
                    radioService.play();
                }
                else {
                    AsyncTask<Void, Void, Void> startTask = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // mPath is overwritten with the resolved stream URL, which the
                                // service keeps as its playing URL. A later tap on this station
                                // can then resume with play instead of fetching the playlist
                                // again.
                                mPath = getPlayableUrl(mPath);
                                // Checked again because onPause may clear the service while the
                                // playlist is being fetched.
                                if (radioService != null) {
                                    // The service broadcasts loading and starts playback itself
                                    // once prepared. Any exception it throws is only printed, so
                                    // the controls stay as the last broadcast set them.
                                    radioService.listen(mPath, true);
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            return null;
                        }
                    };
                    TaskUtils.execute(startTask);
                }
            }
        }

    }

    /**
     * Reports this subcategory to the base class as an audio stream.
     */
    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        return Subcategory.SubcategoryType.AUDIO_STREAM;
    }
}
