/*
 * Exercises ContentWarden's subcategory updates against a served feed, collecting each
 * SubcategoryUpdateEvent that reaches the content bus through a watcher delegate. `local` first
 * stores the feed and image index URLs in the preferences and fetches the navigation on the
 * calling thread, which yields the subcategory to update. `update` then requests an update and
 * waits until the cumulative event count is reached. Two more checks cover an unchanged feed
 * keeping its content and empty bodies becoming failures.
 */
package com.obdaro.android.mln.content.warden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NavigationUpdateEvent;
import com.obdaro.android.mln.bus.content.SubcategoryUpdateEvent;
import com.obdaro.android.mln.bus.subcategory.SubcategoryVisibleEvent;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.ContentProcessor;
import com.obdaro.android.mln.content.ContentProcessorException;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.settings.AppSettings;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ContentWardenTest extends MlnTestCase {
    /**
     * Events in arrival order across every update in one test, so `update` takes the expected
     * total to pick out its own event.
     */
    private final List<SubcategoryUpdateEvent> mEvents = new ArrayList<SubcategoryUpdateEvent>();
    private final ContentBusWatcher.ContentBusWatcherDelegate mDelegate = new ContentBusWatcher.ContentBusWatcherDelegate() {
        public void processNavigationUpdateEvent(NavigationUpdateEvent event) {
        }

        public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent event) {
            mEvents.add(event);
        }

        public void processSubcategoryVisibleEvent(SubcategoryVisibleEvent event) {
        }
    };

    /**
     * `events` is the running total expected after this request, which makes it a 1-based index.
     * For example, a second call passes 2 and reads `mEvents.get(1)`. If too few events arrive,
     * `get` throws.
     */
    private VersionedSubcategoryContent update(ContentWarden warden, Subcategory subcategory, int events) {
        warden.requestSubcategoryUpdate(subcategory);
        for (int i = 0; i < 500 && mEvents.size() < events; i++) {
            host.run(20);
        }
        SubcategoryUpdateEvent event = mEvents.get(events - 1);
        assertFalse(event.hadError());
        return event.getContent();
    }

    /** The first subcategory (Local) of the served navigation. */
    private Subcategory local(MobileLocalNews app) throws Exception {
        // commit writes synchronously, so the URLs are stored before the navigation request reads
        // them.
        prefs().edit()
                .putString(AppSettings.CONTENT_FEEDS_INDEX_URL_KEY, "http://static.news.example/content/navigation.json")
                .putString(AppSettings.IMAGE_INDEX_URL_KEY, "http://static.news.example/content/images.json")
                .commit();
        return ContentProcessor.requestRemoteNavigationUpdate(app, app.getResourceManager())
                .getCategories().get(0).getSubcategories().get(0);
    }

    @Test
    public void servedFeedBecomesASubcategoryUpdateAndAnUnchangedOneKeepsItsContent() throws Exception {
        MobileLocalNews app = (MobileLocalNews) host.application();
        Subcategory local = local(app);
        // The watcher is registered after `local` so that only warden events are recorded.
        app.getContentBus().register(new ContentBusWatcher(mDelegate));
        ContentWarden warden = app.getContentWarden();

        VersionedSubcategoryContent first = update(warden, local, 1);
        assertSame(local, mEvents.get(0).getTarget());
        List<String> titles = new ArrayList<String>();
        for (Article article : first.getArticles()) {
            titles.add(article.getTitle());
        }
        assertEquals("[Bridge reopens after repairs, Library extends weekend hours, Council passes the budget]", titles.toString());
        // The first article's thumbnail URL is taken from the served feed.
        assertEquals("http://static.news.example/images/article-1.png", first.getArticles().get(0).getThumbnailUrl());

        VersionedSubcategoryContent second = update(warden, local, 2);
        // An unchanged feed keeps its checksum, and the very same article list instance is handed
        // out again.
        assertEquals(first.getChecksum(), second.getChecksum());
        assertSame(first.getArticles(), second.getArticles());
    }

    @Test
    public void anEmptyFeedOrNavigationBodyIsAFailureNotAHang() throws Exception {
        MobileLocalNews app = (MobileLocalNews) host.application();
        Subcategory local = local(app);
        app.getContentBus().register(new ContentBusWatcher(mDelegate));
        // An empty feed body must produce an event flagged as an error, not leave the wait
        // hanging.
        FileUtils.writeStringToFile(dataFile("static.news.example/feeds/local.json"), "", StandardCharsets.UTF_8);
        app.getContentWarden().requestSubcategoryUpdate(local);
        runUntil("the update", () -> !mEvents.isEmpty());
        assertTrue(mEvents.get(0).hadError());

        FileUtils.writeStringToFile(dataFile("static.news.example/content/navigation.json"), "", StandardCharsets.UTF_8);
        try {
            // The navigation request runs off the main thread with a 10000 ms limit. An exception
            // thrown inside arrives wrapped in ExecutionException.
            host.callInBackground(() -> ContentProcessor.requestRemoteNavigationUpdate(app, app.getResourceManager()), 10000);
            // Reached only if the empty navigation body was parsed without error.
            fail("an empty navigation was taken");
        } catch (ExecutionException failed) {
            assertTrue(failed.getCause() instanceof ContentProcessorException);
        }
    }
}
