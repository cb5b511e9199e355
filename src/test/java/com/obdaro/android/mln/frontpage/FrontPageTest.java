/*
 * Checks the front page's list of category tiles, box ad and weather row, the settings menu, and
 * the push banner with its notifications badge. Pushes are served by inserting an alerts category
 * into the served navigation and writing a push feed with chosen publish times. `drawnBadge`
 * renders the badge onto a recording Canvas so its text and circle colour can be read without
 * pixels. Backgrounding and foregrounding the host makes the page ask for pushes again.
 */
package com.obdaro.android.mln.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.settings.SettingsFragment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FrontPageTest extends MlnTestCase {
    /** The colour of the badge's circle while the banner shows a push. */
    private static final int ALERT_MARK = Color.rgb(0xD3, 0x2F, 0x2F);
    /**
     * Filled by `drawnBadge` with each circle's colour, forced opaque, and cleared on every call.
     */
    private final List<Integer> mBadgeColors = new ArrayList<Integer>();

    @Test
    public void categoriesShowAsTilesInRowsOfTwoWithTheBoxAdAtItsPositionAndTheServedWeather() {
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        ListView list = (ListView) frontPage.findViewById(R.id.list);
        // The list has three rows once the ad's WebView fills the first cell and the weather text
        // has arrived.
        runUntil("the box ad and the weather", () -> list.getChildCount() == 3
                && row(list, 0).getChildAt(0) instanceof WebView && findText(list, "Minneapolis, MN") != null);

        // The box ad's creative position 1 puts it first; the weather row follows the fourth item.
        assertTrue(shadowOf((WebView) row(list, 0).getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("ad-box.png"));
        // Tiles come in rows of two: the ad and News, then Weather and Radio, then the weather
        // row.
        assertEquals("News", title(row(list, 0).getChildAt(1)));
        assertEquals("Weather", title(row(list, 1).getChildAt(0)));
        assertEquals("Radio", title(row(list, 1).getChildAt(1)));
        // The served temperature followed by a degree sign.
        assertNotNull(findText(row(list, 2), "50\u00B0"));
    }

    @Test
    public void aTileOpensItsCategoryAndRecordsTheVisit() {
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        runUntil("the Weather tile", () -> findText(frontPage.findViewById(R.id.list), "Weather") != null);
        tap(findText(frontPage.findViewById(R.id.list), "Weather"));

        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 10000);
        // The category activity must be started with the Weather category's id, "20", in its
        // target URI.
        assertEquals("20", ((MlnUri) category.getIntent().getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI)).getCategoryId().get());
        // The visit is recorded as a ping carrying the category id with subcategory 0.
        assertNotNull(awaitPing("category_id=20&subcategory_id=0&"));
    }

    @Test
    public void theSettingsMenuOpensTheSettings() {
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        // Selecting the item through the options panel feature is the same path a real menu tap
        // takes. The 200 ms run lets the fragment transaction commit.
        frontPage.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(optionsMenu(frontPage), "Settings"));
        host.run(200);
        assertTrue(frontPage.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
    }

    @Test
    public void thePushBannerShowsTheNewestPushAndTheBadgeCountsThoseOfTheLastDay() throws Exception {
        // Pushes are 30 minutes, 3 hours and 2 days old. The newest becomes the banner, and only
        // the two within the last day are counted.
        long now = System.currentTimeMillis();
        servePushes(push("push-1", "Storm warning issued", now - 30 * 60 * 1000L),
                push("push-2", "Schools close early", now - 3 * 60 * 60 * 1000L),
                push("push-3", "Road work ends", now - 2 * 24 * 60 * 60 * 1000L));

        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        awaitBanner(frontPage, "Storm warning issued");
        assertEquals("[2]", drawnBadge(frontPage).toString());

        // Tapping the banner must open the reader at the newest push's guid.
        tap(frontPage.findViewById(R.id.alertText));
        ViewArticleStreamSetActivity reader = host.runUntil(ViewArticleStreamSetActivity.class, 10000);
        assertEquals("push-1", ((MlnUri) reader.getIntent().getSerializableExtra(ViewArticleStreamSetActivity.EXTRA_TARGET_URI)).getArticleGuid().get());
    }

    @Test
    public void aNewerPushTakesOverTheShownBannerStillMarkedAndAFailedRefreshKeepsBannerAndBadge() throws Exception {
        long now = System.currentTimeMillis();
        // Kept so the second feed still holds it, which puts two pushes within the last day.
        String storm = push("push-1", "Storm warning issued", now - 30 * 60 * 1000L);
        servePushes(storm);
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        awaitBanner(frontPage, "Storm warning issued");

        // The front page asks for the pushes again each time it is back on screen.
        servePushes(push("push-2", "Flood watch", now - 5 * 60 * 1000L), storm);
        host.toBackground();
        host.toForeground();
        // The 5-minute-old push is now the newest, so it replaces the banner.
        awaitBanner(frontPage, "Flood watch");
        // Gives the badge time to update after the banner changes before it is drawn.
        host.run(1000);
        assertEquals("[2]", drawnBadge(frontPage).toString());
        // The first circle drawn must still use the alert colour while the new push shows.
        assertEquals(ALERT_MARK, mBadgeColors.get(0).intValue());

        // Deleting the feed makes the next refresh fail; the banner and the count of 2 must both
        // survive it.
        assertTrue(dataFile("static.news.example/feeds/push.json").delete());
        host.toBackground();
        host.toForeground();
        host.run(3000);
        assertTrue(frontPage.findViewById(R.id.alertText).isShown());
        assertEquals("[2]", drawnBadge(frontPage).toString());
    }

    /** The push category (type 5) with its push subcategory, serving the articles. */
    private static void servePushes(String... articles) throws Exception {
        File navigation = dataFile("static.news.example/content/navigation.json");
        String categories = FileUtils.readFileToString(navigation, StandardCharsets.UTF_8);
        // Checking for the feed URL makes the insertion happen once, so repeated calls only
        // rewrite the push feed.
        if (!categories.contains("push.json")) {
            // The regex escapes the bracket and inserts the alerts category first in the array.
            // Its trailing comma assumes the array already has an entry after it.
            FileUtils.writeStringToFile(navigation, categories.replaceFirst("\"Category\": \\[",
                    "\"Category\": [{\"id\": \"60\", \"name\": \"Alerts\", \"order\": \"6\", \"category_type_id\": \"5\","
                            + " \"live\": \"1\", \"image\": \"\", \"Subcategory\": [{\"id\": \"600\", \"name\": \"Alerts\", \"order\": \"1\","
                            + " \"subcategory_type_id\": \"35\", \"live\": \"1\", \"path\": \"http://static.news.example/feeds/push.json\","
                            + " \"description\": \"\", \"image\": \"\", \"Device\": [\"android\"]}]},"), StandardCharsets.UTF_8);
        }
        // Articles are comma-joined into the feed's items array, replacing whatever the last call
        // served.
        FileUtils.writeStringToFile(dataFile("static.news.example/feeds/push.json"),
                "{\"items\": [" + String.join(",", articles) + "]}", StandardCharsets.UTF_8);
    }

    private void awaitBanner(FrontPageActivity frontPage, String title) {
        runUntil("the push banner " + title, () -> {
            TextView banner = (TextView) frontPage.findViewById(R.id.alertText);
            // contentEquals compares against any CharSequence, so styled banner text still
            // matches.
            return banner != null && banner.isShown() && title.contentEquals(banner.getText());
        });
    }

    /** The texts that the notifications icon's badge draws, as a screen would show them. */
    private List<String> drawnBadge(FrontPageActivity frontPage) {
        // The badge is one layer of the notifications item's LayerDrawable, found by its layer id.
        Drawable badge = ((LayerDrawable) item(optionsMenu(frontPage), "Notifications").getIcon())
                .findDrawableByLayerId(R.id.notification_drawable_gfx);
        final List<String> texts = new ArrayList<String>();
        mBadgeColors.clear();
        // Overrides record text and circle calls instead of drawing them; the 96 × 96 bitmap only
        // gives the canvas a surface.
        Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                // OR-ing in 0xFF000000 sets full alpha, so the comparison with the opaque
                // ALERT_MARK ignores the paint's alpha.
                mBadgeColors.add(paint.getColor() | 0xFF000000);
            }
        };
        // The drawable lays out its text and circle within its bounds, so they are set before
        // drawing.
        badge.setBounds(0, 0, 96, 96);
        badge.draw(canvas);
        return texts;
    }

    private static String push(String guid, String title, long published) {
        // Titles are spliced in unescaped, so they must not contain quotes or backslashes.
        return "{\"guid\": \"" + guid + "\", \"title\": \"" + title + "\", \"link\": \"http://static.news.example/stories/" + guid
                + ".html\", \"content\": \"<p>" + title + ".</p>\", \"pubDateEpochMs\": " + published + ", \"media\": []}";
    }

    private static ViewGroup row(ListView list, int position) {
        // A ListView holds children only for visible rows, so the adapter position is offset by
        // the first visible one.
        return (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String title(View tile) {
        return ((TextView) tile.findViewById(R.id.itemTitle)).getText().toString();
    }

    /** The options menu as the window builds it from the activity and its fragments. */
    private static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // onCreatePanelMenu fills the menu from the activity and from its fragments' option menus.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static MenuItem item(Menu menu, String title) {
        // Returns the first item with a matching title, or fails the test if none has it.
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No menu item " + title);
    }
}
