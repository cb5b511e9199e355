/*
 * Wraps one ad supplier so that its first empty or failing answer stops all later asks: get checks
 * the volatile flag, calls the delegate only while the flag is clear, and sets the flag as soon as
 * no ad comes back.
 */
package com.obdaro.android.mln.ads.streamads;

import android.util.Log;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;

/**
 * Passes on another supplier's ads until it first gives none or throws; from then on it gives
 * absent without asking it.
 */
public class ShutoffAdSupplier implements StreamAdGenerator.AdSupplier {

    private static final String TAG = ShutoffAdSupplier.class.getSimpleName();

    private final StreamAdGenerator.AdSupplier mDelegate;
    private volatile boolean mShutoff = false;

    private ShutoffAdSupplier(final StreamAdGenerator.AdSupplier delegate) {
        mDelegate = delegate;
    }

    public static StreamAdGenerator.AdSupplier shutoffOnFail(final StreamAdGenerator.AdSupplier delegate) {
        return new ShutoffAdSupplier(delegate);
    }

    @Override
    public Optional<StreamItem> get() {
        Optional<StreamItem> result = Optional.absent();
        if (!mShutoff) {
            try {
                result = mDelegate.get();
            } catch (RuntimeException e) {
                Log.d(TAG, "Ad supplier failed: " + e);
            }
            // A caught RuntimeException leaves result absent, so a throw shuts the supplier off
            // just like an empty answer does.
            if (!result.isPresent()) {
                mShutoff = true;
            }
        }
        return result;
    }
}
