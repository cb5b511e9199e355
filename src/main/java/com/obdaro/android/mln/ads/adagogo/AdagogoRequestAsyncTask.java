/*
 * Fetches a single Adagogo ad for an activity. doInBackground calls an AdagogoRequestCallable off
 * the UI thread, and onPostExecute hands the result to the callback on the UI thread. An exception
 * thrown by the callable is logged and becomes an absent result, so a failed request reaches the
 * callback as onNoAdsReceived rather than as an error.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.google.common.base.Optional;

/**
 * Runs an AdagogoRequestCallable in the background and tells the callback on the UI thread.
 */
public class AdagogoRequestAsyncTask extends AsyncTask<Void, Void, Optional<AdagogoAd>> {

    private static final String TAG = AdagogoRequestAsyncTask.class.getSimpleName();

    private final AdagogoRequestCallable mCallable;
    private final AdagogoRequestCallback mCallback;

    public AdagogoRequestAsyncTask(final Activity activity, final AdAdvisor advisor, final AdagogoAdType type,
                                   final AdagogoRequestCallback callback) {
        // The callable holds the activity weakly, so a task that outlives its activity ends with
        // no ad instead of keeping the activity alive.
        mCallable = new AdagogoRequestCallable(activity, advisor, type, null);
        mCallback = callback;
    }

    @Override
    protected Optional<AdagogoAd> doInBackground(final Void... params) {
        // Starting absent means a thrown exception leaves the no-ad answer in place.
        Optional<AdagogoAd> result = Optional.absent();
        try {
            result = mCallable.call();
        } catch (Exception e) {
            Log.d(TAG, "Adagogo request failed: " + e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Optional<AdagogoAd> ad) {
        if (ad.isPresent()) {
            mCallback.onAdsReceived(ad.get());
        } else {
            mCallback.onNoAdsReceived();
        }
    }
}
