package com.obdaro.android.mln.ads.adagogo;

import android.app.Activity;
import android.util.Log;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Asks the Adagogo server for one ad of a type, for the screen the advisor describes. Blocks, so
 * it runs off the UI thread. Gives absent when no ad came or the activity is gone.
 */
public class AdagogoRequestCallable implements Callable<Optional<AdagogoAd>> {

    private static final String TAG = AdagogoRequestCallable.class.getSimpleName();

    private final WeakReference<Activity> wActivity;
    private final AdAdvisor mAdvisor;
    private final AdagogoAdType mType;

    /**
     * @param extraOpts more request options; the request takes none, so they are not used
     */
    public AdagogoRequestCallable(final Activity activity, final AdAdvisor advisor, final AdagogoAdType type,
                                  final ImmutableMap<String, String> extraOpts) {
        wActivity = new WeakReference<Activity>(activity);
        mAdvisor = advisor;
        mType = type;
    }

    @Override
    public Optional<AdagogoAd> call() throws Exception {
        Optional<AdagogoAd> result = Optional.absent();
        final Activity activity = wActivity.get();
        if (activity != null) {
            // Missing ids are sent as "-1", as AdagogoAdapter reads them.
            final Map<String, String> params = mAdvisor.getAdRequestParams();
            final String catId = Objects.firstNonNull(params.get("catId"), "-1");
            final String subcatId = Objects.firstNonNull(params.get("feedId"), "-1");
            final AdagogoAdRequest request = new AdagogoAdRequest(catId, subcatId,
                    Optional.fromNullable(mAdvisor.getLocation()), 1, mType);
            final AdagogoAdResponse response = new DefaultAdagogoRequestProcessor().request(activity, request);
            result = Optional.fromNullable(Iterables.getFirst(response.getAds(), null));
            Log.d(TAG, "Requested " + request + ", got " + result);
        }
        return result;
    }
}
