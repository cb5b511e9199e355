/*
 * Checks how InterstitialItemMixer places a fetched Adagogo ad among five article items in a pager
 * without shifting the active page. The callback counts mix updates, and the two factories return
 * fixed article and ad fragments while recording the id of every ad page they build. awaitAdPlaced
 * waits for the update count and only then calls placeOnDeckAd, in the same order as the article
 * pager. The test covers placement, stable ids, swapping items and fetching the next ad.
 */
package com.obdaro.android.mln.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Fragment;
import android.support.v4.view.PagerAdapter;

import com.google.common.base.Function;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.frontpage.FrontPageActivity;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class InterstitialItemMixerTest extends MlnTestCase {
    /**
     * Fixed fragment instances let assertSame tell an ad page from an article page.
     */
    private final Fragment mArticlePage = new Fragment();
    private final Fragment mAdPage = new Fragment();
    /**
     * Gets one entry each time the ad factory runs, so every getItem on an ad page adds the ad's
     * id again.
     */
    private final List<String> mAdPagesMade = new ArrayList<String>();
    /**
     * Counts onMixUpdated calls. awaitAdPlaced waits for an exact total.
     */
    private final AtomicInteger mUpdates = new AtomicInteger();

    private InterstitialItemMixer<Integer> mMix;

    /** As the article pager does: a new ad is placed when the mix says it came. */
    private void awaitAdPlaced(int updates) {
        // The ad is placed only after the expected number of mix updates has been seen.
        runUntil("ad fetched", () -> mUpdates.get() == updates);
        mMix.placeOnDeckAd();
    }

    @Test
    public void aFetchedAdGoesAPageAfterTheNextWithoutMovingTheActivePage() throws Exception {
        FrontPageActivity activity = launchUntil(FrontPageActivity.class);
        mMix = new InterstitialItemMixer<Integer>(activity, "10", "News", "100", "Local", Arrays.asList(11, 12, 13, 14, 15),
                new InterstitialItemMixer.MixUpdateCallback() {
                    @Override
                    public void beforeMixUpdate() {
                    }

                    @Override
                    public void onMixUpdated() {
                        mUpdates.incrementAndGet();
                    }
                }, new Function<Object, Fragment>() {
                    @Override
                    public Fragment apply(Object item) {
                        return mArticlePage;
                    }
                }, new Function<AdagogoAd, Fragment>() {
                    @Override
                    public Fragment apply(AdagogoAd ad) {
                        mAdPagesMade.add(ad.getId());
                        return mAdPage;
                    }
                });
        // The id is taken before the ad is placed so that it can later be shown to be unchanged at
        // position 1.
        long articleId = mMix.getItemId(1);

        // With item 12 active at position 1, the ad goes to position 3, one page after the next
        // one: 11, 12, 13, ad, 14, 15. That gives a count of 6, and item 14 at position 4.
        mMix.setActivePosition(1);
        mMix.requestAds();
        awaitAdPlaced(1);
        assertEquals(6, mMix.getCount());
        assertEquals(1, mMix.getItemPosition(12));
        assertSame(mAdPage, mMix.getItem(3));
        assertEquals(Arrays.asList("504"), mAdPagesMade);
        assertEquals(4, mMix.getItemPosition(14));
        assertEquals(articleId, mMix.getItemId(1));

        // New items keep the ad on its page; a gone item has no page.
        mMix.swapItems(Arrays.asList(12, 13, 14, 15, 16));
        // After the swap the items are 12 to 16. The ad stays at position 3, and item 11, which is
        // gone, reports POSITION_NONE.
        assertSame(mAdPage, mMix.getItem(3));
        assertEquals(PagerAdapter.POSITION_NONE, mMix.getItemPosition(11));

        // Paging past the ad fetches the next one, which goes two pages on.
        Path ads = dataFile("adagogo.json").toPath();
        // Renames ad 504 to 507 in the data file so that the next fetch can be told apart.
        Files.write(ads, new String(Files.readAllBytes(ads), StandardCharsets.UTF_8).replace("\"504\"", "\"507\"").getBytes(StandardCharsets.UTF_8));
        // With position 4 active, the next ad lands two pages on, at 6. Five items plus two ads
        // give a count of 7.
        mMix.setActivePosition(4);
        awaitAdPlaced(2);
        assertEquals(7, mMix.getCount());
        mMix.getItem(3);
        mMix.getItem(6);
        // The factory runs on every getItem: 504 at the first assertSame, 504 after the swap, 504
        // from getItem(3), and 507 from getItem(6).
        assertEquals(Arrays.asList("504", "504", "504", "507"), mAdPagesMade);
    }
}
