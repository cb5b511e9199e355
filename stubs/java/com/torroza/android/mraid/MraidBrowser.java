/*
 * Stand-in for the Torroza ad SDK's in-app browser (com.torroza.android.mraid.MraidBrowser), which
 * is missing from the bundled SDK part. Own code written from its caller, MraidView, which starts
 * it for an ad's http(s) link.
 */
package com.torroza.android.mraid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the String extra "extra_url"; its links open in the same page.
 */
public class MraidBrowser extends Activity
{
    public static final String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        WebView webView = new WebView( this );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.setWebViewClient( new WebViewClient() );
        setContentView( webView );
        webView.loadUrl( getIntent().getStringExtra( EXTRA_URL ) );
    }
}
