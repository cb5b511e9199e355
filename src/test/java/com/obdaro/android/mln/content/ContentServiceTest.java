/*
 * Drives ContentService's actions by starting the service with an action and listening for its
 * result broadcasts on the local broadcast manager. The tests then inspect what the action left
 * behind: preferences, events posted on the app's content bus, saved files and settings checksums.
 * Most tests run the settings update first, because the later actions work from the settings it
 * stores. A failing server is simulated by renaming the served settings file out of the way.
 */
package com.obdaro.android.mln.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NavigationUpdateEvent;
import com.obdaro.android.mln.bus.content.SubcategoryUpdateEvent;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.android.mln.settings.AppSettings;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContentServiceTest extends MlnTestCase {
    /**
     * The served settings file's path under the test data, which tests rename to make the download
     * fail.
     */
    private static final String SETTINGS = "settings.app-vendor.example/1001/4000/android/settings.gz";

    /** Starts the service with the action and runs the app until one of the awaited broadcasts comes. */
    private String runService(String action, String... awaited) {
        // Filled by the receiver on the main looper while `host.run` pumps the app, so no locking
        // is needed.
        final List<String> broadcasts = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : awaited) {
            filter.addAction(broadcast);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        // The receiver is registered before the service starts, so a broadcast sent quickly is not
        // missed.
        LocalBroadcastManager.getInstance(host.application()).registerReceiver(receiver, filter);
        host.application().startService(new Intent(host.application(), ContentService.class).setAction(action));
        // Pumps at most 500 rounds of 20 ms, about 10 seconds of app time, and stops at the first
        // awaited broadcast.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            host.run(20);
        }
        // Unregistering stops a later call from counting this call's broadcasts. A timeout yields
        // null, and otherwise the result is the first action received.
        LocalBroadcastManager.getInstance(host.application()).unregisterReceiver(receiver);
        return broadcasts.isEmpty() ? null : broadcasts.get(0);
    }

    private String updateSettings() {
        // Awaiting both the success and the failure broadcast lets a failure return at once
        // instead of after the full timeout.
        return runService(ContentService.ACTION_UPDATE_SETTINGS, ContentService.ACTION_SETTINGS_UPDATED, ContentService.ACTION_SETTINGS_UPDATE_FAILED);
    }

    @Test
    public void settingsDownloadLandsInThePreferences() {
        assertEquals(ContentService.ACTION_SETTINGS_UPDATED, updateSettings());
        // The preference keys and values compared here come from the served settings file.
        assertEquals("http://static.news.example/content/navigation.json", prefs().getString("100041", null));
        assertTrue(prefs().getBoolean("100014", false));
    }

    @Test
    public void settingsFromAFailingServerGiveTheFailedBroadcast() {
        File settings = dataFile(SETTINGS);
        File away = new File(settings.getPath() + ".away");
        // The rename must succeed, or the server would still find the file and the test would
        // prove nothing.
        assertTrue(settings.renameTo(away));
        try {
            assertEquals(ContentService.ACTION_SETTINGS_UPDATE_FAILED, updateSettings());
        } finally {
            // Restored in finally so a failed assertion cannot leave later tests without their
            // settings file.
            away.renameTo(settings);
        }
        // A failed download must store nothing, so the key stays absent.
        assertNull(prefs().getString("100041", null));
    }

    @Test
    public void navigationUpdatePostsTheFilteredCategoriesOnTheContentBus() {
        final List<NavigationUpdateEvent> events = new ArrayList<NavigationUpdateEvent>();
        // Only navigation events are recorded; the other callbacks ignore theirs.
        ContentBusWatcher.ContentBusWatcherDelegate delegate = new ContentBusWatcher.ContentBusWatcherDelegate() {
            public void processNavigationUpdateEvent(NavigationUpdateEvent event) {
                events.add(event);
            }

            public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent event) {
            }

            public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
            }
        };
        ((MobileLocalNews) host.application()).getContentBus().register(new ContentBusWatcher(delegate));
        // Settings come first so the navigation index URL is present in the preferences.
        updateSettings();
        assertEquals(ContentService.ACTION_NAVIGATION_UPDATED, runService(ContentService.ACTION_UPDATE_NAVIGATION,
                ContentService.ACTION_NAVIGATION_UPDATED, ContentService.ACTION_NAVIGATION_UPDATE_FAILED));

        // One navigation update must post exactly one event.
        assertEquals(1, events.size());
        // Flattens each category's id followed by its subcategories' ids, in the posted order, so
        // the expected string checks both filtering and ordering.
        List<String> ids = new ArrayList<String>();
        for (Category category : events.get(0).getCategories()) {
            ids.add(category.getId());
            for (Subcategory subcategory : category.getSubcategories()) {
                ids.add(subcategory.getId());
            }
        }
        // Dropped: a dead subcategory (104), an iPhone-only one (105), a category left with only an
        // unknown type (40) and a dead category (50).
        assertEquals("[10, 100, 101, 102, 103, 20, 200, 201, 30, 300]", ids.toString());
    }

    @Test
    public void coreImagesAreSavedAndAFlushClearsThem() throws Exception {
        updateSettings();
        host.application().startService(new Intent(host.application(), ContentService.class)
                .setAction(ContentService.ACTION_UPDATE_CORE_IMAGES));
        // There is no broadcast to await here, so the loop polls the splash mode instead, again
        // for at most 500 × 20 ms.
        for (int i = 0; i < 500 && CoreImageUtils.getSplashMode(host.application()) != CoreImageUtils.SPLASH_MODE_DOWNLOADED; i++) {
            host.run(20);
        }
        ResourceManager resourceManager = ((MobileLocalNews) host.application()).getResourceManager();
        File splash = resourceManager.getFileFromSave(CoreImageUtils.SPLASH_IMAGE_SAVE_FILE_NAME);
        // The saved splash must match the served high-resolution image byte for byte.
        assertTrue(FileUtils.contentEquals(dataFile("static.news.example/images/splash-hires.png"), splash));

        // The flush must remove the saved splash image and the stored settings index checksum.
        assertEquals(ContentService.ACTION_CACHE_FLUSHED, runService(ContentService.ACTION_FLUSH_CACHE, ContentService.ACTION_CACHE_FLUSHED));
        assertNull(resourceManager.getFileFromSave(CoreImageUtils.SPLASH_IMAGE_SAVE_FILE_NAME));
        assertFalse(new AppSettings(host.application()).getSettingsIndexChecksum().isPresent());
    }
}
