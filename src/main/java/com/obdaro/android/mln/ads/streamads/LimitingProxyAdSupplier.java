package com.obdaro.android.mln.ads.streamads;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passes on at most a set number of ads from another supplier; after that it gives absent without
 * asking it.
 */
public class LimitingProxyAdSupplier implements StreamAdGenerator.AdSupplier {

    private final StreamAdGenerator.AdSupplier mDelegate;
    private final int mLimit;
    private final AtomicInteger mServed = new AtomicInteger(0);

    private LimitingProxyAdSupplier(final StreamAdGenerator.AdSupplier delegate, final int limit) {
        mDelegate = delegate;
        mLimit = limit;
    }

    /**
     * A limit of 0 or less lets no ad through.
     */
    public static StreamAdGenerator.AdSupplier limitSupplier(final StreamAdGenerator.AdSupplier delegate, final int limit) {
        return new LimitingProxyAdSupplier(delegate, limit);
    }

    @Override
    public Optional<StreamItem> get() {
        Optional<StreamItem> result = Optional.absent();
        if (mServed.get() < mLimit) {
            result = mDelegate.get();
            if (result.isPresent()) {
                mServed.incrementAndGet();
            }
        }
        return result;
    }
}
