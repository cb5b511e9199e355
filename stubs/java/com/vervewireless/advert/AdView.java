// Stand-in for the Verve SDK (com.vervewireless.advert.AdView): a banner that asks the Verve ad
// server at the URL it is given (see AdFetch) and shows the returned HTML. A followed link goes
// to the AdClickedListener, and to a browser unless that returns true.
package com.vervewireless.advert;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdView extends WebView {

    private final String mUrl;
    private AdClickedListener mAdClickedListener;
    private AdListener mAdListener;
    private Ad mAd;

    public AdView(Activity activity, String url) {
        super(activity);
        mUrl = url;
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Uri uri = Uri.parse(url);
                if (mAdClickedListener == null || !mAdClickedListener.onAdClicked(mAd, uri)) {
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        Log.w(AdFetch.TAG, "Nothing opens " + uri);
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mAdListener != null) {
                    mAdListener.onAdPageFinished();
                }
            }
        });
    }

    public void setAdClickedListener(AdClickedListener listener) {
        mAdClickedListener = listener;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void requestAd(AdRequest request) {
        AdFetch.fetch(mUrl, request, new AdFetch.Callback() {
            @Override
            public void onAd(AdResponse response) {
                mAd = response.getAd();
                loadDataWithBaseURL(mUrl, mAd.getContent(), "text/html", "UTF-8", null);
                if (mAdListener != null) {
                    mAdListener.onAdLoaded(response);
                }
            }

            @Override
            public void onNoAd(AdResponse response) {
                if (mAdListener != null) {
                    mAdListener.onNoAdReturned(response);
                }
            }

            @Override
            public void onError(AdError error) {
                if (mAdListener != null) {
                    mAdListener.onAdError(error);
                }
            }
        });
    }
}
