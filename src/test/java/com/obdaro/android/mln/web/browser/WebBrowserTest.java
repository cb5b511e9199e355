/*
 * Follows the same route as MediaViewerTest, opening News, swiping twice to the Video page and
 * tapping "Parade highlights", but leaves the feed unchanged. The item is therefore a
 * YouTube-typed page, and with nothing installed to handle it the tap must open
 * WebBrowserActivity.
 */
package com.obdaro.android.mln.web.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.Screen;
import com.obdaro.android.mln.categoryviewer.MultiGalleryFragment;
import com.obdaro.android.mln.categoryviewer.SubcategoryViewPager;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;

import org.junit.Test;

public class WebBrowserTest extends MlnTestCase {

    @Test
    public void aYouTubeVideoOpensInTheInAppBrowserWhenNoYouTubeAppIsThere() {
        ViewCategoryActivity category = openCategory("News");
        // Local, Photos, then Video: two swipes across the subcategory pages.
        runUntil("the stream", () -> findText(category.getWindow().getDecorView(), "Bridge reopens after repairs") != null);
        SubcategoryViewPager pages = Screen.findAll(category.getWindow().getDecorView(), SubcategoryViewPager.class).get(0);
        Screen.swipeLeft(pages);
        host.run(500);
        Screen.swipeLeft(pages);
        runUntil("the videos", () -> findText(Screen.shownPage(category, MultiGalleryFragment.class).getView(), "Parade highlights") != null);
        tap(findText(Screen.shownPage(category, MultiGalleryFragment.class).getView(), "Parade highlights"));

        WebBrowserActivity browser = host.runUntil(WebBrowserActivity.class, 10000);
        assertNotNull(browser);
        // The WebView must have loaded the page URL, and the title bar shows that same URL.
        assertEquals("http://static.news.example/pages/video.html", shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("http://static.news.example/pages/video.html", ((TextView) browser.findViewById(R.id.titleText)).getText().toString());
    }
}
