package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;

/**
 * Watches a list for Adagogo creatives coming into view and reports each ad's impression once.
 */
public class ImpressionScrollChecker implements AbsListView.OnScrollListener {

    /**
     * Asked before visible ads are recorded.
     */
    public interface ImpressionListener {
        boolean shouldRecord();
    }

    private final Context mContext;
    private final ImpressionListener mListener;

    public ImpressionScrollChecker(final Context context, final ImpressionListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    /**
     * Also called when the list lays out its rows, so ads visible from the start are recorded.
     */
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                         final int totalItemCount) {
        if (mListener.shouldRecord()) {
            for (int i = 0; i < view.getChildCount(); i++) {
                recordVisibleAds(view.getChildAt(i));
            }
        }
    }

    private void recordVisibleAds(final View view) {
        if (view instanceof AdagogoWebView) {
            final HTMLAdCreative creative = ((AdagogoWebView) view).getCreative();
            final AdagogoAd ad = creative == null ? null : creative.getAd();
            if (ad != null && !ad.hasImpressionBeenSent()) {
                ad.shown(mContext);
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recordVisibleAds(group.getChildAt(i));
            }
        }
    }
}
