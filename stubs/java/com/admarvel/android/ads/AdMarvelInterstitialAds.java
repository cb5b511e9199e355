// Stand-in for the AdMarvel SDK (com.admarvel.android.ads.AdMarvelInterstitialAds): interstitials.
// No ad server is asked: a request with a partner id and a site id is filled, any other fails;
// displayInterstitial starts AdMarvelActivity with a plain house ad. The one listener is static
// and is read when each callback is delivered (on the main thread).
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class AdMarvelInterstitialAds {

    private static final String TAG = AdMarvelView.TAG;

    public interface AdMarvelInterstitialAdListener {

        void onAdmarvelActivityLaunched(AdMarvelActivity activity);

        void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);

        void onClickInterstitialAd(String url);

        void onCloseInterstitialAd();

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId,
                int errorCode, AdMarvelUtils.ErrorReason reason);

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, AdMarvelAd ad);

        void onRequestInterstitialAd();
    }

    private static AdMarvelInterstitialAdListener sListener;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The four numbers (colours and flags of the real SDK's ad screen) are not used here.
     */
    public AdMarvelInterstitialAds(Activity activity, int first, int second, int third, int fourth) {
    }

    public static void setListener(AdMarvelInterstitialAdListener listener) {
        sListener = listener;
    }

    static AdMarvelInterstitialAdListener getListener() {
        return sListener;
    }

    public void requestNewInterstitialAd(Activity context, final Map<String, Object> targeting,
            final String partnerId, final String siteId, Activity activity) {
        Log.i(TAG, "requestNewInterstitialAd partner " + partnerId + " site " + siteId + " targeting " + targeting);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final AdMarvelInterstitialAdListener listener = sListener;
                if (listener == null) {
                    return;
                }
                listener.onRequestInterstitialAd();
                if (TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(siteId)) {
                    listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, partnerId,
                            AdMarvelUtils.INVALID_REQUEST_CODE, AdMarvelUtils.ErrorReason.INVALID_REQUEST);
                } else {
                    listener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, partnerId,
                            new AdMarvelAd(partnerId, siteId));
                }
            }
        });
    }

    public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId,
            AdMarvelAd ad) {
        Log.i(TAG, "displayInterstitial " + ad);
        activity.startActivity(new Intent(activity, AdMarvelActivity.class));
    }
}
