/*
 * Forwards each of the four HTML5 video hooks that the WebView calls on its chrome client straight
 * to the one callback given at construction, returning whatever that callback returns; nothing is
 * checked or cached, so the callback must be non-null before the WebView first asks.
 */
package com.obdaro.android.mln.web.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Hands the WebView's HTML5 video requests (poster, loading view, fullscreen view) to the screen
 * that shows the WebView.
 */
public class WebBrowserChromeClient extends WebChromeClient {

    public interface WebViewVideoSupportCallback {
        Bitmap getDefaultVideoPoster();

        View getVideoLoadingProgressView();

        /**
         * The implementer keeps callback and calls its onCustomViewHidden when the fullscreen view
         * goes away, as WebChromeClient expects.
         */
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();
    }

    private final WebViewVideoSupportCallback mCallback;

    public WebBrowserChromeClient(WebViewVideoSupportCallback callback) {
        mCallback = callback;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return mCallback.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return mCallback.getVideoLoadingProgressView();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mCallback.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        mCallback.onHideCustomView();
    }
}
