package com.obdaro.android.mln.articles.web.extensions;

import android.net.Uri;
import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.ArticlePage;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;

/**
 * Lets a Facebook plugin in an article page sign the user in. The plugin's login and dialog pages
 * load in the same WebView instead of opening outside it, and when Facebook closes its popup the
 * article is loaded again, so the plugin shows the signed-in state.
 */
public class FacebookAuthExtension implements ExtensibleWebClient.Extension {

    private static final String FACEBOOK_HOST = "facebook.com";
    private static final String CLOSE_POPUP_PATH = "close_popup";

    /**
     * Held weakly, so a pooled WebView keeping this client does not keep the page alive.
     */
    private final WeakReference<ArticlePage> wPage;

    public FacebookAuthExtension(ArticlePage page) {
        wPage = new WeakReference<ArticlePage>(page);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        Uri uri = Uri.parse(url);
        String host = Strings.nullToEmpty(uri.getHost());
        if (host.equals(FACEBOOK_HOST) || host.endsWith("." + FACEBOOK_HOST)) {
            String path = Strings.nullToEmpty(uri.getPath());
            if (path.contains(CLOSE_POPUP_PATH)) {
                ArticlePage page = wPage.get();
                if (page != null) {
                    page.reloadContent();
                }
                handled = true;
            } else if (path.startsWith("/login") || path.startsWith("/dialog") || path.contains("/plugins/")) {
                view.loadUrl(url);
                handled = true;
            }
        }
        return handled;
    }
}
