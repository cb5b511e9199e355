package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;

/**
 * The banner view of AdagogoAdapter. A click on the banner opens the ad's landing screen.
 */
public class AdagogoAdapterView extends AdagogoWebView implements AdagogoWebView.AdagogoInteractionListener {

    private final Activity mActivity;
    private volatile AdagogoAd mAd = null;

    public AdagogoAdapterView(final Activity activity) {
        super(activity);
        mActivity = activity;
        setInteractionListener(this);
    }

    /**
     * Keeps the ad to show on the next loadAd; may be called on any thread.
     */
    public void setAd(final AdagogoAd ad) {
        mAd = ad;
    }

    /**
     * Shows the kept ad. Call on the UI thread.
     */
    public void loadAd() {
        final AdagogoAd ad = mAd;
        if (ad != null && ad.getCreative() instanceof HTMLAdCreative) {
            loadCreative((HTMLAdCreative) ad.getCreative());
        }
    }

    @Override
    public void shouldOpen(final String url) {
        final AdagogoAd ad = mAd;
        if (ad != null) {
            mActivity.startActivity(ad.getClickIntent(mActivity, url));
        }
    }
}
