package com.obdaro.android.mln.categoryviewer.webfragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;

/**
 * A subcategory page showing one web page. Subclasses say where the URL comes from and may swap
 * the clients or adjust the web view's settings; a spinner shows until the first resource loads.
 */
public abstract class SubcategoryBaseWebViewFragment extends SubcategoryBaseFragment implements
        FirstPageFinishWebClient.FirstPageCallback {
    private WebView mWebView;
    private View mProgressBar;

    protected abstract String getTargetUrl(SharedPreferences prefs);

    protected WebChromeClient getWebChromeClient(Context context) {
        return new WebChromeClient();
    }

    protected FirstPageFinishWebClient getWebViewClient(FirstPageFinishWebClient.FirstPageCallback callback) {
        return new FirstPageFinishWebClient(callback);
    }

    /**
     * Called before the page is loaded. Subclasses that override it call super, which turns
     * JavaScript on.
     */
    protected void onWebViewCreated(WebView webView, SharedPreferences prefs) {
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.web_view_fragment, container, false);
        mWebView = (WebView) result.findViewById(R.id.webView);
        mProgressBar = result.findViewById(R.id.progressBar);

        final Context context = getActivity();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        mWebView.setWebChromeClient(getWebChromeClient(context));
        mWebView.setWebViewClient(getWebViewClient(this));
        onWebViewCreated(mWebView, prefs);

        // A page whose setting is missing stays blank.
        final String url = getTargetUrl(prefs);
        if (url != null) {
            mWebView.loadUrl(url);
        }
        return result;
    }

    @Override
    public void onPageLoaded(WebView view, String url) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
            // A web view must leave its parent before it is destroyed.
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        mProgressBar = null;
    }
}
