// Stand-in for the Verve SDK (com.vervewireless.advert.InterstitialAd): asks the Verve ad server at
// the URL it is given (see AdFetch); display() shows the returned HTML once, in a full-screen
// dialog with a close button.
package com.vervewireless.advert;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class InterstitialAd {

    private final Activity mActivity;
    private final String mUrl;
    private InterstitialAdListener mListener;
    private Ad mAd;

    public InterstitialAd(Activity activity, String url) {
        mActivity = activity;
        mUrl = url;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void requestAd(AdRequest request) {
        mAd = null;
        AdFetch.fetch(mUrl, request, new AdFetch.Callback() {
            @Override
            public void onAd(AdResponse response) {
                mAd = response.getAd();
                if (mListener != null) {
                    mListener.onAdReady();
                }
            }

            @Override
            public void onNoAd(AdResponse response) {
                if (mListener != null) {
                    mListener.onAdFailed();
                }
            }

            @Override
            public void onError(AdError error) {
                if (mListener != null) {
                    mListener.onAdFailed();
                }
            }
        });
    }

    public boolean isAdReady() {
        return mAd != null;
    }

    public void display() {
        if (mAd == null) {
            return;
        }
        final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Button close = new Button(mActivity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final WebView webView = new WebView(mActivity);
        webView.loadDataWithBaseURL(mUrl, mAd.getContent(), "text/html", "UTF-8", null);
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.show();
        Log.i(AdFetch.TAG, "Interstitial from " + mUrl + " shown");
        mAd = null;
    }
}
