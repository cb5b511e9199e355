package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.util.Log;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.MobileLocalNews;

import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;

/**
 * Sends the impression and click pings of Adagogo ads, which carry the ad's own id. The URLs are
 * the settings' impression (100063) and click (100115) services, filled like the backfill ad
 * metrics of MLNMetricServiceUtils plus _AD_ID_, _CLICK_TYPE_ID_ and _TIMESTAMP_. Without the
 * setting no ping is sent.
 */
public class AdagogoMetricServiceUtils {

    private static final String TAG = AdagogoMetricServiceUtils.class.getSimpleName();

    private static final String IMPRESSION_SERVICE_KEY = "100063";
    private static final String CLICK_SERVICE_KEY = "100115";

    public static void logAdagogoImpression(final Context context, final AdagogoAd ad) {
        logAdagogoMetric(context, IMPRESSION_SERVICE_KEY, ad, "-1");
    }

    /**
     * @param clickType the id of the call to action used, or "click" for the ad's own click URL
     */
    static void logAdagogoClick(final Context context, final AdagogoAd ad, final String clickType) {
        logAdagogoMetric(context, CLICK_SERVICE_KEY, ad, clickType);
    }

    private static void logAdagogoMetric(final Context context, final String serviceKey, final AdagogoAd ad,
                                         final String clickType) {
        final String baseUrl = MobileLocalNews.getSharedPreferences(context).getString(serviceKey, null);
        final ExecutorService execServ = ((MobileLocalNews) context.getApplicationContext()).getSharedExecutor();
        if (baseUrl != null && execServ != null) {
            execServ.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ModifiableURL url = MLNMetricServiceUtils.getBaseMetricUrl(context, baseUrl);
                        url.replaceFirstMatchingValue("_AD_ID_", ad.getId());
                        url.replaceFirstMatchingValue("_CLICK_TYPE_ID_", clickType);
                        url.replaceFirstMatchingValue("_TIMESTAMP_", Long.toString(System.currentTimeMillis()));
                        MLNMetricServiceUtils.sendMLNAdMetric(url);
                    } catch (MalformedURLException e) {
                        Log.d(TAG, "FAILED to send: Adagogo metric " + e);
                    }
                }
            });
        }
    }
}
