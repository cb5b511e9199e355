package com.obdaro.android.mln.articles.web.extensions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A WebViewClient that offers each link to its extensions, in the order they were added. A link
 * that no extension handles is opened outside the WebView, in whatever app views that URL.
 */
public class ExtensibleWebClient extends WebViewClient {

    private static final String TAG = ExtensibleWebClient.class.getSimpleName();

    /**
     * Returns true when it has handled the URL, so it is neither loaded nor offered further.
     */
    public interface Extension {
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    private final List<Extension> mExtensions = Lists.newArrayList();

    public void addExtension(Extension extension) {
        mExtensions.add(extension);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        for (Extension extension : mExtensions) {
            if (extension.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
        }

        Context context = view.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Only an activity context can start an activity in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No app opens " + url);
        }
        return true;
    }
}
