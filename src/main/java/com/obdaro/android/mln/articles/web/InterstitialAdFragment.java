package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;

/**
 * A full page Adagogo ad between articles or gallery images. Its impression is reported once,
 * when the page is first shown; a link followed in it opens the ad's landing screen.
 */
public class InterstitialAdFragment extends Fragment implements AdagogoWebView.AdagogoInteractionListener {

    private static final String ARG_AD = InterstitialAdFragment.class.getName() + ".ARG_AD";

    public static InterstitialAdFragment newInstance(final AdagogoAd ad) {
        final InterstitialAdFragment result = new InterstitialAdFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_AD, ad);
        result.setArguments(args);
        return result;
    }

    /**
     * The ad shown, or null when the page was made without one.
     */
    public AdagogoAd getAd() {
        final Bundle args = getArguments();
        return args == null ? null : (AdagogoAd) args.getSerializable(ARG_AD);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.adagogo_interstitial, container, false);
        final AdagogoAd ad = getAd();
        if (ad != null && ad.getCreative() instanceof HTMLAdCreative) {
            final AdagogoWebView webView = new AdagogoWebView(getActivity());
            webView.setInteractionListener(this);
            webView.loadCreative((HTMLAdCreative) ad.getCreative());
            final ViewGroup adFrame = (ViewGroup) result.findViewById(R.id.adFrame);
            adFrame.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return result;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        recordImpression();
    }

    @Override
    public void onResume() {
        super.onResume();
        recordImpression();
    }

    /**
     * Reports the impression once the page is the one shown and the fragment is attached.
     */
    private void recordImpression() {
        final Context context = getActivity();
        final AdagogoAd ad = getAd();
        if (getUserVisibleHint() && context != null && ad != null && !ad.hasImpressionBeenSent()) {
            ad.shown(context);
        }
    }

    @Override
    public void shouldOpen(final String url) {
        final Context context = getActivity();
        final AdagogoAd ad = getAd();
        if (context != null && ad != null) {
            startActivity(ad.getClickIntent(context, url));
        }
    }
}
