/*
 * Fetches one Adagogo feed ad by submitting an AdagogoRequestCallable to the given executor, then
 * waits a limited time for the result. get therefore blocks its caller for up to
 * REQUEST_TIMEOUT_SECONDS, which suits StreamAdGenerator's off-UI-thread use. The activity is held
 * weakly, so once it is collected no request is made and absent is returned.
 */
package com.obdaro.android.mln.ads.streamads;

import android.app.Activity;
import android.util.Log;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallable;
import com.obdaro.android.mln.ads.adagogo.TextAdCreative;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.items.AdagogoStreamItemContainer;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Supplies Adagogo feed ads as stream items. Only text creatives fit a stream card; any other ad
 * counts as none.
 */
public class AdagogoStreamAdSupplier implements StreamAdGenerator.AdSupplier {

    private static final String TAG = AdagogoStreamAdSupplier.class.getSimpleName();
    /**
     * Longest wait for one get call; a later answer is discarded.
     */
    private static final int REQUEST_TIMEOUT_SECONDS = 10;

    private final WeakReference<Activity> wActivity;
    private final AdAdvisor mAdvisor;
    private final ListeningExecutorService mExecutor;

    public AdagogoStreamAdSupplier(final Activity activity, final AdAdvisor advisor, final ListeningExecutorService executor) {
        wActivity = new WeakReference<Activity>(activity);
        mAdvisor = advisor;
        mExecutor = executor;
    }

    @Override
    public Optional<StreamItem> get() {
        Optional<StreamItem> result = Optional.absent();
        final Activity activity = wActivity.get();
        if (activity != null) {
            // Passing null extra options is fine here because the callable ignores them.
            final AdagogoRequestCallable request = new AdagogoRequestCallable(activity, mAdvisor, AdagogoAdType.FEED, null);
            // The executor is a cached pool, so waiting on it from one of its threads is safe.
            final Future<Optional<AdagogoAd>> future = mExecutor.submit(request);
            try {
                // A timeout throws TimeoutException and is handled below like any other failure.
                final Optional<AdagogoAd> ad = future.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                // An ad with an HTML creative, for example, gives absent here.
                if (ad.isPresent() && ad.get().getCreative() instanceof TextAdCreative) {
                    result = Optional.<StreamItem>of(new AdagogoStreamItemContainer(activity, ad.get()));
                }
            } catch (Exception e) {
                Log.d(TAG, "Adagogo stream ad request failed: " + e);
                // Interrupts a request still running, so a timed-out fetch does not keep a pool
                // thread busy.
                future.cancel(true);
            }
        }
        return result;
    }
}
