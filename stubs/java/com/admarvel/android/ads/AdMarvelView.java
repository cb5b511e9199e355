// Stand-in for the AdMarvel SDK (com.admarvel.android.ads.AdMarvelView): a banner. No ad server
// is asked: a request with a partner id and a site id fills with a plain house ad, any other
// fails. Listeners are called on the main thread.
package com.admarvel.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    static final String TAG = "AdMarvelStandIn";

    public interface AdMarvelViewListener {

        void onClickAd(AdMarvelView adView, String url);

        void onClose();

        void onExpand();

        void onFailedToReceiveAd(AdMarvelView adView, int errorCode, AdMarvelUtils.ErrorReason reason);

        void onReceiveAd(AdMarvelView adView);

        void onRequestAd(AdMarvelView adView);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdMarvelViewListener mListener;

    public AdMarvelView(Activity activity) {
        super(activity);
    }

    public static void initialize(Activity activity, Map<?, ?> options) {
        Log.i(TAG, "initialize " + options);
    }

    public void setListener(AdMarvelViewListener listener) {
        mListener = listener;
    }

    public void requestNewAd(final Map<String, Object> targeting, final String partnerId, final String siteId,
            Activity activity) {
        Log.i(TAG, "requestNewAd partner " + partnerId + " site " + siteId + " targeting " + targeting);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRequestAd(AdMarvelView.this);
                }
                if (TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(siteId)) {
                    if (mListener != null) {
                        mListener.onFailedToReceiveAd(AdMarvelView.this, AdMarvelUtils.INVALID_REQUEST_CODE,
                                AdMarvelUtils.ErrorReason.INVALID_REQUEST);
                    }
                    return;
                }
                removeAllViews();
                final TextView houseAd = new TextView(getContext());
                houseAd.setText("AdMarvel advertisement");
                houseAd.setGravity(Gravity.CENTER);
                houseAd.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                houseAd.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xEE));
                addView(houseAd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (mListener != null) {
                    mListener.onReceiveAd(AdMarvelView.this);
                }
            }
        });
    }
}
