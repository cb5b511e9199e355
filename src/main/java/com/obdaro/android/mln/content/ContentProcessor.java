/*
 * Fetches remote resources through a ResourceManager with bounded waits and turns them into
 * navigation updates or refreshed app settings. A navigation request submits two requesters to the
 * application's shared executor, one for structure and one for images. It then blocks until both
 * finish and merges their results. A settings request fetches one resource and gives its stream to
 * AppSettings only when forced, when the response reports an update, or when AppSettings accepts
 * its checksum. Every method blocks the calling thread.
 */
package com.obdaro.android.mln.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.warden.NavigationUpdate;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class ContentProcessor {

    public static final String TAG = ContentProcessor.class.getSimpleName();

    /**
     * To be called from a separate thread, the processor may block while waiting for the resource
     * The default timeout will be 8 seconds
     *
     * @param resourceManager the ResourceManager to with which to perform the request
     * @param resourceUrl the url to request
     * @return the resource response
     */
    static ResourceResponse performResourceRequest(final ResourceManager resourceManager,
                                                   final String resourceUrl)
            throws ContentProcessorException {
        final Future<ResourceResponse> futureResponse = resourceManager.requestResource(resourceUrl);
        ResourceResponse response;
        try {
            // Any failure of the wait is folded into ResourceResponse.ERROR_RESPONSE, whether it
            // is the 8000 ms timeout, an interrupt or an exception from the request itself.
            // Callers therefore check the response instead of catching an exception.
            response = futureResponse.get(8000, TimeUnit.MILLISECONDS);
        } catch (final Exception e) {
            response = ResourceResponse.ERROR_RESPONSE;
        }
        return response;
    }

    /**
     * To be called from a separate thread, I/O operations will be performed synchronously
     *
     * @param context the applicationContext to supply information about the app and configuration
     * @param resourceManager the resource manager to use with the network requests
     * @return the result of the navigation update
     */
    public static NavigationUpdate requestRemoteNavigationUpdate(final Context context,
                                                                 final ResourceManager resourceManager)
            throws ContentProcessorException {
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(context);
        final ExecutorService execServ =
                ((MobileLocalNews) context.getApplicationContext()).getSharedExecutor();

        final NavigationStructureUpdateRequester structureRunnable =
                new NavigationStructureUpdateRequester(resourceManager, preferences, false);
        final NavigationImagesUpdateRequester imagesRunnable =
                new NavigationImagesUpdateRequester(resourceManager, preferences, false);

        // Both tasks are submitted before either is awaited, so structure and images load at the
        // same time on the shared executor.
        final Future<NavigationUpdate> structureUpdateFuture = execServ.submit(structureRunnable);
        final Future<NavigationUpdate> imagesUpdateFuture = execServ.submit(imagesRunnable);

        // Guava's Futures.get rethrows a checked failure of the task as ContentProcessorException.
        // The structure result is awaited first, so its failure throws before the images result is
        // read, even though the images task was already submitted.
        final NavigationUpdate structureUpdate = Futures.get(structureUpdateFuture, ContentProcessorException.class);
        final NavigationUpdate imagesUpdate = Futures.get(imagesUpdateFuture, ContentProcessorException.class);

        // This line is reached only when both futures completed without throwing.
        return NavigationUpdate.merge(structureUpdate, imagesUpdate);
    }


    /**
     * Submits, waits and merges exactly as requestRemoteNavigationUpdate does; the only difference
     * is that both requesters get true as their third argument instead of false.
     */
    public static NavigationUpdate requestLocalNavigationUpdate(final Context context,
                                                                final ResourceManager resourceManager)
            throws ContentProcessorException {
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(context);
        final ExecutorService execServ =
                ((MobileLocalNews) context.getApplicationContext()).getSharedExecutor();

        final NavigationStructureUpdateRequester structureRunnable =
                new NavigationStructureUpdateRequester(resourceManager, preferences, true);
        final NavigationImagesUpdateRequester imagesRunnable =
                new NavigationImagesUpdateRequester(resourceManager, preferences, true);

        final Future<NavigationUpdate> structureUpdateFuture = execServ.submit(structureRunnable);
        final Future<NavigationUpdate> imagesUpdateFuture = execServ.submit(imagesRunnable);

        final NavigationUpdate structureUpdate = Futures.get(structureUpdateFuture, ContentProcessorException.class);
        final NavigationUpdate imagesUpdate = Futures.get(imagesUpdateFuture, ContentProcessorException.class);

        return NavigationUpdate.merge(structureUpdate, imagesUpdate);
    }

    /**
     * Returns true when the settings were rewritten and false when no rewrite was needed. A
     * failure to fetch or apply them throws ContentProcessorException.
     */
    static boolean updateSettings(final Context context, final ResourceManager resourceManager,
                                  final SharedPreferences preferences, final boolean force)
            throws ContentProcessorException {
        final String url = String.format("https://settings.app-vendor.example/%1$s/4000/android/settings.gz",
                MobileLocalNews.getAppId());
        Log.d(TAG, "Updating local settings from resourc at: " + url);
        final ListenableFuture<ResourceResponse> requestFuture = resourceManager.requestResource(url);
        ResourceResponse response;
        try {
            // Unlike performResourceRequest, a timeout after 5000 ms or any other failure here
            // throws instead of yielding an error response.
            response = requestFuture.get(5000, TimeUnit.MILLISECONDS);
        } catch (final Exception exception) {
            Log.d(TAG, "Could Not Update Settings: Network Request Timeout");
            throw new ContentProcessorException("Unable to retrieve settings resource", exception);
        }
        if (response.hadError()) {
            Log.d(TAG, "Could Not Update Settings: Network Request Error");
            throw new ContentProcessorException("Unable to retrieve settings resource");
        }
        final AppSettings settings = new AppSettings(context);
        final String checksum = response.getChecksum();
        // For example, if force is false, the response was not updated and AppSettings does not
        // ask for an update for this checksum, no stream is opened and the method returns false.
        if (force == true || response.wasUpdated() || settings.shouldUpdateSettingsIndex(checksum)) {
            Log.d(TAG, "Settings being updated");
            InputStream stream = null;
            try {
                stream = response.getInputStream();
                // The checksum is stored only after update has read the stream without throwing,
                // so a failed update leaves the previous checksum in place.
                settings.update(stream);
                settings.storeSettingsIndexChecksum(checksum);
                return true;
            } catch (final Exception e) {
                throw new ContentProcessorException(e);
            } finally {
                // This runs on success and on failure; closeQuietly accepts a null stream and
                // ignores any exception thrown by close.
                IOUtils.closeQuietly(stream);
            }
        }
        // Update was not performed
        return false;
    }
}
