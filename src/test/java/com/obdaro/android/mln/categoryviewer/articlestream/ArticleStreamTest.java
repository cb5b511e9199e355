/*
 * Runs the News category's article grid against served feed files and checks the cards it builds.
 * Each test opens the category, waits for the grid, then finds cards by their title text. Some
 * tests rewrite the served feed through dataFile, either before the category opens or after a
 * first load, so that what appears on screen shows what the app fetched. `shownBitmap`, `stream`
 * and `card` are polling helpers that wait for the asynchronous view work to settle before the
 * tests make assertions.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** On a tall screen, which shows every card of the served feed at once. */
@Config(qualifiers = "h1600dp")
public class ArticleStreamTest extends MlnTestCase {

    @Test
    public void theFeedsArticlesShowAsCardsWithTitleSummaryAndImageBesideAnAdCard() {
        // The grid is looked up only after the category's view exists, so `stream` polls for it
        // rather than assuming it is ready.
        GridView stream = stream(openCategory("News"));

        View withImage = card(stream, "Bridge reopens after repairs");
        assertEquals(View.VISIBLE, withImage.findViewById(R.id.headerImageTitle).getVisibility());
        ImageView image = (ImageView) withImage.findViewById(R.id.headerImage);
        // Image loading is asynchronous, and until a bitmap is set `shownBitmap` returns null, so
        // the wait keeps polling through placeholder drawables.
        runUntil("the article's image", () -> shownBitmap(image) != null);
        // The decoded size is compared exactly, so any scaling by the loader would fail these two
        // checks.
        assertEquals(32, shownBitmap(image).getWidth());
        assertEquals(24, shownBitmap(image).getHeight());

        // This card's article has no image, so only its summary text is checked.
        View textOnly = card(stream, "Council passes the budget");
        assertEquals("The vote was 7 to 2.", ((TextView) textOnly.findViewById(R.id.articleSummary)).getText().toString());

        // `card` already fails the test if the title never appears; the null check only states the
        // expectation.
        assertNotNull(card(stream, "Stand-in store sale"));
    }

    @Test
    public void aFeedOfOneArticleAlsoGetsAnAdCard() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // The feed is trimmed before the category opens, so the app's first fetch already sees a
        // single article.
        File feed = dataFile("static.news.example/feeds/local.json");
        JsonNode local = json.readTree(feed);
        ArrayNode items = (ArrayNode) local.get("items");
        // Removing index 1 repeatedly keeps only the first item. For example, three items lose
        // index 1 twice, leaving one.
        while (items.size() > 1) {
            items.remove(1);
        }
        json.writeValue(feed, local);

        GridView stream = stream(openCategory("News"));
        // Waiting for the article's card ensures the feed has loaded before the ad card is looked
        // for.
        card(stream, "Bridge reopens after repairs");
        assertNotNull(card(stream, "Stand-in store sale"));
    }

    @Test
    public void pullingTheStreamDownFetchesTheFeedAgain() throws Exception {
        GridView stream = stream(openCategory("News"));
        card(stream, "Bridge reopens after repairs");
        // The title is changed only after the first load has shown, so the new title can only
        // appear through a second fetch.
        File feed = dataFile("static.news.example/feeds/local.json");
        FileUtils.writeStringToFile(feed, FileUtils.readFileToString(feed, StandardCharsets.UTF_8)
                .replace("Bridge reopens after repairs", "Bridge opens early"), StandardCharsets.UTF_8);

        // All four events share one down time, as a single gesture needs. The finger drags from
        // y=10 to y=300, a 290 px downward pull that starts near the top of the grid.
        long now = SystemClock.uptimeMillis();
        stream.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        stream.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 40, 0));
        stream.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        stream.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 100, 300, 0));
        // Passes only once the refetched feed's renamed title is on screen.
        runUntil("the fetched title", () -> findText(stream, "Bridge opens early") != null);
    }

    @Test
    public void aCardOpensTheArticleReaderAtItsArticle() {
        ViewCategoryActivity news = openCategory("News");
        tap(card(stream(news), "Library extends weekend hours"));

        // Waits up to 10000 ms for the reader activity to become the running one.
        assertNotNull(host.runUntil(ViewArticleStreamSetActivity.class, 10000));
        // The awaited ping must carry the tapped article's title, which ties the open to that
        // card.
        assertNotNull(awaitPing("title=Library"));
    }

    /** The bitmap that the image view shows once its fade-in ends, or null. */
    private static Bitmap shownBitmap(ImageView view) {
        // While the fade-in runs, the image view holds a TransitionDrawable whose layer 1 is the
        // incoming image. Layer 0 is the one being faded out.
        Drawable drawable = view.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        // Any drawable that is not a bitmap, such as a placeholder, yields null. This keeps
        // callers polling.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private GridView stream(ViewCategoryActivity category) {
        // The id is looked up again after the wait, because the view may be created only once the
        // category has loaded.
        runUntil("the stream", () -> category.findViewById(R.id.list) != null);
        return (GridView) category.findViewById(R.id.list);
    }

    /** The card showing the title, once it shows. */
    private View card(GridView stream, String title) {
        // The title's text view sits somewhere inside a card, so the search waits until any such
        // view is laid out.
        runUntil("the card " + title, () -> findText(stream, title) != null);
        View view = findText(stream, title);
        // Climbs from the text view until its parent is the grid itself, which yields the card's
        // root view. The text must lie inside `stream`.
        while (view.getParent() != stream) {
            view = (View) view.getParent();
        }
        return view;
    }
}
