/*
 * Handles content maintenance requests one at a time on the IntentService worker thread and
 * reports their outcome through local broadcasts. onCreate takes the resource manager, content
 * warden and shared executor from the application object. onHandleIntent can first sleep for a
 * retry delay, then dispatches on the intent action. Settings and navigation updates finish before
 * the handler returns, and each sends one success or failure broadcast. A cache flush sends
 * ACTION_CACHE_FLUSHED once it is done. Core image downloads are only submitted to the shared
 * executor and send no broadcast.
 */
package com.obdaro.android.mln.content;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.content.warden.NavigationUpdate;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ContentService extends IntentService {

    public static final String ACTION_UPDATE_SETTINGS =
            "com.obdaro.android.mln.content.ACTION_UPDATE_SETTINGS";
    public static final String ACTION_UPDATE_CORE_IMAGES =
            "com.obdaro.android.mln.content.ACTION_UPDATE_CORE_IMAGES";
    public static final String ACTION_UPDATE_NAVIGATION =
            "com.obdaro.android.mln.content.ACTION_UPDATE_NAVIGATION";
    /**
     * The string ends in ACTION_UPDATE_FLUSH_CACHE, which differs from the constant's name, so
     * senders must use this constant.
     */
    public static final String ACTION_FLUSH_CACHE =
            "com.obdaro.android.mln.content.ACTION_UPDATE_FLUSH_CACHE";
    /**
     * The extra holds a wait in milliseconds that is applied before the requested action runs.
     */
    public static final String RETRY_DELAY =
            "com.obdaro.android.mln.content.RETRY_DELAY";

    private static final String TAG = ContentService.class.getSimpleName();
    /**
     * These are built from TAG, so the action strings read like
     * "ContentService.ACTION_SETTINGS_UPDATED". TAG must stay declared above them, because a
     * static initializer cannot refer forward to a field by its simple name.
     */
    public static final String ACTION_SETTINGS_UPDATED = TAG + ".ACTION_SETTINGS_UPDATED";
    public static final String ACTION_SETTINGS_UPDATE_FAILED = TAG + ".ACTION_SETTINGS_UPDATE_FAILED";
    public static final String ACTION_NAVIGATION_UPDATED = TAG + ".ACTION_NAVIGATION_UPDATED";
    public static final String ACTION_NAVIGATION_UPDATE_FAILED = TAG + ".ACTION_NAVIGATION_UPDATE_FAILED";
    public static final String ACTION_CACHE_FLUSHED = TAG + ".ACTION_CACHE_FLUSHED";
    public static final String EXTRA_WAS_UPDATED = TAG + ".EXTRA_WAS_UPDATED";

    private ResourceManager mResourceManager;
    private ContentWarden mWarden;
    private ExecutorService mExecutorService;

    public ContentService() {
        super(TAG);
    }

    /**
     * Starts the image downloads and returns without waiting, so their results arrive later on the
     * shared executor. The tablet logo is fetched only when its URL is present. For the splash
     * image, a missing URL resets the splash mode to the default instead.
     */
    public void asyncUpdateCoreImages() {
        final Optional<String> tabletLogoUrl = CoreImageUtils.getTabletImageUrl(this);
        if (tabletLogoUrl.isPresent()) {
            final Runnable tabletUpdateRunnable = CoreImageUtils.getTabletImageDownloadRunnable(this,
                    tabletLogoUrl.get(),
                    mResourceManager);
            mExecutorService.submit(tabletUpdateRunnable);
        }
        final Optional<String> splashUrl = CoreImageUtils.getSplashImageUrl(this);
        if (splashUrl.isPresent()) {
            final Runnable splashUpdateRunnable = CoreImageUtils.getSplashImageDownloadRunnable(this,
                    splashUrl.get(),
                    mResourceManager);
            mExecutorService.submit(splashUpdateRunnable);
        } else {
            CoreImageUtils.setSplashMode(this, CoreImageUtils.SPLASH_MODE_DEFAULT);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the application class to be MobileLocalNews. The three collaborators
        // are fetched once here and reused by every intent this instance handles.
        final MobileLocalNews context = Preconditions.checkNotNull((MobileLocalNews) getApplicationContext());
        mResourceManager = context.getResourceManager();
        mWarden = context.getContentWarden();
        mExecutorService = context.getSharedExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles requests to update the settings, the core images or the navigation,
     * or to flush the cached resources.
     *
     * @param intent Action for internal handling
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.d(TAG, "onHandleIntent: " + intent.getAction());
        if (intent.hasExtra(RETRY_DELAY)) {
            // Because hasExtra has already matched, the 1000 ms fallback applies only when the
            // extra is not stored as an int. The sleep holds the worker thread, so intents queued
            // behind this one wait as well.
            final int delay = intent.getIntExtra(RETRY_DELAY, 1000);
            Log.d(TAG, "Waiting for retry delay: " + delay);
            Uninterruptibles.sleepUninterruptibly(delay, TimeUnit.MILLISECONDS);
            Log.d(TAG, "Continuing after delay: " + delay);
        }

        // A switch on a String throws NullPointerException for an intent with no action. An
        // unknown action reaches the default branch and throws.
        switch (intent.getAction()) {
            case ACTION_UPDATE_SETTINGS:
                synchronousUpdateSettings();
                break;

            case ACTION_UPDATE_CORE_IMAGES:
                asyncUpdateCoreImages();
                break;

            case ACTION_UPDATE_NAVIGATION:
                synchronousUpdateContent();
                break;

            case ACTION_FLUSH_CACHE:
                synchronousDeleteCachedResources();
                break;

            default:
                throw new RuntimeException("Must specify valid action in intent");
        }
    }

    public void synchronousDeleteCachedResources() {
        mResourceManager.clear();
        // The stored settings checksum is cleared along with the resource cache, and the broadcast
        // goes out only after both calls return.
        new AppSettings(this).storeSettingsIndexChecksum(null);
        final Intent response = new Intent(ACTION_CACHE_FLUSHED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    /**
     * Fetches navigation remotely, hands it to the warden, and waits up to 10 seconds for it to be
     * applied. Any exception, including that timeout, becomes ACTION_NAVIGATION_UPDATE_FAILED, so
     * each call sends exactly one broadcast.
     */
    public void synchronousUpdateContent() {
        Intent response;
        try {
            final NavigationUpdate update = ContentProcessor.requestRemoteNavigationUpdate(this, mResourceManager);
            final Future<Void> future = mWarden.submitNavigationUpdate(update);
            Futures.get(future, 10, TimeUnit.SECONDS, ContentProcessorException.class);
            response = new Intent(ACTION_NAVIGATION_UPDATED);
        } catch (final Exception e) {
            e.printStackTrace();
            response = new Intent(ACTION_NAVIGATION_UPDATE_FAILED);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }


    public void synchronousUpdateSettings() {
        final SharedPreferences globalPrefs = MobileLocalNews
                .getSharedPreferences(this);
        Intent response;
        try {
            // force is false, so the settings are rewritten only when the response or the stored
            // checksum calls for it. EXTRA_WAS_UPDATED passes that true or false result to
            // receivers.
            final boolean wasUpdated = ContentProcessor.updateSettings(this, mResourceManager, globalPrefs, false);
            response = new Intent(ACTION_SETTINGS_UPDATED);
            response.putExtra(EXTRA_WAS_UPDATED, wasUpdated);
        } catch (final Exception e) {
            e.printStackTrace();
            response = new Intent(ACTION_SETTINGS_UPDATE_FAILED);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
