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
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;

import org.junit.Test;

public class WebBrowserTest extends MlnTestCase {

    @Test
    public void aYouTubeVideoOpensInTheInAppBrowserWhenNoYouTubeAppIsThere() {
        ViewCategoryActivity category = openCategory("News");
        runUntil("the Video tile", () -> findText(category.getWindow().getDecorView(), "Video") != null);
        for (android.view.View v : Screen.findAll(category.getWindow().getDecorView(), com.obdaro.android.mln.categoryviewer.SubcategoryTile.class)) { int[] at = new int[2]; v.getLocationInWindow(at); System.out.println("DBG tile " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight()); }
        System.out.println("DBG root " + category.getWindow().getDecorView().getWidth());
        Screen.tap(findText(category.getWindow().getDecorView(), "Video"));
        host.run(2000);
        for (android.app.Fragment f : category.getFragmentManager().getFragments()) System.out.println("DBG " + f + " " + f.getUserVisibleHint());
        runUntil("the videos", () -> findText(Screen.shownPage(category, MultiGalleryFragment.class).getView(), "Parade highlights") != null);
        tap(findText(Screen.shownPage(category, MultiGalleryFragment.class).getView(), "Parade highlights"));

        WebBrowserActivity browser = host.runUntil(WebBrowserActivity.class, 10000);
        assertNotNull(browser);
        assertEquals("http://static.news.example/pages/video.html", shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("http://static.news.example/pages/video.html", ((TextView) browser.findViewById(R.id.titleText)).getText().toString());
    }
}
