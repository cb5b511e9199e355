/*
 * Keeps five per-session counters, read through MLNMetricCounter and AdMetricCounter: articles,
 * categories, subcategories, interstitials and banner rotations. startSession zeroes all five, and
 * onEvent bumps at most one per event. The counts therefore cover only events recorded since the
 * latest session start. AtomicInteger keeps each increment and read whole if calls come from more
 * than one thread.
 */
package com.obdaro.android.mln.session.events;

import android.content.Context;

import com.obdaro.android.mln.session.AdMetricCounter;
import com.obdaro.android.mln.session.MLNMetricCounter;
import com.obdaro.android.mln.session.ReadableSessionInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the content and ad events of one session. Any AdEvent other than an InterstitialEvent
 * counts as a banner rotation.
 */
public class CounterRecorder extends BaseEventRecorder implements MLNMetricCounter, AdMetricCounter {

    private final AtomicInteger mArticlesViewed = new AtomicInteger();
    private final AtomicInteger mCategoriesVisited = new AtomicInteger();
    private final AtomicInteger mSubcategoriesVisited = new AtomicInteger();
    private final AtomicInteger mInterstitialsViewed = new AtomicInteger();
    private final AtomicInteger mBannerAdRotations = new AtomicInteger();

    /**
     * super keeps the application context for getContext. The reset then starts the new session
     * from zero: five articles counted last session read as 0 until the next OpenArticleEvent.
     */
    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        super.startSession(context, appName, appVersion, info);
        mArticlesViewed.set(0);
        mCategoriesVisited.set(0);
        mSubcategoriesVisited.set(0);
        mInterstitialsViewed.set(0);
        mBannerAdRotations.set(0);
    }

    @Override
    public void onEvent(Event event) {
        // Order matters for the ad branches. InterstitialEvent is itself an AdEvent, so it is
        // tested before AdEvent or it would count as a banner rotation. Other kinds, such as
        // OpenImageEvent, OpenMediaEvent or SwipeArticleEvent, change no counter.
        if (event instanceof OpenArticleEvent) {
            mArticlesViewed.incrementAndGet();
        } else if (event instanceof OpenCategoryEvent) {
            mCategoriesVisited.incrementAndGet();
        } else if (event instanceof OpenSubcategoryEvent) {
            mSubcategoriesVisited.incrementAndGet();
        } else if (event instanceof InterstitialEvent) {
            mInterstitialsViewed.incrementAndGet();
        } else if (event instanceof AdEvent) {
            mBannerAdRotations.incrementAndGet();
        }
    }

    @Override
    public int getArticlesViewed() {
        return mArticlesViewed.get();
    }

    @Override
    public int getCategoriesVisited() {
        return mCategoriesVisited.get();
    }

    @Override
    public int getSubcategoriesVisited() {
        return mSubcategoriesVisited.get();
    }

    @Override
    public int getInterstitialsViewed() {
        return mInterstitialsViewed.get();
    }

    @Override
    public int getBannerAdRotations() {
        return mBannerAdRotations.get();
    }
}
