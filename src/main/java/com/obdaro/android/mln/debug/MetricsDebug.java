/*
 * Three public methods differ only in the status word they pass to log, which writes one debug
 * line per call; nothing is sent or stored here.
 */
package com.obdaro.android.mln.debug;

import android.content.Context;
import android.util.Log;

import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;

/**
 * Writes each backfill ad metric to the log as it is sent, so the pings can be followed while
 * debugging.
 */
public class MetricsDebug {

    private static final String TAG = MetricsDebug.class.getSimpleName();

    public static void logBackfillClick(final Context context, final AdNetworkType network, final AdagogoAdType type,
                                        final String categoryId, final String subcategoryId) {
        log("click", network, type, categoryId, subcategoryId);
    }

    public static void logBackfillFailure(final Context context, final AdNetworkType network, final AdagogoAdType type,
                                          final String categoryId, final String subcategoryId) {
        log("failure", network, type, categoryId, subcategoryId);
    }

    public static void logBackfillSuccess(final Context context, final AdNetworkType network, final AdagogoAdType type,
                                          final String categoryId, final String subcategoryId) {
        log("success", network, type, categoryId, subcategoryId);
    }

    /**
     * Fields are joined by plain concatenation, so a null id or type shows as "null". For example,
     * a click with category "10" and no subcategory logs "Backfill click: network=… adType=…
     * category=10 subcategory=null".
     */
    private static void log(final String status, final AdNetworkType network, final AdagogoAdType type,
                            final String categoryId, final String subcategoryId) {
        Log.d(TAG, "Backfill " + status + ": network=" + network + " adType=" + type
                + " category=" + categoryId + " subcategory=" + subcategoryId);
    }
}
