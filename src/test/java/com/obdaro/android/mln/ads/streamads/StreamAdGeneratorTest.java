/*
 * Checks that StreamAdGenerator takes article-stream ads from its suppliers in list order, stops
 * each one at its limit, and keeps a supplier off once it has failed. generator builds the chain,
 * with Adagogo before InMobi and each supplier limited and then wrapped in a shutoff. nextAdTitle
 * runs getAd on a background thread. The InMobi supplier's source comes from a system property
 * that the test sets and that clearInMobi removes after every test.
 */
package com.obdaro.android.mln.ads.streamads;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.ads.adagogo.StaticAdagogoAdvisor;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.frontpage.FrontPageActivity;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class StreamAdGeneratorTest extends MlnTestCase {
    /**
     * Name of the system property that holds the URL of the InMobi native ad feed. Clearing it
     * leaves InMobi with no fill.
     */
    private static final String INMOBI_URL = "inmobi.native.url";

    private FrontPageActivity mActivity;

    @After
    public void clearInMobi() {
        // Runs after every test, so a URL set by one test never reaches the next.
        System.clearProperty(INMOBI_URL);
    }

    /** Adagogo first, then InMobi, each limited and shut off after a failure, as the article stream joins them. */
    private StreamAdGenerator generator(int adagogoLimit, int inMobiLimit) {
        // The static advisor fixes the category and feed values instead of taking them from a
        // screen.
        StreamAdGenerator.AdSupplier adagogo = new AdagogoStreamAdSupplier(mActivity,
                new StaticAdagogoAdvisor(ImmutableMap.of("catId", "10", "feedId", "100"), null), mActivity.getApplicationExecutor());
        // The limit proxy is inside the shutoff wrapper, so the shutoff sees the results of the
        // limited supplier.
        return new StreamAdGenerator(ImmutableList.of(
                ShutoffAdSupplier.shutoffOnFail(LimitingProxyAdSupplier.limitSupplier(adagogo, adagogoLimit)),
                ShutoffAdSupplier.shutoffOnFail(LimitingProxyAdSupplier.limitSupplier(new InMobiStreamAdSupplier(mActivity), inMobiLimit))));
    }

    private String nextAdTitle(final StreamAdGenerator generator) throws Exception {
        // getAd runs through host.callInBackground with a 20-second limit rather than on the test
        // thread.
        Optional<StreamItem> ad = host.callInBackground(new Callable<Optional<StreamItem>>() {
            @Override
            public Optional<StreamItem> call() {
                return generator.getAd();
            }
        }, 20000);
        // An empty Optional gives null; a present ad is expected to have a title.
        return ad.isPresent() ? ad.get().getTitle().get() : null;
    }

    @Test
    public void adagogoThenInMobiGiveStreamItemsUpToTheirLimitsAndAFailedSupplierStaysOff() throws Exception {
        mActivity = launchUntil(FrontPageActivity.class);
        System.setProperty(INMOBI_URL, "http://static.news.example/ads/inmobi-native.json");

        // The limits of the sample settings (100132, 100133): one ad each.
        StreamAdGenerator limited = generator(1, 1);
        // With limits (1, 1) the first call is served by Adagogo, the second by InMobi because
        // Adagogo has used its one ad, and the third gets nothing.
        assertEquals("Stand-in store sale", nextAdTitle(limited));
        assertEquals("Stand-in native ad", nextAdTitle(limited));
        assertEquals(null, nextAdTitle(limited));

        // Both fail once (no Adagogo feed ad, no InMobi fill); once they could serve again they stay off.
        StreamAdGenerator failing = generator(5, 5);
        // The feed file's bytes are kept so it can be restored after being replaced by an empty
        // array.
        File adagogo = dataFile("adagogo.json");
        byte[] ads = Files.readAllBytes(adagogo.toPath());
        Files.write(adagogo.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        System.clearProperty(INMOBI_URL);
        // Both suppliers fail on this call: Adagogo has no ad and InMobi has no URL.
        assertEquals(null, nextAdTitle(failing));
        Files.write(adagogo.toPath(), ads);
        System.setProperty(INMOBI_URL, "http://static.news.example/ads/inmobi-native.json");
        // Both sources are restored, yet the same generator still returns nothing, so the shutoff
        // persists. The fresh generator on the next line shows that the restored data serves
        // again.
        assertEquals(null, nextAdTitle(failing));
        assertEquals("Stand-in store sale", nextAdTitle(generator(5, 5)));
    }
}
