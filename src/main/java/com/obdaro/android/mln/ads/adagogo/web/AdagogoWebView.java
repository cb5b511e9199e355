package com.obdaro.android.mln.ads.adagogo.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;

/**
 * Shows an HTML creative. A link followed in it is not loaded here but handed to the interaction
 * listener.
 */
public class AdagogoWebView extends WebView {

    /**
     * Told when a link in the creative is followed.
     */
    public interface AdagogoInteractionListener {
        void shouldOpen(String url);
    }

    private AdagogoInteractionListener mListener = null;
    private HTMLAdCreative mCreative = null;

    @SuppressLint("SetJavaScriptEnabled")
    public AdagogoWebView(final Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (mListener != null) {
                    mListener.shouldOpen(url);
                }
                return true;
            }
        });
    }

    public void setInteractionListener(final AdagogoInteractionListener listener) {
        mListener = listener;
    }

    public void loadCreative(final HTMLAdCreative creative) {
        mCreative = creative;
        loadDataWithBaseURL(null, creative.getHtml(), "text/html", "utf-8", null);
    }

    /**
     * The creative shown, or null before one is loaded.
     */
    public HTMLAdCreative getCreative() {
        return mCreative;
    }
}
