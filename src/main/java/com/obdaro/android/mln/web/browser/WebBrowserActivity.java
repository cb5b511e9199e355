/*
 * Shows web pages in a WebView. onCreate loads the url from the intent and records a page-view
 * event unless the activity is expiring. BrowserClient keeps http and https links in the WebView
 * and sends every other scheme to the system. It also swaps the refresh button for a spinner
 * during each load and sets the title when the load ends. WebBrowserChromeClient calls
 * onShowCustomView and onHideCustomView, which swap the page layout for a fullscreen frame. The
 * back key leaves fullscreen before leaving the activity.
 */
package com.obdaro.android.mln.web.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Strings;

/**
 * In-app browser for the url in the starting intent's data. Pages load in place; links to other
 * schemes (apps) open outside. The top bar shows the page title and a refresh button (a spinner
 * while loading); the menu goes back a page or shares the current url. HTML5 video can go
 * fullscreen.
 */
public class WebBrowserActivity extends ExpirableActivity implements WebBrowserChromeClient.WebViewVideoSupportCallback {

    private static final String TAG = WebBrowserActivity.class.getSimpleName();

    private WebView mWebView;
    private TextView mTitleText;
    private View mRefreshButton;
    private ProgressBar mRefreshProgressBar;
    private View mMainContent;
    private FrameLayout mCustomFrame;
    /**
     * A non-null mCustomView is the fullscreen test used by onBackPressed and by both custom-view
     * methods. It and mCustomViewCallback are set and cleared together.
     */
    private View mCustomView = null;
    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;
    /**
     * Inflated on the first request and reused for every later video.
     */
    private View mVideoProgressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_browser);

        mWebView = (WebView) findViewById(R.id.webView);
        mTitleText = (TextView) findViewById(R.id.titleText);
        mRefreshButton = findViewById(R.id.refreshButton);
        mRefreshProgressBar = (ProgressBar) findViewById(R.id.refreshProgressBar);
        mMainContent = findViewById(R.id.main_content);
        mCustomFrame = (FrameLayout) findViewById(R.id.customFrame);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebBrowserChromeClient(this));
        mWebView.setWebViewClient(new BrowserClient());
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });

        Uri data = getIntent().getData();
        // With no url there is nothing to show, so the activity closes and no event is recorded.
        if (data == null) {
            finish();
        } else {
            String url = data.toString();
            // The url serves as the title until onPageFinished replaces it with the page's own
            // title.
            mTitleText.setText(url);
            mWebView.loadUrl(url);
            if (!isExpiring()) {
                MLNSession session = getSession();
                session.recordEvent(session.getEventFactory().createWebPageViewedEvent(url));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any media playing in the page while the browser is not shown.
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onBackPressed() {
        // The first back press closes fullscreen video and stays on the page. Only the next press
        // goes on to the normal back.
        if (mCustomView != null) {
            onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.browseBack:
                // Back through the pages seen here; from the first page it leaves the browser.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Shares the url loaded now, which differs from the starting one once the reader
                // has followed links. The subject is the title shown in the top bar.
                shareIntent.putExtra(Intent.EXTRA_TEXT, mWebView.getUrl());
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, mTitleText.getText().toString());
                // A chooser is shown every time, even when only one app can take the share.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (mVideoProgressView == null) {
            mVideoProgressView = LayoutInflater.from(this).inflate(R.layout.video_loading_progress, null);
        }
        return mVideoProgressView;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one fullscreen view at a time; a second request is turned down at once.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
        } else {
            mCustomView = view;
            mCustomViewCallback = callback;
            // The page layout is hidden rather than removed, so it returns as it was when
            // fullscreen ends.
            mCustomFrame.addView(view);
            mCustomFrame.setVisibility(View.VISIBLE);
            mMainContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHideCustomView() {
        // Nothing happens when not in fullscreen, so a back press or a repeated call from the
        // WebView changes nothing.
        if (mCustomView != null) {
            mCustomFrame.removeView(mCustomView);
            mCustomFrame.setVisibility(View.GONE);
            mMainContent.setVisibility(View.VISIBLE);
            mCustomView = null;
            // mCustomView is cleared before the callback runs, so if the WebView answers by
            // calling onHideCustomView again, the null check ends that call at once.
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }

    private class BrowserClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            String scheme = Uri.parse(url).getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                handled = true;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "No app opens " + url);
                }
            }
            // Returning false lets the WebView load the link itself.
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mRefreshButton.setVisibility(View.GONE);
            mRefreshProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mRefreshProgressBar.setVisibility(View.GONE);
            mRefreshButton.setVisibility(View.VISIBLE);
            String title = view.getTitle();
            // A page with no title, such as a bare image, keeps its url as the title.
            mTitleText.setText(Strings.isNullOrEmpty(title) ? url : title);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only a short message is shown. The spinner and title are left to onPageStarted and
            // onPageFinished.
            Toast.makeText(WebBrowserActivity.this, R.string.website_failure, Toast.LENGTH_SHORT).show();
        }
    }
}
