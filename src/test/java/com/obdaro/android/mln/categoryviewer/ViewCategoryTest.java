/*
 * Tests the category screen: the subcategory tile bar and pager following each other with a ping
 * per visit, restoring the page after recreation, switching between full and condensed cards, the
 * photo grid, the multi gallery, and web pages whose URLs come from settings. Some tests rewrite
 * the navigation, feed or settings JSON files before the screen opens, so the screen sees the
 * edited data. The helpers move the pager as a swipe would, fetch the page fragment, read the
 * WebView's last loaded URL and find cards and tiles.
 */
package com.obdaro.android.mln.categoryviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamCondensedItemView;
import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamItemView;
import com.obdaro.android.mln.gallery.ViewImageGalleryActivity;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.video.MediaViewerActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class ViewCategoryTest extends MlnTestCase {

    @Test
    public void theTileBarListsTheSubcategoriesAndMovesWithThePagerRecordingEachVisit() {
        ViewCategoryActivity news = openCategory("News");
        SubcategoryListView bar = (SubcategoryListView) news.findViewById(R.id.header);
        SubcategoryViewPager pager = (SubcategoryViewPager) news.findViewById(R.id.pager);
        runUntil("the tiles", () -> bar.getChildCount() > 1);
        // News has four subcategories, with Local on the first tile and Photos on the second.
        assertEquals(4, bar.getAdapter().getCount());
        assertEquals("Local", tileTitle(bar, 0));
        assertEquals("Photos", tileTitle(bar, 1));

        View photos = bar.getChildAt(1);
        // Touches the centre of the second tile in the bar's coordinates. The y value assumes the
        // tile starts at the top of the bar.
        touch(bar, photos.getLeft() + photos.getWidth() / 2f, photos.getHeight() / 2f);
        assertEquals(1, pager.getCurrentItem());
        // The visit is recorded with category 10 and the Photos subcategory 101.
        assertNotNull(awaitPing("category_id=10&subcategory_id=101&"));

        // Moving the pager moves the bar's selection too, the opposite direction from the tile
        // tap.
        pager.setCurrentItem(2);
        assertEquals(2, bar.getSelectedItemPosition());
        assertNotNull(awaitPing("category_id=10&subcategory_id=102&"));
    }

    @Test
    public void aScreenRecreatedAfterAMoveOpensAtTheSubcategoryMovedTo() {
        ViewCategoryActivity news = openCategory("News");
        SubcategoryViewPager pager = (SubcategoryViewPager) news.findViewById(R.id.pager);
        // The pager is moved only after its adapter exists and holds all four pages.
        runUntil("the pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        pager.setCurrentItem(2);
        host.run(200);
        // Position 2 corresponds to subcategory 102, which the activity reports as its current
        // subcategory.
        assertEquals("102", news.getSubcategoryId());

        // The recreated screen must open at position 2 again rather than at the first page.
        ViewCategoryActivity restored = (ViewCategoryActivity) host.recreateTop();
        SubcategoryViewPager restoredPager = (SubcategoryViewPager) restored.findViewById(R.id.pager);
        runUntil("the pages again", () -> restoredPager.getAdapter() != null && restoredPager.getAdapter().getCount() == 4);
        assertEquals(2, restoredPager.getCurrentItem());
    }

    @Test
    public void adjustLayoutSwitchesTheStreamBetweenFullAndCondensedCards() {
        ViewCategoryActivity news = openCategory("News");
        runUntil("a full card", () -> card(news, "Bridge reopens after repairs") instanceof ArticleStreamItemView);

        // The same menu item toggles the layout and stores it in ARTICLE_STREAM_IS_CONDENSED. A
        // second selection goes back to full cards.
        news.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, adjustLayout(news));
        runUntil("a condensed card", () -> card(news, "Bridge reopens after repairs") instanceof ArticleStreamCondensedItemView);
        assertTrue(prefs().getBoolean(AppSettings.ARTICLE_STREAM_IS_CONDENSED, false));

        news.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, adjustLayout(news));
        runUntil("a full card again", () -> card(news, "Bridge reopens after repairs") instanceof ArticleStreamItemView);
    }

    @Test
    public void theGalleryGridShowsTheImagesAndATapOpensTheImageViewerAtThatImage() {
        ViewCategoryActivity news = openCategory("News");
        SubcategoryViewPager pager = (SubcategoryViewPager) news.findViewById(R.id.pager);
        // Page 1 is the Photos subcategory, and its grid holds the images.
        GridView grid = (GridView) page(pager, 1).getView().findViewById(R.id.gridView);
        runUntil("the two images", () -> grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(0)).getDrawable() != null && ((ImageView) grid.getChildAt(1)).getDrawable() != null);

        tap(grid.getChildAt(1));
        ViewImageGalleryActivity viewer = host.runUntil(ViewImageGalleryActivity.class, 10000);
        // The viewer is opened at the index of the tapped image, 1.
        assertEquals(1, viewer.getIntent().getIntExtra(ViewImageGalleryActivity.EXTRA_ITEM_POSITION, -1));
    }

    @Test
    public void theMultiGalleryShowsATilePerArticleAndATapOpensTheMediaViewer() throws Exception {
        ObjectMapper json = new ObjectMapper();
        File videos = dataFile("static.news.example/feeds/video.json");
        JsonNode feed = json.readTree(videos);
        ((ArrayNode) feed.get("items")).add(json.readTree("{\"guid\": \"video-2\", \"title\": \"Council meeting\","
                + " \"link\": \"http://static.news.example/stories/video-2.html\", \"content\": \"<p>The meeting.</p>\","
                + " \"pubDateEpochMs\": 1699990000000, \"media\": [[{\"class\": \"video\", \"url\": \"http://static.news.example/video/council.mp4\","
                + " \"type\": \"video/mp4\", \"title\": \"Council meeting\"}]]}"));
        // The feed gains a second article, video-2, with a single video media entry in its nested
        // media array, and is written back before the screen opens.
        json.writeValue(videos, feed);

        ViewCategoryActivity news = openCategory("News");
        SubcategoryViewPager pager = (SubcategoryViewPager) news.findViewById(R.id.pager);
        View page = page(pager, 2).getView();
        runUntil("a tile per article", () -> findText(page, "Parade highlights") != null && findText(page, "Council meeting") != null);

        tap(findText(page, "Council meeting"));
        MediaViewerActivity viewer = host.runUntil(MediaViewerActivity.class, 10000);
        // The media viewer must open at item position 0.
        assertEquals(0, viewer.getIntent().getIntExtra(MediaViewerActivity.EXTRA_ITEM_POSITION, -1));
    }

    @Test
    public void webWeatherRadarAndTrafficPagesLoadTheUrlsOfTheirSettingsAndTrafficGetsTheDetectedLocation() throws Exception {
        addTrafficAndWebPages();
        // Location permissions are granted, and a GPS fix at 45.0, -93.5 stamped with the current
        // time is set as the last known location.
        shadowOf(host.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.0);
        here.setLongitude(-93.5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.application().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ViewCategoryActivity weather = openCategory("Weather");
        SubcategoryViewPager pager = (SubcategoryViewPager) weather.findViewById(R.id.pager);
        // Pages 0 to 3 of Weather are the two existing pages followed by the Traffic and Almanac
        // pages added above.
        assertEquals("http://static.news.example/pages/weather.html", pageUrl(pager, 0));
        assertEquals("http://static.news.example/pages/radar.html", pageUrl(pager, 1));
        assertEquals("http://static.news.example/pages/traffic.html", pageUrl(pager, 2));
        // Once the traffic page finishes, it is given the detected coordinates 45.0 and -93.5
        // through a javascript: call.
        assertEquals("javascript:(function() {useAppLocation(45.0, -93.5);})()", trafficPageFinished(pager));
        assertEquals("http://static.news.example/pages/almanac.html", pageUrl(pager, 3));
    }

    @Test
    public void withoutADetectedLocationTheTrafficPageIsNotHandedTheMarkOfAnUnsetSavedLocation() throws Exception {
        addTrafficAndWebPages();
        File settings = dataFile("settings.app-vendor.example/1001/4000/android/settings.gz");
        // The settings file is read as UTF-8 text, and the entry whose value is "-93.265" is given
        // an empty value before the screen opens.
        FileUtils.writeStringToFile(settings, FileUtils.readFileToString(settings, StandardCharsets.UTF_8)
                .replace("\"value\": \"-93.265\"", "\"value\": \"\""), StandardCharsets.UTF_8);

        SubcategoryViewPager pager = (SubcategoryViewPager) openCategory("Weather").findViewById(R.id.pager);
        assertEquals("http://static.news.example/pages/traffic.html", pageUrl(pager, 2));
        // The traffic page's last load is still its own URL, so no javascript: location call was
        // made after it finished.
        assertEquals("http://static.news.example/pages/traffic.html", trafficPageFinished(pager));
    }

    /** The Weather category gets a traffic page and a web page. */
    private static void addTrafficAndWebPages() throws Exception {
        // Weather is the second Category in navigation.json. The two subcategories are appended
        // with orders 3 and 4, so they become pages 2 and 3, and Traffic has an empty path.
        ObjectMapper json = new ObjectMapper();
        File navigation = dataFile("static.news.example/content/navigation.json");
        JsonNode categories = json.readTree(navigation);
        ArrayNode weatherPages = (ArrayNode) categories.get("Category").get(1).get("Subcategory");
        weatherPages.add(json.readTree("{\"id\": \"202\", \"name\": \"Traffic\", \"order\": \"3\", \"subcategory_type_id\": \"16\", \"live\": \"1\","
                + " \"path\": \"\", \"description\": \"\", \"image\": \"\", \"Device\": [\"android\"]}"));
        weatherPages.add(json.readTree("{\"id\": \"203\", \"name\": \"Almanac\", \"order\": \"4\", \"subcategory_type_id\": \"15\", \"live\": \"1\","
                + " \"path\": \"http://static.news.example/pages/almanac.html\", \"description\": \"\", \"image\": \"\", \"Device\": [\"android\"]}"));
        json.writeValue(navigation, categories);
    }

    /** The web engine finishes the traffic page (page 2); returns what the page was last given to load. */
    private String trafficPageFinished(SubcategoryViewPager pager) {
        // Calls onPageFinished directly, as the web engine would, and then reads the last URL the
        // WebView was told to load.
        WebView traffic = (WebView) page(pager, 2).getView().findViewById(R.id.webView);
        shadowOf(traffic).getWebViewClient().onPageFinished(traffic, "http://static.news.example/pages/traffic.html");
        return shadowOf(traffic).getLastLoadedUrl();
    }

    /** The page at the position, once the pager has moved there as a swipe would. */
    private Fragment page(SubcategoryViewPager pager, int position) {
        // Moves the pager and runs the host so the page exists. instantiateItem is then used to
        // obtain the fragment at that position.
        pager.setCurrentItem(position);
        host.run(200);
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private String pageUrl(SubcategoryViewPager pager, int position) {
        // Reads the last URL loaded into the page's WebView.
        return shadowOf((WebView) page(pager, position).getView().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static String tileTitle(ViewGroup bar, int position) {
        // Reads the bar's laid-out child at the position, so only tiles that are currently shown
        // can be read.
        return ((TextView) bar.getChildAt(position).findViewById(R.id.itemTitle)).getText().toString();
    }

    /** The card of the stream that shows the title, or null. */
    private static View card(ViewCategoryActivity activity, String title) {
        // Walks up the parents from the title view until it reaches a full or condensed card, and
        // returns null if there is none.
        View view = findText(activity.findViewById(R.id.pager), title);
        while (view != null && !(view instanceof ArticleStreamItemView || view instanceof ArticleStreamCondensedItemView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static RoboMenuItem adjustLayout(ViewCategoryActivity activity) {
        // Builds the options menu into a RoboMenu through onCreatePanelMenu. The first item is
        // taken to be the layout switch.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return (RoboMenuItem) menu.getItem(0);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and then an UP 50 ms later at the same point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
