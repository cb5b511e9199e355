/*
 * Launch runs as a chain driven by local broadcasts from ContentService. onCreate registers
 * mReceiver and asks for the settings. A settings success starts the session and requests core
 * images and navigation, and a navigation success builds the screen stack from getTargetUri and
 * finishes this activity. Any failure broadcast opens a single non-cancelable dialog whose Retry
 * re-sends the failed action with RETRY_DELAY. mDone and mFailedDialog keep repeated broadcasts
 * from opening the screens twice or stacking dialogs.
 */
package com.obdaro.android.mln.frontpage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.ContentService;
import com.obdaro.android.mln.content.FrontPageCategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.content.navigation.MlnUriUtils;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.android.mln.services.warden.LoadingLifecycleEvent;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.tester.TesterLoginActivity;
import com.google.common.base.Strings;

/**
 * The launcher. Shows the splash while the settings and then the navigation are downloaded, starts
 * a new session, and opens the front page (or the category the settings name). A failed download
 * offers to retry. A test build (app id 1042) first asks the tester to log in and pick an app,
 * which comes back here with that app's id.
 */
public class LoadingActivity extends MLNBaseActivity {
    private static final String TAG = LoadingActivity.class.getSimpleName();
    /**
     * Extra key built from the class's simple name; in test mode its value replaces the app id
     * before anything is downloaded.
     */
    public static final String EXTRA_SELECTED_APP_ID = TAG + ".EXTRA_SELECTED_APP_ID";
    /**
     * Milliseconds the content service waits before a retried download.
     */
    private static final int RETRY_DELAY = 1000;

    private TextView mStatusText;
    private View mLoadingLayout;
    private Dialog mFailedDialog;
    /**
     * Set once the navigation has opened the next screens; any later navigation broadcast is then
     * ignored.
     */
    private boolean mDone = false;

    /**
     * LocalBroadcastManager delivers on the main thread, so the handlers below may touch views and
     * dialogs directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);
            if (ContentService.ACTION_SETTINGS_UPDATED.equals(action)) {
                onSettingsLoaded();
            } else if (ContentService.ACTION_SETTINGS_UPDATE_FAILED.equals(action)) {
                // Each failure maps to its own message and to the action that retries only the
                // failed step: settings failures retry settings, navigation failures retry
                // navigation.
                showLoadingFailedDialog(R.string.no_settings, ContentService.ACTION_UPDATE_SETTINGS);
            } else if (ContentService.ACTION_NAVIGATION_UPDATED.equals(action)) {
                onNavigationLoaded();
            } else if (ContentService.ACTION_NAVIGATION_UPDATE_FAILED.equals(action)) {
                showLoadingFailedDialog(R.string.no_navigation, ContentService.ACTION_UPDATE_NAVIGATION);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (MobileLocalNews.isInTestMode()) {
            // The tester screen sends the chosen app id back in this extra. Without it, control
            // passes to TesterLoginActivity and onCreate returns before any receiver is registered
            // or any download started.
            if (intent.hasExtra(EXTRA_SELECTED_APP_ID)) {
                MobileLocalNews.setAppId(intent.getStringExtra(EXTRA_SELECTED_APP_ID));
            } else {
                startActivity(new Intent(this, TesterLoginActivity.class));
                finish();
                return;
            }
        }

        // Counted only on a fresh start, so recreating the activity after a configuration change
        // does not count another open.
        if (savedInstanceState == null) {
            countAppOpen();
        }

        setContentView(R.layout.loading_page);
        showSplash();
        mLoadingLayout = findViewById(R.id.loadingLayout);
        mStatusText = (TextView) findViewById(R.id.loadingStatusText);
        showLoading(R.string.loading_message);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ContentService.ACTION_SETTINGS_UPDATED);
        filter.addAction(ContentService.ACTION_SETTINGS_UPDATE_FAILED);
        filter.addAction(ContentService.ACTION_NAVIGATION_UPDATED);
        filter.addAction(ContentService.ACTION_NAVIGATION_UPDATE_FAILED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // A delay of 0 adds no retry extra; the chain continues in mReceiver.
        startContentService(ContentService.ACTION_UPDATE_SETTINGS, 0);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        if (mFailedDialog != null) {
            mFailedDialog.dismiss();
            mFailedDialog = null;
        }
        super.onDestroy();
    }

    private void countAppOpen() {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // Example: with no stored count the read gives 0 and 1 is written; commit writes
        // synchronously.
        final int count = prefs.getInt(MobileLocalNews.APP_OPEN_COUNT, 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(MobileLocalNews.APP_OPEN_COUNT, count + 1);
        editor.commit();
    }

    /**
     * The splash image the settings named, once it has been downloaded; until then the app's own.
     */
    private void showSplash() {
        final ImageView splash = (ImageView) findViewById(R.id.splashLogo);
        // The downloaded bitmap is used only in SPLASH_MODE_DOWNLOADED and only when it could be
        // read; otherwise the layout's own image stays.
        if (CoreImageUtils.getSplashMode(this) == CoreImageUtils.SPLASH_MODE_DOWNLOADED) {
            final Bitmap bitmap = CoreImageUtils.getSplashBitmap(this);
            if (bitmap != null) {
                splash.setImageBitmap(bitmap);
            }
        }
        findViewById(R.id.logoLayout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_in));
    }

    private void showLoading(int statusId) {
        mStatusText.setText(statusId);
        // The slide-in runs only when the layout was hidden, so calls made while it is showing
        // just change the status text.
        if (mLoadingLayout.getVisibility() != View.VISIBLE) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_spinner_slidein));
        }
    }

    private void hideLoading() {
        if (mLoadingLayout.getVisibility() == View.VISIBLE) {
            mLoadingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_spinner_slideout));
            // INVISIBLE rather than GONE keeps the space the layout takes.
            mLoadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void startContentService(String action, int retryDelay) {
        final Intent intent = new Intent(this, ContentService.class);
        intent.setAction(action);
        // First attempts pass 0 and send no RETRY_DELAY extra; only the Retry button passes a
        // delay.
        if (retryDelay > 0) {
            intent.putExtra(ContentService.RETRY_DELAY, retryDelay);
        }
        startService(intent);
    }

    /**
     * With the settings stored, the services may use them, the session can start, and the
     * navigation and core images are fetched.
     */
    private void onSettingsLoaded() {
        showLoading(R.string.settings_loaded);
        // Announced on the services bus, not by broadcast, before the session starts.
        getServicesBus().post(new LoadingLifecycleEvent(LoadingLifecycleEvent.Step.SETTINGS_FINISHED));

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // Falls back to the app_name string when the settings hold no name.
        MobileLocalNews.setAppName(prefs.getString(AppSettings.APP_NAME_KEY, getString(R.string.app_name)));

        final MLNSession session = MLNSession.getNewInstance(this);
        // The app-open event carries the same target uri that onNavigationLoaded later opens.
        session.recordEvent(session.getEventFactory().createAppOpenEvent(getTargetUri()));

        // Both downloads start together, but mReceiver's filter holds no core image action, so
        // only the navigation result moves the launch on.
        startContentService(ContentService.ACTION_UPDATE_CORE_IMAGES, 0);
        startContentService(ContentService.ACTION_UPDATE_NAVIGATION, 0);
    }

    private void onNavigationLoaded() {
        // Guards against a repeated ACTION_NAVIGATION_UPDATED starting the screens a second time.
        if (mDone) {
            return;
        }
        mDone = true;
        Log.d(TAG, "Loaded, opening " + getTargetUri());
        showLoading(R.string.front_page_loading);
        // Example: a settings category "10" yields the front page, then the category viewer for
        // "10"; the front page id yields only the front page.
        MlnUriUtils.getIntentStack(this, getTargetUri()).startActivities();
        // Called right after starting the activities so the fade and splash_out animations replace
        // the default transition.
        overridePendingTransition(android.R.anim.fade_in, R.anim.splash_out);
        finish();
    }

    /**
     * The category that the settings say to open at, else the front page.
     */
    private MlnUri getTargetUri() {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        String categoryId = prefs.getString(AppSettings.OPEN_AT_TO_CAT_KEY, null);
        // An empty id counts as absent, so an empty setting also opens the front page.
        if (Strings.isNullOrEmpty(categoryId)) {
            categoryId = FrontPageCategory.FRONTPAGE_CAT_ID;
        }
        return MlnUri.create(categoryId);
    }

    private boolean isNetworkAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Says which download failed; without a network it says so too and offers the network
     * settings. Retry asks for the failed download again, Exit leaves the app.
     */
    private void showLoadingFailedDialog(int messageId, final String retryAction) {
        // Only one dialog at a time: a failure arriving while one is showing is dropped, and none
        // is shown while the activity is finishing.
        if (isFinishing() || mFailedDialog != null) {
            return;
        }
        hideLoading();
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.no_network_title);
        dialog.setContentView(R.layout.loading_failed_dialog);
        // Not cancelable, so Back cannot close it without a choice between Retry and Exit.
        dialog.setCancelable(false);

        ((TextView) dialog.findViewById(R.id.message)).setText(messageId);
        final TextView reason = (TextView) dialog.findViewById(R.id.message_reason);
        final View settingsButton = dialog.findViewById(R.id.settingsButton);
        // The network is checked once, when the dialog is built; the reason text and settings
        // button keep that state even if the network changes afterwards.
        if (isNetworkAvailable()) {
            reason.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
        } else {
            reason.setText(R.string.no_network_reason);
            reason.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the system wireless settings while the dialog stays up, so Retry is
                    // still there on return.
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            });
        }

        dialog.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first clears mFailedDialog, so a failure of the retried download can
                // show a fresh dialog.
                dismissFailedDialog();
                showLoading(R.string.loading_message);
                startContentService(retryAction, RETRY_DELAY);
            }
        });
        dialog.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissFailedDialog();
                finish();
            }
        });
        // Stored before show so the guard above, dismissFailedDialog and onDestroy all see it.
        mFailedDialog = dialog;
        dialog.show();
    }

    private void dismissFailedDialog() {
        if (mFailedDialog != null) {
            mFailedDialog.dismiss();
            mFailedDialog = null;
        }
    }
}
