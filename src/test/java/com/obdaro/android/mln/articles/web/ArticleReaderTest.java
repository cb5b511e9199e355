package com.obdaro.android.mln.articles.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.Screen;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.gallery.ViewImageGalleryActivity;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class ArticleReaderTest extends MlnTestCase {

    @Test
    public void aCardOpensTheReaderAtItsArticleInTheServedTemplateAndSwipingShowsTheNext() {
        ViewArticleStreamSetActivity reader = openArticle("Library extends weekend hours");

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(shownPage(reader)).getLastLoadDataWithBaseURL();
        // The page is loaded with the base URL stored in setting 100112.
        assertEquals(prefs().getString("100112", null), page.baseUrl);
        assertTrue(page.data, page.data.contains("function loadArticle(item)"));
        // The article placeholder must have been replaced, not left in the HTML.
        assertFalse(page.data.contains("<!--MLN_ARTICLE-->"));
        // The opened card's article is put into the template as a JSON object whose guid is
        // local-2.
        assertTrue(page.data, page.data.contains("var article={\"guid\":\"local-2\""));
        // With no stored size, the page starts at font index 0.
        assertTrue(page.data.contains("\"currentFontIndex\":0"));

        // A left swipe moves on to the next article, local-3. The one-second run lets the pager
        // settle before the page is read.
        Screen.swipeLeft(reader.findViewById(R.id.articlePager));
        host.run(1000);
        assertTrue(shadowOf(shownPage(reader)).getLastLoadDataWithBaseURL().data.contains("\"guid\":\"local-3\""));
    }

    @Test
    public void adjustTextSetsTheFontSizeOfThePagesAndStoresIt() {
        ViewArticleStreamSetActivity reader = openArticle("Bridge reopens after repairs");

        chooseMenuItem(reader, "Adjust Text");
        host.run(200);
        // Tapping size5 stores the zero-based index 4 and calls setFontSize(4) on the shown page
        // through a javascript: URL.
        Screen.tap(reader.findViewById(R.id.size5));
        host.run(200);

        assertEquals(4, prefs().getInt("ARTICLE_FONT_SIZE_INDEX", -1));
        assertEquals("javascript:setFontSize(4)", shadowOf(shownPage(reader)).getLastLoadedUrl());
    }

    @Test
    public void anAdPageComesBetweenArticlesAndShareSendsTheArticleShownAfterIt() {
        ViewArticleStreamSetActivity reader = openArticle("Bridge reopens after repairs");
        ViewPager pager = (ViewPager) reader.findViewById(R.id.articlePager);
        // Four pages means the three articles plus one ad page.
        runUntil("the ad placed among the 3 articles", () -> pager.getAdapter().getCount() == 4);

        // Two swipes from the opened article reach the ad page, where the action bar is hidden.
        Screen.swipeLeft(pager);
        host.run(1000);
        Screen.swipeLeft(pager);
        host.run(1000);
        assertNotNull(Screen.shownPage(reader, InterstitialAdFragment.class));
        assertFalse(reader.getActionBar().isShowing());

        // One more swipe passes the ad to an article, and the action bar shows again.
        Screen.swipeLeft(pager);
        host.run(1000);
        assertTrue(reader.getActionBar().isShowing());
        chooseMenuItem(reader, "Share");
        host.run(200);
        // Share goes out as a chooser, so the ACTION_SEND intent is read from the EXTRA_INTENT of
        // the last outside intent.
        Intent shared = host.outsideIntents().get(host.outsideIntents().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://static.news.example/stories/local-3.html"));
        assertEquals("Council passes the budget", shared.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void pageSignalsOpenTheImageViewerAndTheBrowserAndRecordAppEvents() {
        ViewArticleStreamSetActivity reader = openArticle("Bridge reopens after repairs");
        WebView page = shownPage(reader);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A true result means the client handled the signal itself instead of letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(page, "mln://signal?type=image&index=0"));
        ViewImageGalleryActivity gallery = host.runUntil(ViewImageGalleryActivity.class, 10000);
        assertNotNull(gallery);
        runUntil("the image's title", () -> findText(gallery.getWindow().getDecorView(), "The bridge") != null);
        // Pressing back in the image viewer must return to the reader.
        gallery.onBackPressed();
        assertNotNull(host.runUntil(ViewArticleStreamSetActivity.class, 10000));

        // The target URL is encoded with Uri.encode so its ":" and "/" characters stay inside the
        // url parameter.
        assertTrue(client.shouldOverrideUrlLoading(page, "mln://signal?type=url&url=" + Uri.encode("http://static.news.example/stories/local-1.html")));
        host.run(200);
        Intent opened = host.outsideIntents().get(host.outsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://static.news.example/stories/local-1.html", opened.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(page, "mln://signal?type=event&category=Article&action=Played&label=" + Uri.encode("bridge clip")));
        // The event hit is the last one the Tracker recorded, and its fields come from the
        // signal's query parameters.
        Map<String, String> hit = Tracker.getSentHits().get(Tracker.getSentHits().size() - 1);
        assertEquals("event", hit.get("hitType"));
        assertEquals("Article", hit.get("category"));
        assertEquals("Played", hit.get("action"));
        assertEquals("bridge clip", hit.get("label"));
    }

    /** From the launcher to the News category, then a tap on the article's card. */
    private ViewArticleStreamSetActivity openArticle(String title) {
        ViewCategoryActivity category = openCategory("News");
        // Waits for a known first card. The stream is then taken as the grandparent of that card's
        // title view, which depends on the card layout.
        runUntil("the stream", () -> findText(category.getWindow().getDecorView(), "Bridge reopens after repairs") != null);
        AbsListView stream = (AbsListView) findText(category.getWindow().getDecorView(), "Bridge reopens after repairs").getParent().getParent();
        // Scrolls one position at a time, running the host after each step, until the wanted title
        // is on screen.
        for (int position = 1; findText(stream, title) == null; position++) {
            stream.setSelection(position);
            host.run(50);
        }
        tap(findText(stream, title));
        ViewArticleStreamSetActivity reader = host.runUntil(ViewArticleStreamSetActivity.class, 10000);
        assertNotNull(reader);
        // The one-second run lets the reader load its pages before it is returned.
        host.run(1000);
        return reader;
    }

    private static WebView shownPage(ViewArticleStreamSetActivity reader) {
        // Takes the first WebView inside the article page fragment that is on screen.
        return Screen.findAll(Screen.shownPage(reader, WebViewArticlePageFragment.class).getView(), WebView.class).get(0);
    }

    private static void chooseMenuItem(ViewArticleStreamSetActivity reader, String title) {
        // Menu actions are found by their content description, not by their visible text.
        Screen.tap(Screen.described(reader.getWindow().getDecorView(), title));
    }
}
