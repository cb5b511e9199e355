/*
 * Web client that reports the first resource a WebView loads to a weakly held callback, and
 * decides for each navigation whether to pass the URL to the parent class and block it in the
 * WebView. The load mode comes from the constructor or setLoadMode. shouldOverrideUrlLoading
 * checks that mode, together with the view's current hit test result, through the static policy
 * method.
 */
package com.obdaro.android.mln.web;

import android.util.Log;
import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;

import java.lang.ref.WeakReference;

public class FirstPageFinishWebClient extends ExtensibleWebClient {
    private static final boolean DEBUG = false;
    private static final String TAG = "WebCallback";


    /**
     * LOAD_FORCE_INTERNAL and LOAD_FORCE_EXTERNAL ignore the hit result. For any other mode, a
     * null result stays internal, and so does a tap on an image, an editable field or an unknown
     * target. Any other type, such as a link anchor, goes external.
     */
    static boolean shouldLoadExternally(int defaultPolicy, WebView.HitTestResult result) {
        switch (defaultPolicy) {
            case (LOAD_FORCE_INTERNAL):
                return false;
            case (LOAD_FORCE_EXTERNAL):
                return true;
            default:
                if (result != null) {
                    final int type = result.getType();
                    return (type != WebView.HitTestResult.UNKNOWN_TYPE &&
                            WebView.HitTestResult.IMAGE_TYPE != type &&
                            WebView.HitTestResult.EDIT_TEXT_TYPE != type);

                }
        }
        return false;
    }

    public static final int LOAD_NORMAL = 0;
    public static final int LOAD_FORCE_EXTERNAL = 1;
    public static final int LOAD_FORCE_INTERNAL = 2;
    private boolean mFirst = true;
    private int mLoadMode = LOAD_NORMAL;

    /**
     * Held weakly, so this client does not keep the callback's owner reachable.
     */
    private WeakReference<FirstPageCallback> wCallback = null;

    public interface FirstPageCallback {
        void onPageLoaded(WebView view, String url);
    }

    public FirstPageFinishWebClient(FirstPageCallback target) {
        wCallback = new WeakReference<FirstPageCallback>(target);
    }

    public FirstPageFinishWebClient(FirstPageCallback target, int mode) {
        wCallback = new WeakReference<FirstPageCallback>(target);
        mLoadMode = mode;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Load once.
        if (mFirst) {
            // The flag is cleared before the callback is fetched. If the callback was already
            // collected, it is skipped and never fires on later loads.
            mFirst = false;
            final FirstPageCallback parent = wCallback.get();
            if (parent != null) {
                parent.onPageLoaded(view, url);
            }
        }

        super.onLoadResource(view, url);
    }

    public void setLoadMode(int mode) {
        mLoadMode = mode;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        Log.d(TAG, "shouldOVerrideUrlLoading url: " + url);
        final WebView.HitTestResult result = view.getHitTestResult();
        final boolean stopLoading;
        // Returning true makes the WebView skip the URL. The playlist and stream branch below
        // still passes the URL to the parent, but lets the WebView load it too.
        if (shouldLoadExternally(mLoadMode, result)) {
            super.shouldOverrideUrlLoading(view, url);
            stopLoading = true;
        } else {
            if (url.contains(".m3u") || url.contains(".rtsp")) {
                super.shouldOverrideUrlLoading(view, url);
            }
            stopLoading = false;
        }

        return stopLoading;
    }

}
